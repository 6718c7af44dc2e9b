// Replaces the vendor platform's com.valmeren.util.syncup.broadcast.Broadcasting (plain
// stand-in): publish/subscribe channels over UDP multicast on the loopback interface with
// time-to-live 0. Each datagram is the channel name, a 0 byte, then the message; every member
// of the group on this machine receives it, the sender included.
package com.valmeren.util.syncup.broadcast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Broadcasting
{
    private final InetSocketAddress group;
    private final MulticastSocket socket;
    private final List<Object[]> subscriptions = new CopyOnWriteArrayList<>();

    public Broadcasting(String groupAddress, int port) throws IOException
    {
        group = new InetSocketAddress(InetAddress.getByName(groupAddress), port);
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        socket = new MulticastSocket(port);
        socket.setNetworkInterface(loopback);
        socket.setTimeToLive(0);
        socket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
        socket.joinGroup(group, loopback);
        Thread receiver = new Thread(this::receive, "syncup " + groupAddress + ":" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Subscribes a listener to a channel: it receives every message published there. */
    public void publishSubscribe(String channel, PubSubListener listener) throws Exception
    {
        listener.subscribed(this, channel);
        subscriptions.add(new Object[] { channel, listener });
    }

    void send(String channel, byte[] message) throws IOException
    {
        byte[] name = channel.getBytes(StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOf(name, name.length + 1 + message.length);
        System.arraycopy(message, 0, data, name.length + 1, message.length);
        socket.send(new DatagramPacket(data, data.length, group));
    }

    private void receive()
    {
        byte[] buffer = new byte[65536];
        while (true)
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(packet);
            }
            catch (IOException e)
            {
                return;
            }
            int end = packet.getOffset() + packet.getLength();
            int zero = packet.getOffset();
            while (zero < end && buffer[zero] != 0) zero++;
            if (zero == end) continue;
            String channel = new String(buffer, packet.getOffset(), zero - packet.getOffset(), StandardCharsets.UTF_8);
            byte[] message = Arrays.copyOfRange(buffer, zero + 1, end);
            for (Object[] s : subscriptions)
            {
                if (s[0].equals(channel))
                {
                    ((PubSubListener) s[1]).onMessage(message);
                }
            }
        }
    }
}
