// Replaces the vendor platform's com.valmeren.soap.BodyBlock (plain stand-in): one SOAP body
// block, i.e. the method element of a request or the <Method>Response element of a response,
// which can instead hold a fault.
package com.valmeren.soap;

import com.valmeren.localization.message.Message;
import com.valmeren.soap.fault.Fault;

public class BodyBlock
{
    private final int xmlNode;
    private Fault fault;

    public BodyBlock(int xmlNode)
    {
        this.xmlNode = xmlNode;
    }

    public int getXMLNode()
    {
        return xmlNode;
    }

    /** Makes this block a fault; the message is formatted with the arguments. */
    public Fault createSOAPFault(Fault.Codes code, Message message, Object[] args)
    {
        fault = new Fault(code, message.format(args == null ? new Object[0] : args));
        return fault;
    }

    void setFault(Fault fault)
    {
        this.fault = fault;
    }

    /** The fault of this block, or null. */
    public Fault getFault()
    {
        return fault;
    }
}
