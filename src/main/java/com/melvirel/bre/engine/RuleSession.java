package com.melvirel.bre.engine;

import com.melvirel.bre.engine.exception.RuleExecutionException;

/**
 * <code>RuleSession</code> used for storing the rule executions specific data like, rule nodes to
 * execute, session information, rule information etc... For every request to the rule engine new
 * instance is created. This abstraction will allow engine to run for multithreaded enviroment,
 * specially for a API like deploy ruleset which is mutlithreaded.
 * 
 */
public interface RuleSession {

	/**
	 * Gets the session identifier.
	 * 
	 * @return String
	 */
	public String getSessionId();

	/**
	 * Gets the rule engine for this session.
	 * 
	 * @return RuleEngine
	 */
	public RuleEngine getRuleEngine();

	/**
	 * Gets the rule type, the type may be name of the method which initiated
	 * rules, manual type is just either Manual.Rule, Manual.Precondition,
	 * Manual.Default
	 * 
	 * @return String
	 */
	public String getRuleType();

	/**
	 * Gets the uri binding for this rule session execution.
	 * 
	 * @return String
	 */
	public String getUriBinding();

	/**
	 * Sets the trigger object in the rule session.
	 * 
	 * @param object
	 */
	public void setTriggerObject(XObject object);

	/**
	 * Returns the trigger object in this rule session.
	 * 
	 * @return XObject
	 */
	public XObject getTriggerObject();

	/**
	 * @param objectName
	 * @return boolean
	 * @see com.melvirel.bre.engine.RuleSession#isTriggerObject(java.lang.String)
	 */
	public boolean isTriggerObject(String objectName);

	/**
	 * Binds an NOM xml object into the rule session.
	 * 
	 * @param obj
	 * @return int
	 */
	public int addObject(XObject obj);

	/**
	 * Removes the specified object from the custom context.
	 * 
	 * @param obj
	 */
	public void removeObject(XObject obj);

	/**
	 * Removes the object specified by name, from the custom context.
	 * 
	 * @param objName
	 */
	public void removeObject(String objName);

	/**
	 * Gets an XObject associated with the name.
	 * 
	 * @param name
	 * @return Object
	 */
	public XObject getObject(String name);

	/**
	 * Helps to refresh the OnjectsInContext with the current DBSTORE
	 * Parent node. This will be of help in scenarios where the object that would be present 
	 * in DBSTORE would be parsed into rule sesssion from triggerArgs and later it gets replaced with a 
	 * DBSTORE element from DB. This would lead to the objectsInContext containing outdated element that had taken part in the trigger.
	 */
	public void refreshXObjects();

	/**
	 * Gets the XML head pointed by the simple XPath specified by the name prefixed.
	 * 
	 * @param tagName
	 * @param namespace
	 * @return int
	 */
	public int getXmlObjectFromContext(String tagName, String namespace);

	/**
	 * Gets the rule set for this rule session.
	 * 
	 * @return IRuleSet
	 */
	public IRuleSet getRuleSet();

	/**
	 * Returns the object context for this session.
	 * 
	 * @return ObjectContext
	 */
	public int getObjectContext();

	/**
	 * Sets the transaction context for this rule session.
	 * 
	 * @param transactionContext
	 */
	public void setTransactionContext(Object transactionContext);

	/**
	 * Returns the transaction context.
	 * 
	 * @return Object
	 */
	public Object getTransactionContext();

	/**
	 * Set the user. The user setting is not useful in all the modes, it will be
	 * useful in manual mode, since we don't get any user info from manual
	 * invocations.
	 * 
	 * @param user
	 */
	public void setUser(String user);

	/**
	 * Gets the user for this session.
	 * 
	 * @return String
	 */
	public String getUser();

	/**
	 * Execute the rules for this session. If the session as <code>IRuleSet</code> we execute
	 * all the rules in the <code>RuleSet</code>, if non existent that
	 * runs from internal rule cache.
	 * 
	 * @throws RuleExecutionException
	 */
	public void executeRules() throws RuleExecutionException;
	
	/**
	 * Indicates whether an action has been executed by this rule session
	 * 
	 * @return boolean : true if the action has been executed
	 */
	public boolean actionExecuted();
	
	/**
	 * Indicates whether any rule condition has been satisfied
	 * 
	 * @return boolean : true if any rule condition has been satisfied
	 */
	public boolean hasSatifiedRuleCondition();
	
	/**
	 * Indicates that an action has been executed by this rule session
	 * @param actionNodeName Action ID of the form "ActionName#[NodeId]"
	 */
	public void setActionExecuted(String actionNodeName);

	/**
	 * Clean up the rule session.
	 */
	public void cleanUp();
}
