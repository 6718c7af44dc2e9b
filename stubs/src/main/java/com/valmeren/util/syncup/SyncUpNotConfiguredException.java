// Replaces the vendor platform's com.valmeren.util.syncup.SyncUpNotConfiguredException (plain
// stand-in): the configuration names no multicast group.
package com.valmeren.util.syncup;

public class SyncUpNotConfiguredException extends SyncUpException
{
    public SyncUpNotConfiguredException(String message)
    {
        super(message);
    }
}
