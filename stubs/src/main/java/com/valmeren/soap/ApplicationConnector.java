// Replaces the vendor platform's com.valmeren.soap.ApplicationConnector (plain stand-in): the
// base of a connector that Processor loads from the configuration's implementation attribute.
package com.valmeren.soap;

import com.valmeren.management.IManagedComponent;

public abstract class ApplicationConnector
{
    private int configuration;
    private IManagedComponent managedComponent;

    /** Called by Processor before open. */
    void init(int configuration, IManagedComponent managedComponent)
    {
        this.configuration = configuration;
        this.managedComponent = managedComponent;
    }

    public void open(Processor processor)
    {
    }

    public void close(Processor processor)
    {
    }

    /** The processor configuration node: <configuration> with its <component>s. */
    public int getConfiguration()
    {
        return configuration;
    }

    public IManagedComponent getManagedComponent()
    {
        return managedComponent;
    }

    public abstract ApplicationTransaction createTransaction(SOAPTransaction soapTransaction);
}
