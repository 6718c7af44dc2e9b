package com.melvirel.bre.engine;

import com.melvirel.bre.engine.exception.PreProcessingFailureException;
import com.melvirel.bre.repository.IRule;

/**
 * Provides an interface to implement to set up any preconditions that must be met before the rules
 * are executed.
 * 
 */
public interface PreconditionProcessor
{
    /**
     * This method should be implemented to handle any pre condition that must be met before
     * executing the rule execution. For interested parties, this will be the best place to put in
     * the caching logic, authorization logic, auditing logics, the parameters which needs to be
     * evicted before the rule execution and the cleanup will be done.
     * 
     * @param preconditionNode
     * @param rule
     * @param ruleSession
     * @throws PreProcessingFailureException
     * 
     */
    public void processPrecondition(int preconditionNode, IRule rule, RuleSession ruleSession)
        throws PreProcessingFailureException;

}
