// Replaces the audit artifact API's com.melvirel.audit.AuditException (plain stand-in).
package com.melvirel.audit;

public class AuditException extends Exception
{
    public AuditException(String message)
    {
        super(message);
    }
}
