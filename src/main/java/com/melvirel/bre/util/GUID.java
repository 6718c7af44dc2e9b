/*
 * Builds identifiers by summing the current time, a per-process machine value computed once at
 * class load, and a random int, then appending a random digit group.
 */
package com.melvirel.bre.util;

import com.valmeren.util.system.Native;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * This class computes the GUID to identify the objects uniquely.
 */
public class GUID
{

    private static long iMachineIdentifier;

    private static SecureRandom oSecureRandom;

    static
    {
        iMachineIdentifier = computeAdrressHash();
        oSecureRandom = new SecureRandom();
    }

    public static String getGUIDAsString()
    {
        long newTime = System.currentTimeMillis();
        // Masking with 15 keeps the low four bits, so one or two digits (0 to 15) are appended.
        int precision = oSecureRandom.nextInt() & 15;

        newTime = newTime + iMachineIdentifier + oSecureRandom.nextInt();

        // For example, a sum of 1025 with precision 12 gives "102512".
        return new Long(newTime).toString() + precision;
    }

    public static long getGUID()
    {
        return Long.parseLong(getGUIDAsString());
    }

    private static long computeAdrressHash()
    {
        try
        {
            // The casts make the sum use long arithmetic.
            return (long) Native.getProcessId()
                    + (long) Arrays.hashCode(InetAddress.getLocalHost().getAddress());
        }
        catch (UnknownHostException e)
        {
            byte loopbackAddress[] =
            {
                127, 0, 0, 1
            };
            return Native.getProcessId() + Arrays.hashCode(loopbackAddress);
        }
    }
    
    public static String getNativeGUID()
    {
        return Native.createGuid();
    }
    
}
