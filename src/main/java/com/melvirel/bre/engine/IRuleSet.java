package com.melvirel.bre.engine;

import com.melvirel.bre.repository.IRule;

/**
 * To represent the rule set, all the rule executions are initiated with a set
 * of rules.
 * 
 */
public interface IRuleSet {

	/**
	 * Gives the expiry time of the rule set in millis.
	 * 
	 * @return long
	 */
	public long getExpiryTime();

	/**
	 * Checks whether the rule set is empty or not.
	 * 
	 * @return boolean
	 */
	public boolean isEmpty();

	/**
	 * Add a rule to this set.
	 * 
	 * @param rule
	 */
	public void add(IRule rule);

	/**
	 * Get the rule by its name.
	 * 
	 * @param ruleName
	 * @return Rule
	 */
	public IRule getRule(String ruleName);

	/**
	 * Gets the ruleset node.
	 * 
	 * @return int
	 */
	public int getRulesetNode();

	/**
	 * To cleanup the rule set's internal data.
	 */
	public void cleanup();

	/**
	 * Sets the ruleset node.
	 * 
	 * @param rulesetNode
	 */
	public void setRulesetNode(int rulesetNode);
}
