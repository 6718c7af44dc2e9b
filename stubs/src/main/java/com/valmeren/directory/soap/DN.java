// Replaces the vendor platform's com.valmeren.directory.soap.DN (plain stand-in): a
// distinguished name split into its RDNs (commas escaped with a backslash are kept inside an RDN).
package com.valmeren.directory.soap;

import java.util.ArrayList;
import java.util.List;

public class DN
{
    private final List<String> rdns;

    private DN(List<String> rdns)
    {
        this.rdns = rdns;
    }

    public static DN getDN(String dn)
    {
        List<String> rdns = new ArrayList<>();
        StringBuilder rdn = new StringBuilder();
        for (int i = 0; i < dn.length(); i++)
        {
            char c = dn.charAt(i);
            if (c == '\\' && i + 1 < dn.length())
            {
                rdn.append(c).append(dn.charAt(++i));
            }
            else if (c == ',')
            {
                rdns.add(rdn.toString().trim());
                rdn.setLength(0);
            }
            else
            {
                rdn.append(c);
            }
        }
        if (rdn.length() > 0) rdns.add(rdn.toString().trim());
        return new DN(rdns);
    }

    /** The DN one level up; the parent of a single RDN is the empty DN. */
    public DN getParent()
    {
        return new DN(rdns.isEmpty() ? rdns : rdns.subList(1, rdns.size()));
    }

    @Override
    public String toString()
    {
        return String.join(",", rdns);
    }
}
