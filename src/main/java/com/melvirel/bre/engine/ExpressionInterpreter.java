package com.melvirel.bre.engine;

import com.melvirel.bre.engine.exception.ExpressionEvaluationException;
import com.melvirel.bre.engine.exception.LexicalException;
import com.valmeren.xml.nom.Document;

import java.util.Vector;

/**
 * <code>ExpressionInterpreter</code> translates the custom rule grammar into the syntax specific to
 * the engine platform it is hosted and also provides methods to evaluate an expression and to
 * retreive the contexts.
 * 
 */
public interface ExpressionInterpreter
{
    /**
     * This method will take in string expression and returns the vector of tokens.
     * 
     * @param str
     * @param requestDoc
     * @return Vector
     * @throws LexicalException
     * 
     */
    public Vector<ExpressionToken> parseExpression(String str, Document requestDoc)
        throws LexicalException;

    /**
     * Evaluates the expression and returns the result, <code>true</code> represents evaluation
     * success eles represents otherwise.
     * 
     * @param expression
     * @param messageNode
     * @return boolean
     * @throws ExpressionEvaluationException
     * 
     */
    public boolean evaluateExpression(String expression, int messageNode)
        throws ExpressionEvaluationException;

    /**
     * Evaluates the XPath expression and returns the result, <code>true</code> represents
     * evaluation success eles represents otherwise.
     * 
     * @param expression
     * @param messageNode
     * @param context
     * @return boolean
     * @throws ExpressionEvaluationException
     * 
     */
    public boolean evaluateXPathExpression(String expression, int messageNode, int context)
        throws ExpressionEvaluationException;

    /**
     * Evaluates the assignment expression and assigns the variable with results.
     * 
     * @param variableExpression
     * @param newValueExpression
     * @param messageNode
     * @param newCtxNode
     * @throws ExpressionEvaluationException
     * 
     */
    public void evaluateXPathAssignment(String variableExpression, String newValueExpression,
        int messageNode, int newCtxNode) throws ExpressionEvaluationException;

    /**
     * Takes the token type and its text separately, matching the getType and getValue pair of
     * ExpressionToken, and works on the same Vector type that parseExpression returns.
     */
    public void addTokenToVectorExpressionTokens(Vector<ExpressionToken> vectorExpressionTokens,
        TokenConstants currSymbol, String str);
}
