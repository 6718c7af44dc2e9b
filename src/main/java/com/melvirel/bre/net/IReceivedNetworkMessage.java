package com.melvirel.bre.net;

/**
 * Network message received from the interface.
 *
 */
public interface IReceivedNetworkMessage {

    /**
     * Message as a NOM node.
     */
    public int getMessageNode();


}
