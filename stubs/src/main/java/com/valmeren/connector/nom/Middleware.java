// Replaces the middleware object of the platform's bus client (Connector.getMiddleware()). Plain
// stand-in: gives the directory stand-in and the client's own address.
package com.valmeren.connector.nom;

import com.valmeren.directory.soap.LDAPDirectory;

public class Middleware
{
    private final String name;
    private final LDAPDirectory directory = new LDAPDirectory();

    Middleware(String name)
    {
        this.name = name;
    }

    public LDAPDirectory getDirectory()
    {
        return directory;
    }

    /** The address replies to this client go to: its client name on the bus. */
    public String getAddress()
    {
        return "connector:" + name;
    }
}
