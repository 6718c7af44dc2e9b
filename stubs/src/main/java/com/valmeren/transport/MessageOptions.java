// Replaces the platform's com.valmeren.transport.MessageOptions. Plain stand-in: the delivery
// option Connector.send takes; the bus client here has only the one the code uses.
package com.valmeren.transport;

public enum MessageOptions
{
    /** Deliver once, outside any transaction, and wait for no reply. */
    NON_TRANSACTIONAL_NO_REPLY
}
