/*
 * Wraps the native evaluation library. Each instance owns a native handle created in the
 * constructor and released in finalize. The library is loaded once per class, and its name is read
 * from a system property with a default. The non-native methods check their arguments, throwing
 * RuntimeException, before forwarding to private native methods together with the handle. Native
 * calls report failures as child elements of an error node. processError joins their texts into a
 * RuleExecutionException, which is marked as an abort when the node's abortaction attribute is
 * "true".
 */
package com.melvirel.bre.core.nat;

import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.valmeren.util.expression.RulesetContext;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

/**
 * evalForJava is the native CRML intepreter. This class wrappers and calls into the native
 * functions in the library.
 *
 */
public class NativeInterpreter
{
    /**
     * Set only after System.loadLibrary returns, so a failed load leaves it false and the next
     * construction tries again.
     */
    private static boolean initialized = false;

    /**
     * Opaque value returned by create(); passed to every instance-level native call and released
     * in finalize.
     */
    private long nativeHandle;

    private static final MelvirelLogger LOGGER = MelvirelLogger.getMelvirelLogger(NativeInterpreter.class);

    NativeInterpreter()
    {
        loadLibrary();
        // The library must be loaded before create() can be called, since it is a native method.
        nativeHandle = create();
    }

    /**
     * Releases the native handle when the instance is collected.
     */
    protected void finalize()
    {
        // Ties the native handle's lifetime to garbage collection of this object, so callers have
        // no explicit close to make.
        delete(nativeHandle);
    }

    private static final void loadLibrary()
    {
        if (initialized)
        {
            return;
        }
        // System.loadLibrary maps the name to a platform file, for example libevalForJava.so on
        // Linux or evalForJava.dll on Windows, and throws UnsatisfiedLinkError if it is not found.
        String dllName = EIBProperties.getProperty("com.valmeren.security.ac.dll", "evalForJava");
        System.loadLibrary(dllName);
        LOGGER.log(Severity.INFO, "evalForJava library loaded");
        initialized = true;
    }

    private native int create();

    private native void delete(long handle);

    /**
     * Although static, this only works once a NativeInterpreter has been constructed, because only
     * the constructor loads the library.
     */
    protected static native int getTokenConstant(String tokenConstant);

    private native int tokenizeExpression(long handle, String condition, Vector tokens,
            int errorNode);

    private native int evaluateExpression(long handle, int objectsNode, String expression,
            int errorNode);

    private native int evaluateRules(long handle, int objectsNode, int rulesetNode, int resultNode,
            int errorNode, RulesetContext rulesetContext);

    protected void parseExpression(String condition, Vector tokens, int errorNode)
    {
        // The native return value is discarded; tokenizing errors come back through errorNode.
        tokenizeExpression(nativeHandle, condition, tokens, errorNode);
    }

    protected int evaluateRules(int objectsNode, int rulesetNode, int resultNode, int errorNode,
            RulesetContext rulesetContext)
    {
        return evaluateRules(nativeHandle, objectsNode, rulesetNode, resultNode, errorNode,
                rulesetContext);
    }

    protected int evaluateExpression(String expression, int objectsNode, int errorNode)
    {
        // Bad arguments are rejected with an unchecked RuntimeException before the native call. Of
        // the three checking methods, only this one logs them first.
        if (null == expression || "".equals(expression))
        {
            if (LOGGER.isEnabled(Severity.ERROR))
            {
                LOGGER.log(Severity.ERROR, "Expression can not be null or empty");
            }

            throw new RuntimeException("Expression can not be null or empty");
        }
        if (objectsNode == 0)
        {
            if (LOGGER.isEnabled(Severity.ERROR))
            {
                LOGGER.log(Severity.ERROR, "Objects node can not be zero");
            }

            throw new RuntimeException("Objects node can not be zero");
        }
        if (errorNode == 0)
        {
            if (LOGGER.isEnabled(Severity.ERROR))
            {
                LOGGER.log(Severity.ERROR, "Error node\t can not be zero");
            }

            throw new RuntimeException("Error node can not be zero");
        }
        return evaluateExpression(nativeHandle, objectsNode, expression, errorNode);
    }

    // functions for evaluation xpath expression and assignment expressions
    public int evaluateXPathExpression(String expression, int objectsNode, int metaObjectsNode,
            int errorNode)
    {
        // The same checks as evaluateExpression, without logging; metaObjectsNode may be 0.
        if (null == expression || "".equals(expression))
        {
            throw new RuntimeException("Expression can not be null or empty");
        }
        if (objectsNode == 0)
        {
            throw new RuntimeException("Objects node can not be zero");
        }
        if (errorNode == 0)
        {
            throw new RuntimeException("Error node can not be zero");
        }
        return evaluateXPathExpression(nativeHandle, objectsNode, metaObjectsNode, expression,
                errorNode);
    }

    public int evaluateXPathAssignment(String LHSExpression, String RHSExpression,
            int objectsNode, int metaObjectsNode, int errorNode)
    {
        // RHS is checked before LHS, so when both are empty the message names the RHS.
        if (null == RHSExpression || "".equals(RHSExpression))
        {
            throw new RuntimeException("RHS Expression can not be null or empty");
        }

        if (null == LHSExpression || "".equals(LHSExpression))
        {
            throw new RuntimeException("LHS Expression can not be null or empty");
        }
        if (objectsNode == 0)
        {
            throw new RuntimeException("Objects node can not be zero");
        }
        if (errorNode == 0)
        {
            throw new RuntimeException("Error node can not be zero");
        }
        return evaluateXPathAssignment(nativeHandle, objectsNode, metaObjectsNode, LHSExpression,
                RHSExpression, errorNode);
    }

    private native int evaluateXPathExpression(long handle, int objectsNode, int metaObjectsNode,
            String expression, int errorNode);

    private native int evaluateXPathAssignment(long handle, int objectsNode, int metaObjectsNode,
            String lhsExpression, String rhsExpression, int errorNode);

    /**
     * Same newline-joining logic as ExpressionInterpreterImpl.processError, but it throws
     * RuleExecutionException and honours the abortaction flag.
     */
    static void processError(int errorNode) throws RuleExecutionException
    {
        if (errorNode == 0)
        {
            return;
        }

        StringBuffer errorBuf = new StringBuffer();
        for (int errorElemNode = Node.getFirstElement(errorNode); errorElemNode > 0; errorElemNode = Node
                .getNextElement(errorElemNode))
        {
            errorBuf.append(Node.getData(errorElemNode));
            if (Node.getNextElement(errorElemNode) > 0)
            {
                errorBuf.append("\n");
            }
        }

        // No error condition.
        if (errorBuf.length() == 0)
        {
            return;
        }
        // The attribute defaults to "false" when absent; only the exact, case-sensitive value
        // "true" yields the abort exception, which is thrown without the debug logging below.
        String isAbort = Node.getAttribute(errorNode, "abortaction", "false");
        if (isAbort.equals("true"))
        {
            throw new RuleExecutionException(errorBuf.toString(), true);
        }

        // In case of errors throw the exception.
        RuleExecutionException e = new RuleExecutionException(errorBuf.toString());
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.log(Severity.DEBUG, e);
        }

        throw e;
    }
}
