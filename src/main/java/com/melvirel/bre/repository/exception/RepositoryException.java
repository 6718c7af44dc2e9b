package com.melvirel.bre.repository.exception;

/**
 * Checked exception for a failed rule repository operation; no state of its own beyond message
 * and cause.
 */
public class RepositoryException extends Exception
{
    public RepositoryException(String message)
    {
        super(message);
    }

    public RepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
