// Replaces the vendor platform's com.valmeren.soap.fault.Fault (plain stand-in): the fault a
// BodyBlock holds (code, fault string, detail entries); BodyBlock writes it as a SOAP 1.1 Fault.
package com.valmeren.soap.fault;

import java.util.ArrayList;
import java.util.List;

public class Fault
{
    public enum Codes
    {
        CLIENT("Client"), SERVER("Server"), MUST_UNDERSTAND("MustUnderstand");

        private final String qname;

        Codes(String qname) { this.qname = qname; }

        /** The SOAP 1.1 fault code name, e.g. "Client". */
        public String getName() { return qname; }
    }

    /** The detail of a fault: the throwables the caller added. */
    public static class Detail
    {
        private final List<Throwable> entries = new ArrayList<>();

        public void addDetailEntry(Throwable t)
        {
            if (t != null) entries.add(t);
        }

        public List<Throwable> getEntries() { return entries; }
    }

    private final String code;
    private final String faultString;
    private final Detail detail = new Detail();

    public Fault(String code, String faultString)
    {
        this.code = code;
        this.faultString = faultString;
    }

    public Fault(Codes code, String faultString)
    {
        this(code.getName(), faultString);
    }

    public String getCode() { return code; }

    public String getFaultString() { return faultString; }

    public Detail getDetail() { return detail; }
}
