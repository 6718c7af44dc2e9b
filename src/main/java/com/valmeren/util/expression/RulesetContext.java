package com.valmeren.util.expression;

/**
 * This callback interface is passed to Engine.evaluateRules. Its arguments are node handles passed
 * as ints.
 */
public interface RulesetContext {

	/**
	 * Called by the engine to publish status information during ruleset evaluation.
	 * @param rulesetIn
	 * @param objectsIn
	 * @param contextIn
	 */
	void publishStatus(int rulesetIn, int objectsIn, int contextIn);
	
	/**
	 * Called by the engine to let the caller handle an action.
	 * @param action
	 * @param factsNode
	 * @param matchedRuleNode
	 * @return a result code for the engine
	 */
	int handleAction(int action, int factsNode, int matchedRuleNode);
	
	int fireRule(int ruleNode, int objectsNode);
	
	int processPrecondition(int ruleNode, int objectsNode,
			int matchedRuleNode);

}
