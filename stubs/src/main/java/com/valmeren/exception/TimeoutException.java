// Replaces the platform's com.valmeren.exception.TimeoutException. Working replacement: the
// checked exception the bus connector throws when no answer comes in time.
package com.valmeren.exception;

public class TimeoutException extends Exception
{
    public TimeoutException(String message)
    {
        super(message);
    }
}
