// Replaces the platform's com.valmeren.security.ac.AccessControlObject. Plain stand-in: only the
// native handle the expression engine passes on.
package com.valmeren.security.ac;

public interface AccessControlObject
{
    long getHandle();
}
