// Replaces the vendor platform's com.valmeren.util.syncup.broadcast.PubSubListener (plain
// stand-in): a subscriber of one channel of a Broadcasting group, which can also publish on it.
package com.valmeren.util.syncup.broadcast;

public abstract class PubSubListener
{
    private Broadcasting broadcasting;
    private String channel;

    void subscribed(Broadcasting broadcasting, String channel)
    {
        this.broadcasting = broadcasting;
        this.channel = channel;
    }

    /** Called for every message on the channel, the listener's own included. */
    public abstract void onMessage(byte[] message);

    /** Sends a message to every subscriber of the channel in the group. */
    public void publishMessage(byte[] message) throws Exception
    {
        if (broadcasting == null)
        {
            throw new IllegalStateException("The listener is not subscribed to a channel");
        }
        broadcasting.send(channel, message);
    }
}
