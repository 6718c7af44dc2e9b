// Replaces the vendor platform's com.valmeren.util.syncup.IConfiguration (plain stand-in): the
// application's group-communication configuration, asked for by SyncUp.
package com.valmeren.util.syncup;

public interface IConfiguration
{
    /**
     * The <syncup><groupmembership><groupconfiguration><multicastaddress ipaddress=".." port=".."/>
     * ... node; 0 when the application has none.
     */
    int getXml() throws SyncUpException;
}
