// Replaces com.melvirel.basicutil.util.PortGenerator. Working replacement: a TCP port that is
// free on this machine, never the same one twice in a run.
package com.melvirel.basicutil.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

public class PortGenerator
{
    private static final Set<Integer> given = new HashSet<>();

    public static synchronized int getPortNumber() throws IOException
    {
        while (true)
        {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
                if (given.add(socket.getLocalPort()))
                    return socket.getLocalPort();
            }
        }
    }
}
