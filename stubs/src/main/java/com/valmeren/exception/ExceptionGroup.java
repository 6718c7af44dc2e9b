// Replaces the platform's com.valmeren.exception.ExceptionGroup. Working replacement: the checked
// exception the bus connector throws when a request fails.
package com.valmeren.exception;

public class ExceptionGroup extends Exception
{
    public ExceptionGroup(String message)
    {
        super(message);
    }

    public ExceptionGroup(String message, Throwable cause)
    {
        super(message, cause);
    }
}
