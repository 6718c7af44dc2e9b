// Replaces the platform's com.valmeren.util.system.EIBProperties. Working replacement: the
// platform properties are Java system properties; the install directory is `bre.installdir`,
// by default the working directory.
package com.valmeren.util.system;

public class EIBProperties
{
    /** The directory root the sample LDIF holds, answered when `ldap.root` is not set. */
    private static final String DEFAULT_LDAP_ROOT = "dc=melvirel,dc=local";

    public static String getProperty(String name)
    {
        return getProperty(name, "ldap.root".equals(name) ? DEFAULT_LDAP_ROOT : null);
    }

    public static String getProperty(String name, String defaultValue)
    {
        return System.getProperty(name, defaultValue);
    }

    public static String getInstallDir()
    {
        return System.getProperty("bre.installdir", System.getProperty("user.dir"));
    }
}
