package com.melvirel.bre.engine.exception;

/**
 * Checked exception for errors reported while evaluating an expression; the message holds the
 * error texts.
 */
public class ExpressionEvaluationException extends Exception
{
    public ExpressionEvaluationException(String message)
    {
        super(message);
    }

}
