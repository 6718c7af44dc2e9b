/*
 * Checked exception for timeouts, with or without a message.
 */
package com.melvirel.bre.exceptions;

public class TimeOutException extends Exception
{
    public TimeOutException()
    {
        super();
    }
    
    public TimeOutException(String s)
    {
        super(s);
    }
}
