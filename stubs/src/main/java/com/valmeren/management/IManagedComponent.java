// Replaces the vendor platform's com.valmeren.management.IManagedComponent (plain stand-in):
// a managed component of a SOAP processor, shown as an MBean in the platform MBeanServer
// (see ManagedComponent).
package com.valmeren.management;

import com.valmeren.localization.message.Message;

public interface IManagedComponent
{
    /** The processor configuration node (<configuration> with its <component>s) the component manages. */
    int getConfiguration();

    IManagedComponent createSubComponent(String name, String displayName, Message description, Object managedObject);

    ISettingsCollection getSettingsCollection();

    /** A counter whose value is read from target.get&lt;PropertyName&gt;(). */
    void createPropertyBasedValueCounter(String name, Message description, String propertyName, Object target);
}
