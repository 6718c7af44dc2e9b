package com.valmeren.util.expression;

/**
 * This callback interface is passed to Engine.evaluateRules. Its arguments are node handles passed
 * as ints.
 */
public interface RulesetContext {

	/**
	 * Called by the engine to publish status information during ruleset evaluation.
	 * @param ruleNode
	 * @param result
	 * @param errorNode
	 */
	void publishStatus(int ruleNode, int result, int errorNode);
	
	/**
	 * Called by the engine to let the caller handle an action.
	 * @param actionNode
	 * @param objectsNode
	 * @param errorNode
	 * @return a result code for the engine
	 */
	int handleAction(int actionNode, int objectsNode, int errorNode);
	
	int fireRule(int actionNode, int errorNode);
	
	int processPrecondition(int preconditionNode, int objectsNode,
			int errorNode);

}
