/*
 * Checked exception for failures while firing a rule; its constructors forward the message and
 * cause to Exception unchanged.
 */
package com.melvirel.bre.exceptions;

public class FireRuleException extends Exception
{
    public FireRuleException()
    {
        super();
    }
    
    public FireRuleException(String message)
    {
        super(message);
    }
    
    public FireRuleException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public FireRuleException(Throwable cause)
    {
        super(cause);
    }
}
