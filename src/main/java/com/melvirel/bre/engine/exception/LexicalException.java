package com.melvirel.bre.engine.exception;

/**
 * Checked exception for an expression that cannot be split into tokens; the message holds the
 * error text.
 */
public class LexicalException extends Exception
{
    public LexicalException(String message)
    {
        super(message);
    }

}
