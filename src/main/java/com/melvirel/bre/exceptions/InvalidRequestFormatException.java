/*
 * Checked exception for a request in the wrong format, optionally with a message.
 */
package com.melvirel.bre.exceptions;

public class InvalidRequestFormatException extends Exception
{
    public InvalidRequestFormatException()
    {
        super();
    }

    public InvalidRequestFormatException(String errorMessage)
    {
        super(errorMessage);
    }
}
