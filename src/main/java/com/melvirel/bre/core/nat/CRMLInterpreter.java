/*
 * Runs a ruleset against an objects tree through a native interpreter and turns any errors it
 * reports into a RuleExecutionException. evaluate creates scratch "result" and "error" elements in
 * the document that owns the objects node. It passes them, with the ruleset and context, to the
 * native evaluator, then reads the error element. Both scratch elements are deleted in a finally
 * block, so they are released whether evaluation succeeds or throws. The native engine is a static
 * field shared by every instance and every caller.
 */
package com.melvirel.bre.core.nat;

import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.valmeren.util.expression.RulesetContext;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

public class CRMLInterpreter
{
    public static final Document DOCUMENT = new Document();

    private static final MelvirelLogger LOGGER = MelvirelLogger.getMelvirelLogger(CRMLInterpreter.class);

    /**
     * Constructing the engine loads the native library on first use and creates one native handle
     * that all CRMLInterpreter instances share.
     */
    private static NativeInterpreter engine = new NativeInterpreter();

    public CRMLInterpreter()
    {
        if (engine == null)
        {
            engine = new NativeInterpreter();
        }
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.log(Severity.DEBUG, "CRMLInterpreter created");
        }
    }

    public CRMLInterpreter(Document document)
    {
        if (engine == null)
        {
            engine = new NativeInterpreter();
            if (LOGGER.isEnabled(Severity.DEBUG))
            {
                LOGGER.log(Severity.DEBUG, "CRMLInterpreter created");
            }
        }
    }

    public int evaluate(int rulesetNode, int objectsNode, RulesetContext rulesetContext)
            throws RuleExecutionException
    {
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.log(Severity.DEBUG, "CRMLInterpreter.before evaluate()");
            LOGGER.log(Severity.DEBUG, "Ruleset Node : " + Node.writeToString(rulesetNode, true));
            LOGGER.log(Severity.DEBUG, "Objects Node : " + Node.writeToString(objectsNode, true));
        }
        int ret = 0;
        // The scratch nodes are created in the same document that owns objectsNode, not in the
        // ruleset's document.
        Document doc = Node.getDocument(objectsNode);

        int resultNode = doc.createElement("result");
        int errorNode = doc.createElement("error");
        // ret is the native evaluator's return value, passed back unchanged; failures are reported
        // through errorNode instead.
        ret = engine.evaluateRules(objectsNode, rulesetNode, resultNode, errorNode, rulesetContext);
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.log(Severity.DEBUG, "CRMLInterpreter.after evaluate()");
            LOGGER.log(Severity.DEBUG, "Ruleset Node : " + Node.writeToString(rulesetNode, true));
            LOGGER.log(Severity.DEBUG, "Objects Node : " + Node.writeToString(objectsNode, true));
        }
        try
        {
            // processError throws when any child of the error element carries text; the rethrow
            // lets that exception out while the finally block still frees both scratch nodes.
            NativeInterpreter.processError(errorNode);
        }
        catch (RuleExecutionException e)
        {
            throw e;
        }
        finally
        {
            // Node handles are ints where 0 means none; deleting here stops each call's scratch
            // elements from staying in the objects document.
            if (resultNode != 0)
            {
                Node.delete(resultNode);
                resultNode = 0;
            }
            if (errorNode != 0)
            {
                Node.delete(errorNode);
                errorNode = 0;
            }
        }

        return ret;
    }
}
