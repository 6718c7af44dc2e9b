/*
 * Exception for circularly linked rules; the LinkedList constructor appends the chain's string
 * form to the message.
 */
package com.melvirel.bre.exceptions;

import java.util.LinkedList;

public class CircularLinkException extends Exception
{

    public CircularLinkException()
    {
        super("Circular link of rules detected.");
    }
    
    public CircularLinkException(LinkedList oLink)
    {
        super("Circular link of rules detected:" + oLink);
    }
    
}
