/*
 * Checked exception signalling that a constraint was broken, with the given message.
 */
package com.melvirel.bre.exceptions;

public class ConstraintViolationException extends Exception
{
    public ConstraintViolationException(String errorMessage)
    {
        super(errorMessage);
    }
}
