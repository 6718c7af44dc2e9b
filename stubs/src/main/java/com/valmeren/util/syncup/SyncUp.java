// Replaces the vendor platform's com.valmeren.util.syncup.SyncUp (plain stand-in): joins the
// multicast group that the application's <syncup> configuration names, on the loopback
// interface with time-to-live 0, so no datagram leaves the machine.
package com.valmeren.util.syncup;

import com.valmeren.util.syncup.broadcast.Broadcasting;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class SyncUp
{
    private static final int DEFAULT_ATTEMPTS = 3;

    private final Broadcasting broadcasting;

    private SyncUp(Broadcasting broadcasting)
    {
        this.broadcasting = broadcasting;
    }

    /**
     * Reads the configuration and joins its group, trying `attempts` times (an Integer; null
     * means 3) before giving up.
     */
    public static SyncUp _getNewApplicationSyncUpWithAttempts(IConfiguration configuration, Object attempts)
        throws SyncUpException
    {
        int config = configuration.getXml();
        int address = Find.firstMatch(config, "?<groupconfiguration><multicastaddress>");
        String group = Node.getAttribute(address, "ipaddress", "");
        String port = Node.getAttribute(address, "port", "");
        if (address == 0 || group.isEmpty() || port.isEmpty())
        {
            throw new SyncUpNotConfiguredException("The sync-up configuration names no multicast group");
        }
        int tries = attempts instanceof Integer ? (Integer) attempts : DEFAULT_ATTEMPTS;
        for (int i = 1; ; i++)
        {
            try
            {
                return new SyncUp(new Broadcasting(group, Integer.parseInt(port)));
            }
            catch (Exception e)
            {
                if (i >= tries)
                {
                    throw new SyncUpException("Cannot join the multicast group " + group + ":" + port, e);
                }
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie)
                {
                    throw new SyncUpException("Interrupted while joining " + group, ie);
                }
            }
        }
    }

    public Broadcasting getBroadcasting()
    {
        return broadcasting;
    }
}
