package com.melvirel.bre.core.actions;

import com.melvirel.bre.engine.Action;
import com.melvirel.bre.engine.RuleSession;
import com.melvirel.bre.engine.exception.RuleActionException;
import com.melvirel.bre.repository.IRule;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Node;

/**
 * Action that always ends rule execution by throwing a RuleActionException; it never returns
 * normally.
 */
public class AbortAction extends Action
{

    private static final String ABORT_PATH = "//bre/abort/msg";
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(AbortAction.class);

    /**
     * Default constructor. Needs the rule session, the rule to which it belongs and the node of the action.
     *
     * @param pRuleSession
     * @param pRule
     * @param pNode
     * @throws RuleActionException
     */

    public AbortAction(RuleSession pRuleSession, IRule pRule, int pNode)
        throws RuleActionException
    {
        super(pRuleSession, pRule, pNode);
    }

    /**
     * Describe what the class is responsible for.
     *
     * @return Action Description.
     */
    public String getDescription()
    {
        return "Abort Action";
    }

    /**
     * Executes rule.
     *
     * @throws RuleActionException
     */
    public void execute()
        throws RuleActionException
    {
        // Default values
        String abortMessage = "DEFAULT_ABORT_MESSAGE";

        // Get the user defined abort message
        // "//bre/abort/msg"
        int abortMessageNode = RuleXPathUtil.firstMatch(getRuleSession().getObjectContext(), ABORT_PATH);

        // Use the user defined value, falling back to the default
        abortMessage = Node.getDataWithDefault(abortMessageNode, abortMessage);

        // The message is the first //bre/abort/msg match in the session's object context. With no
        // match it stays DEFAULT_ABORT_MESSAGE, so the exception always carries a non-empty text.
        if (logger.isEnabled(Severity.INFO))
            logger.log(Severity.INFO, " execute AbortAction... abortMessage : " + abortMessage);

        // Throw rule action exception with abort message
        throw new RuleActionException(abortMessage);
    }
}
