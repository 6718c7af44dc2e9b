package com.melvirel.bre.engine;

import com.melvirel.bre.repository.IRule;

/**
 * The interface which publishes the auditing information this should be implemented by all the
 * classes which are interested in the auditing information.
 * 
 */
public interface AuditListner
{
    /**
     * Publishes the auditing info.
     * 
     * @param ruleSession
     * @param rule
     * @param actionId
     * @param auditMessage
     * 
     */
    public void publish(RuleSession ruleSession, IRule rule, int actionId, String auditMessage);
}
