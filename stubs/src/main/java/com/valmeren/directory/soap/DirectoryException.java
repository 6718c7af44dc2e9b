// Replaces the vendor platform's com.valmeren.directory.soap.DirectoryException (plain stand-in):
// a failure of the directory (LDAPDirectory).
package com.valmeren.directory.soap;

public class DirectoryException extends Exception
{
    public DirectoryException(String message)
    {
        super(message);
    }

    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
