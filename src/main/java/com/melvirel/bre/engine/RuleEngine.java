package com.melvirel.bre.engine;

import com.melvirel.bre.repository.IRule;
import com.melvirel.bre.repository.RuleRepository;

/**
 * This interface is very critical for the rule engine, once its initialized, rule engine is
 * available through this instance and it's the access point to do any rule specific operations like
 * creating session, tearing down etc.
 *
 *
 */
public interface RuleEngine {

    /**
     * @return String host identifier
     * @see com.melvirel.bre.engine.RuleEngine#getHostIdentifier()
     */
    public abstract String getHostIdentifier();

    /**
     * Set the host identifier.
     *
     * @param hostIdentifier A unique identifier to represent this host on which we are running. Ex
     *          A identifier to identify inbound and outbound jms queue in WSFW Impl, this would
     *          be applicationmetadata identifier.
     * @see com.melvirel.bre.engine.RuleEngine#setHostIdentifier(java.lang.String)
     */
    public abstract void setHostIdentifier(String hostIdentifier);

    /**
     * Attaching publisher for the auditing messages.
     *
     * @param auditListner
     */
    public abstract void setAuditListner(AuditListner auditListner);

    /**
     * Returns the auditing listener.
     *
     * @return AuditLisner
     */
    public abstract AuditListner getAuditListner();

    /**
     * To enable the publish audit mode, if the audit listener is set this feature will allow the
     * listener to get the audit events as they are occurred. This mode is disabled by default
     *
     */
    public abstract void enablePublishAudit();

    /**
     * Disables the publish audit mode, that means the audit information won't be sent to the audit
     * listener. This mode is disabled by default.
     *
     */
    public abstract void disablePublishAudit();

    /**
     * Gives the status whether publish audit mode is enabled or not.
     *
     * @return boolean
     */
    public abstract boolean isPublishAuditEnabled();

    /**
     * Enables the rule execution tracing. If set to <code>true</code> the engine will log all the
     * rule execution trace, like what rules have been executed, what are the actions executed and
     * the time each component has taken to execute etc...
     *
     */
    public abstract void enableRuleAudit();

    /**
     * Disabling rule audit mode, the rule audit is disabled by default, this will diabled the audit
     * mode if set to true.
     *
     */
    public abstract void disableRuleAudit();

    /**
     * Returns the status of the rule auditing. RuleEngine provides the auditing functionalities,
     * any interested party like the deployment managers can turn on the audit and dispay the result
     * in their UI or the like.
     *
     * @return boolean
     */
    public abstract boolean isRuleAuditEnabled();

    /**
     * classAction is the action name keyed to classActionHandler. The Class parameter is raw, so
     * any class compiles here, while Action itself offers only a (RuleSession, IRule, int)
     * constructor. Registration may fail with NoSuchMethodException.
     */
    public void registerActionHandlerClass(String classAction, Class classActionHandler)
        throws NoSuchMethodException;

    /**
     * Takes the same action name that was given as classAction when registering.
     */
    public void unregisterActionHandlerClass(String action);

    /**
     * To get the action handler instance, which implements the <code>Action</code> interface for
     * this engine's action. An implementation of this method should create an outer instance of
     * <code>RuleEngine</code>, which is used to uniquely identify the <code>ActionHandler</code>,
     * that can be used for logging. The engine will call this method everytime it encounters an
     * <code>Action</code> node in the rule tree, which is about to be executed.
     *
     * @param actionName
     * @param actionNode
     * @param rule
     * @param ruleSession
     * @return Action
     * @throws Exception
     */
    public abstract Action getActionHandlerInstance(String actionName, int actionNode, IRule rule,
        RuleSession ruleSession) throws Exception;

    /**
     * Returns the <code>PreconditionProcessor</code>, if there is one setup it can be used to
     * perform any operation which requires to be done before the rule execution.
     *
     * @return PreconditionProcessor
     */
    public abstract PreconditionProcessor getPreconditionProcessor();

    /**
     * Sets the <code>PreconditionProcessor</code>.
     *
     * @param preconditionProcessor
     */
    public abstract void setPreconditionProcessor(
        PreconditionProcessor preconditionProcessor);

    /**
     * Returns the ruleRepository instance.
     *
     * @return RuleRepository
     */
    public abstract RuleRepository getRuleRepository();

    /**
     * Creates a new rule session.
     *
     * @param rules
     * @return RuleSession
     */
    public abstract RuleSession createRuleSession(IRule[] rules);

    /**
     * Creates the new rule session for the requested uri binding.
     *
     * @param ruleType
     *            The rule type of the rules to run, as stored with each rule (for example
     *            <code>business</code> or <code>constraint</code>).
     * @param uriBinding
     *            The method name on which the rules are to be applied.
     * @return RuleSession
     */
    public abstract RuleSession createRuleSession(String ruleType, String uriBinding,TriggerEvents op);

    /**
     * Deprecated in favour of the TriggerEvents overload; here op is a plain int instead of
     * INSERT, UPDATE or DELETE.
     */
    @Deprecated
    public abstract RuleSession createRuleSession(String ruleType, String uriBinding,int op);
}
