/*
 * Checked exception for a failure in a pre-processing step; its four constructors pass the message
 * and cause straight to Exception and add no state of their own.
 */
package com.melvirel.bre.engine.exception;

public class PreProcessingFailureException extends Exception
{
    public PreProcessingFailureException()
    {
        super();
    }

    public PreProcessingFailureException(String message)
    {
        super(message);
    }

    public PreProcessingFailureException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PreProcessingFailureException(Throwable cause)
    {
        super(cause);
    }

}
