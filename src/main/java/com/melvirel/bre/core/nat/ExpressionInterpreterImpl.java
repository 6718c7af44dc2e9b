/*
 * Tokenizes expressions and evaluates boolean, XPath and XPath-assignment expressions by
 * delegating to one static NativeInterpreter, exposed through a singleton. Each method creates a
 * temporary "error" element, passes it to the native call, turns any text written into it into an
 * exception, and deletes it afterwards. parseExpression hands the native tokenizer the Vector it
 * returns and reads errors from the element's own data. The evaluate methods collect the element's
 * child texts through processError.
 */
package com.melvirel.bre.core.nat;

import com.melvirel.bre.engine.ExpressionInterpreter;
import com.melvirel.bre.engine.ExpressionToken;
import com.melvirel.bre.engine.TokenConstants;
import com.melvirel.bre.engine.exception.ExpressionEvaluationException;
import com.melvirel.bre.engine.exception.LexicalException;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

public final class ExpressionInterpreterImpl implements ExpressionInterpreter
{
    /**
     * Declared before SINGLETON, so static initialization creates it first; every caller then goes
     * through this one native handle.
     */
    private static final NativeInterpreter nativeInterpreter = new NativeInterpreter();

    private static final ExpressionInterpreterImpl SINGLETON = new ExpressionInterpreterImpl();

    private static final MelvirelLogger LOGGER = MelvirelLogger.getMelvirelLogger(ExpressionInterpreterImpl.class);

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ExpressionInterpreterImpl()
    {

    }

    /**
     * @return ExpressionInterpreterImpl
     */
    public static ExpressionInterpreterImpl getInstance()
    {
        return SINGLETON;
    }

    @Override
    public Vector<ExpressionToken> parseExpression(String expression,
            com.valmeren.xml.nom.Document document) throws LexicalException
    {
        if (LOGGER.isEnabled(Severity.INFO))
        {
            LOGGER.log(Severity.INFO, "Expression to parse : " + expression);
        }

        // The error element goes in the caller-supplied document, because tokenizing has no
        // objects node to take a document from.
        int errorNode = document.createElement("error");

        Vector<ExpressionToken> vToks = new Vector<ExpressionToken>();

        // The expression is trimmed first, so "  a == 1 " reaches the native tokenizer as "a ==
        // 1"; a null expression throws NullPointerException here.
        nativeInterpreter.parseExpression(expression.trim(), vToks, errorNode);

        // Tokenizing errors are read from the error element's own data, not from child elements as
        // in processError.
        String error = Node.getData(errorNode);

        // Null, empty or whitespace-only error data all count as success.
        if (error != null && !error.trim().equals(""))
        {
            if (LOGGER.isEnabled(Severity.ERROR))
            {
                LOGGER.log(Severity.ERROR, "Error while tokenizing : "
                        + Node.writeToString(errorNode, true));
            }
            error = "Invalid expression " + Node.getData(errorNode);

            // Discards any tokens produced before the error.
            vToks.clear();

            // The element is deleted by hand before throwing, since no finally block covers this
            // path.
            if (errorNode != 0)
            {
                Node.delete(errorNode);
                errorNode = 0;
            }

            throw new LexicalException(error);
        }

        if (LOGGER.isEnabled(Severity.INFO))
        {
            LOGGER.log(Severity.INFO, "Tokenize was successful");
        }
        if (errorNode != 0)
        {
            Node.delete(errorNode);
            errorNode = 0;
        }
        return vToks;
    }

    @Override
    public boolean evaluateExpression(String expression, int objectsNode)
        throws ExpressionEvaluationException
    {
        Document doc = Node.getDocument(objectsNode);

        int errorNode = doc.createElement("error");
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.debug("Evaluating Expression : " + expression);
            LOGGER.debug("Input objects : " + Node.writeToString(objectsNode, true));
        }
        // The native result is an int; the return line maps it to a boolean.
        int ret = nativeInterpreter.evaluateExpression(expression, objectsNode, errorNode);
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.debug("after avaluation..objects : " + Node.writeToString(objectsNode, true));
        }

        try
        {
            // processError throws ExpressionEvaluationException if the native call wrote error
            // messages; the finally block deletes the element either way, including while the
            // exception propagates.
            processError(errorNode);
        }
        finally
        {
            if (errorNode != 0)
            {
                Node.delete(errorNode);
                errorNode = 0;
            }
        }

        // Any nonzero result is true: 1 or -1 give true, 0 gives false.
        return (ret != 0);
    }

    @Override
    public boolean evaluateXPathExpression(String expression, int objectsNode, int metaObjectsNode)
        throws ExpressionEvaluationException
    {
        Document doc = Node.getDocument(objectsNode);
        int errorNode = doc.createElement("error");
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.debug("Evaluating Expression : " + expression);
            LOGGER.debug("Input objects : " + Node.writeToString(objectsNode, true));
        }
        // metaObjectsNode is not validated; NativeInterpreter checks only the expression,
        // objectsNode and errorNode.
        int ret = nativeInterpreter.evaluateXPathExpression(expression, objectsNode,
                metaObjectsNode, errorNode);
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.debug("after avaluation..objects : " + Node.writeToString(objectsNode, true));
        }

        try
        {
            processError(errorNode);
        }
        finally
        {
            if (errorNode != 0)
            {
                Node.delete(errorNode);
                errorNode = 0;
            }
        }

        return (ret != 0);
    }

    @Override
    public void evaluateXPathAssignment(String lhsexpression, String rhsexpression,
            int objectsNode, int metaObjectsNode) throws ExpressionEvaluationException
    {
        Document doc = Node.getDocument(objectsNode);
        int errorNode = doc.createElement("error");
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.debug("Evaluating LHS Expression : " + lhsexpression);
            LOGGER.debug("Evaluating RHS Expression : " + rhsexpression);
            LOGGER.debug("Input objects : " + Node.writeToString(objectsNode, true));
            LOGGER.debug("Meta info" + Node.writeToString(metaObjectsNode, true));
        }
        // The native return value is ignored; the only failure signal here is the error element.
        nativeInterpreter.evaluateXPathAssignment(lhsexpression, rhsexpression, objectsNode,
                metaObjectsNode, errorNode);
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.debug("after avaluation..objects : " + Node.writeToString(objectsNode, true));
        }

        try
        {
            processError(errorNode);
        }
        finally
        {
            if (errorNode != 0)
            {
                Node.delete(errorNode);
                errorNode = 0;
            }
        }
    }

    @Override
    public void addTokenToVectorExpressionTokens(Vector<ExpressionToken> tokVector,
            TokenConstants tokenConstant, String value)
    {
        // A null value is stored as "", so a token added here never holds null.
        if (value == null)
        {
            value = "";
        }
        tokVector.addElement(new ExpressionTokenImpl(tokenConstant, value));
    }

    /**
     * Joins the data of every child element of errorNode with newlines: children "x undefined" and
     * "bad op" give "x undefined\nbad op". An empty result means no error, and the method returns
     * normally.
     */
    private static void processError(int errorNode) throws ExpressionEvaluationException
    {
        if (errorNode == 0)
        {
            return;
        }

        StringBuffer errorBuf = new StringBuffer();
        // Only handles above 0 are treated as elements; a returned 0 or negative value ends the
        // loop.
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
        // In case of errors throw the exception.
        ExpressionEvaluationException e = new ExpressionEvaluationException(errorBuf.toString());
        if (LOGGER.isEnabled(Severity.DEBUG))
        {
            LOGGER.log(Severity.DEBUG, e);
        }

        throw e;
    }

    /**
     * @param tokenConstant
     * @return int
     */
    public static int getTokenConstant(TokenConstants tokenConstant)
    {
        // Maps the enum to the native integer code by passing its toString name.
        return NativeInterpreter.getTokenConstant(tokenConstant.toString());
    }
}
