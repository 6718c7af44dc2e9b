// Replaces the platform's com.valmeren.util.system.Native. Working replacement: GUIDs are
// random UUID texts, the process id is the JVM's.
package com.valmeren.util.system;

import java.util.UUID;

public class Native
{
    public static String createGuid()
    {
        return UUID.randomUUID().toString();
    }

    public static int getProcessId()
    {
        return (int) ProcessHandle.current().pid();
    }
}
