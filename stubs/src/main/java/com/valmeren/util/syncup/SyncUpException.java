// Replaces the vendor platform's com.valmeren.util.syncup.SyncUpException (plain stand-in).
package com.valmeren.util.syncup;

public class SyncUpException extends Exception
{
    public SyncUpException(String message)
    {
        super(message);
    }

    public SyncUpException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
