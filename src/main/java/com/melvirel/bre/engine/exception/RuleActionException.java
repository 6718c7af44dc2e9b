/*
 * Checked exception for a failing rule action, carrying only the message and cause that its
 * constructors hand to Exception.
 */
package com.melvirel.bre.engine.exception;

public class RuleActionException extends Exception
{
    public RuleActionException()
    {
       super();
    }
    
    public RuleActionException(String message)
    {
        super(message);
    }
    
    public RuleActionException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public RuleActionException(Throwable cause)
    {
        super(cause);
    }

}
