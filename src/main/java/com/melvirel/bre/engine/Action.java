package com.melvirel.bre.engine;

import com.melvirel.bre.engine.exception.RuleActionException;
import com.melvirel.bre.repository.IRule;

/**
 * This class only for the purposes of <code>ActionHandler</code>.
 * 
 */
public abstract class Action
{
    /**
     * The rule session.
     */
    private RuleSession _ruleSession = null;

    /**
     * The <code>Action</code> to execute.
     */
    private int _actionNode;

    /**
     * The rule for which to execute the action.
     */
    private IRule _rule;

    /**
     * Constructor
     * 
     * @param ruleSession
     * @param rule
     * @param actionNode
     */
    public Action(RuleSession ruleSession, IRule rule, int actionNode)
    {
        // The fields are private, so subclasses read them through the getters. Nothing is checked
        // here, and null values are stored as given.
        this._ruleSession = ruleSession;
        this._actionNode = actionNode;
        this._rule = rule;
    }

    /**
     * @param ruleSession
     *            The rule session.
     */
    public void setRuleSession(RuleSession ruleSession)
    {
        // Each setter replaces a value after construction, so execute sees whatever was set last.
        this._ruleSession = ruleSession;
    }

    /**
     * @param actionNode
     *            The <code>Action</code> to execute.
     */
    public void setActionNode(int actionNode)
    {
        this._actionNode = actionNode;
    }

    /**
     * @param rule
     *            The rule for which to execute the action.
     */
    public void setRule(IRule rule)
    {
        this._rule = rule;
    }

    /**
     * @return The rule session.
     */
    public RuleSession getRuleSession()
    {
        return _ruleSession;
    }

    /**
     * @return The <code>Action</code> to execute.
     */
    public int getActionNode()
    {
        // An int node handle rather than an object, like the other XML nodes passed around in this
        // engine.
        return _actionNode;
    }

    /**
     * @return The rule for which to execute the action.
     */
    public IRule getRule()
    {
        return _rule;
    }

    /**
     * This method must be implemented with action specific logic. Eg: The action handler for
     * creating method, execute method might do as following <blockquote>
     * 
     * <pre>
     * public void execute() throws RuleActionException {
     * 	 this.createObject();
     * }
     * 
     * private void createObject() throws RuleActionException {
     * 	   // The business logic goes here.
     * 
     * }
     * 
     * </pre>
     * 
     * </blockquote>
     * 
     * @throws RuleActionException
     * @see RuleActionException
     */
    public abstract void execute() throws RuleActionException;

}
