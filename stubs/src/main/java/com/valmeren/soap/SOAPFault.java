// Replaces the vendor platform's com.valmeren.soap.SOAPFault (plain stand-in):
// a checked exception carrying a SOAP fault code, string and detail text (the actor is not kept).
package com.valmeren.soap;

public class SOAPFault extends Exception
{
    private final String faultCode;
    private final String detail;

    public SOAPFault(String faultCode, String faultString)
    {
        this(faultCode, faultString, null, null);
    }

    public SOAPFault(String faultCode, String faultString, String faultActor, String detail)
    {
        super(faultString);
        this.faultCode = faultCode;
        this.detail = detail;
    }

    public String getFaultCode() { return faultCode; }

    public String getFaultString() { return getMessage(); }

    public String getDetailText() { return detail; }

    @Override
    public String toString()
    {
        return faultCode + ": " + getMessage() + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")");
    }
}
