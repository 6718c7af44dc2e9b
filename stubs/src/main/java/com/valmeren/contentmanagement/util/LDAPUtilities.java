// Replaces the platform's com.valmeren.contentmanagement.util.LDAPUtilities. Working replacement:
// reads and writes the directory stand-in (LDAPDirectory); the LDAP update requests are the
// <Update><tuple>[<old><entry dn>][<new><entry dn>]</tuple></Update> XML whose attributes hold
// <string> values: new only adds the entry, old only deletes it, both replace it.
package com.valmeren.contentmanagement.util;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class LDAPUtilities
{
    public static boolean _isDnExist(String dn) throws DirectoryException
    {
        return new LDAPDirectory().read(dn) != null;
    }

    /** The SOAP nodes (bussoapnode entries) under the directory root that match the filter. */
    public static Vector<LDAPEntry> _getSOAPNodes(LDAPDirectory directory, String filter) throws DirectoryException
    {
        String f = filter.trim().startsWith("(") ? filter.trim() : "(" + filter.trim() + ")";
        return new Vector<>(Arrays.asList(directory.search(directory.getDirectorySearchRoot(), 2,
            "(&(objectclass=bussoapnode)" + f + ")", null, false)));
    }

    /**
     * The name of this machine as the computer attribute of its processors holds it in the
     * directory stand-in: its loopback address, the only network the stand-ins use.
     */
    public static String getLocalHostName()
    {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * The monitor processor of a computer: the bussoapprocessor whose cn starts with "Monitor" and
     * whose computer attribute names it; null when there is none.
     */
    public static String _getMonitorSOAPProcessorDN(LDAPDirectory directory, String computer) throws DirectoryException
    {
        LDAPEntry[] found = directory.search(directory.getDirectorySearchRoot(), 2,
            "(&(objectclass=bussoapprocessor)(cn=Monitor*)(computer=" + computer + "))", null, false);
        return found.length == 0 ? null : found[0].getDN();
    }

    /** Creates an OS process entry under the monitor processor; answers its DN, or null on failure. */
    public static String _createOSProcess(Document doc, String monitorProcessorDN, String name, int rollbackNode)
    {
        String dn = "cn=" + name + "," + monitorProcessorDN;
        int update = doc.createElement("Update");
        int entry = Node.createElement("entry", Node.createElement("new", Node.createElement("tuple", update)));
        Node.setAttribute(entry, "dn", dn);
        int objectclass = Node.createElement("objectclass", entry);
        Node.createTextElement("string", "top", objectclass);
        Node.createTextElement("string", "busosprocess", objectclass);
        Node.createTextElement("string", name, Node.createElement("cn", entry));
        boolean done = _sendLDAPUpdateRequest(update, 0);
        Node.delete(update);
        return done ? dn : null;
    }

    /** Carries out an LDAP update request; false when it is missing or the directory refuses it. */
    public static boolean _sendLDAPUpdateRequest(int update, int response)
    {
        if (update <= 0)
        {
            return false;
        }
        LDAPDirectory directory = new LDAPDirectory();
        try
        {
            for (int tuple : Find.match(update, "?<tuple>"))
            {
                int oldEntry = Find.firstMatch(tuple, "<><old><entry>");
                int newEntry = Find.firstMatch(tuple, "<><new><entry>");
                if (newEntry <= 0)
                {
                    directory.delete(Node.getAttribute(oldEntry, "dn"));
                }
                else if (oldEntry <= 0)
                {
                    directory.add(toEntry(newEntry));
                }
                else
                {
                    directory.replace(toEntry(newEntry));
                }
            }
            return true;
        }
        catch (DirectoryException e)
        {
            System.err.println("LDAP update failed: " + e.getMessage());
            return false;
        }
    }

    private static LDAPEntry toEntry(int entry)
    {
        LDAPAttributeSet attributes = new LDAPAttributeSet();
        for (int a = Node.getFirstChildElement(entry); a > 0; a = Node.getNextElement(a))
        {
            // An empty <string> is no value (LDAP has no empty strings); an attribute needs one.
            LDAPAttribute attribute = new LDAPAttribute(Node.getLocalName(a));
            for (int v = Node.getFirstChildElement(a); v > 0; v = Node.getNextElement(v))
            {
                if (!Node.getDataWithDefault(v, "").isEmpty()) attribute.addValue(Node.getData(v));
            }
            if (attribute.size() > 0) attributes.add(attribute);
        }
        return new LDAPEntry(Node.getAttribute(entry, "dn"), attributes);
    }

    /** Replaces the configuration (bussoapprocessorconfiguration) of a processor entry. */
    public static boolean _updateProcessorConfiguration(String processorDN, String configuration, int rollbackNode)
    {
        LDAPDirectory directory = new LDAPDirectory();
        try
        {
            LDAPEntry old = directory.read(processorDN);
            if (old == null)
            {
                return false;
            }
            LDAPAttributeSet attributes = new LDAPAttributeSet();
            for (Iterator<?> i = old.getAttributeSet().iterator(); i.hasNext();)
            {
                LDAPAttribute a = (LDAPAttribute) i.next();
                if (!"bussoapprocessorconfiguration".equalsIgnoreCase(a.getName())) attributes.add(a);
            }
            attributes.add(new LDAPAttribute("bussoapprocessorconfiguration", configuration));
            directory.replace(new LDAPEntry(old.getDN(), attributes));
            return true;
        }
        catch (DirectoryException e)
        {
            System.err.println("Processor configuration update failed: " + e.getMessage());
            return false;
        }
    }

    /** Deletes an entry; a non-zero second argument deletes its whole subtree. */
    public static boolean _deleteLDAPEntry(String dn, int subtree)
    {
        LDAPDirectory directory = new LDAPDirectory();
        try
        {
            if (directory.read(dn) == null)
            {
                return true;
            }
            LDAPEntry[] entries = subtree == 0 ? new LDAPEntry[] { directory.read(dn) }
                : directory.search(dn, 2, "(objectclass=*)", null, false);
            // The deepest entries go first, so every entry is a leaf when it is deleted.
            Arrays.sort(entries, Comparator.comparingInt((LDAPEntry e) -> e.getDN().split(",").length).reversed());
            for (LDAPEntry e : entries)
            {
                directory.delete(e.getDN());
            }
            return true;
        }
        catch (DirectoryException e)
        {
            System.err.println("LDAP delete failed: " + e.getMessage());
            return false;
        }
    }

    /** Deletes an entry with its subtree; true also when it is already gone. */
    public static boolean _deleteRecursive(String dn)
    {
        return _deleteLDAPEntry(dn, 1);
    }
}
