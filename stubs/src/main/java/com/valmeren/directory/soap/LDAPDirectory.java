// Replaces the vendor platform's com.valmeren.directory.soap.LDAPDirectory (plain stand-in): an
// in-memory directory loaded from, and saved back to, the LDIF file named by the setting
// `bre.ldif` (default stubs/directory.ldif), with jldap's LDAPEntry/LDAPAttribute and
// LDIFReader/LDIFWriter. Search by base, scope (0 base, 1 one level, 2 subtree) and filter
// (&, |, !, =, presence, * substrings; names and values compared ignoring case).
package com.valmeren.directory.soap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPSearchResult;
import com.novell.ldap.util.LDIFReader;
import com.novell.ldap.util.LDIFWriter;
import com.valmeren.util.system.EIBProperties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LDAPDirectory
{
    /** Entries by normalized DN, in file order, shared by every LDAPDirectory of the JVM. */
    private static Map<String, LDAPEntry> entries;
    private static String loadedFrom;

    private static String file()
    {
        return EIBProperties.getProperty("bre.ldif", "stubs/directory.ldif");
    }

    private static Map<String, LDAPEntry> store() throws DirectoryException
    {
        String file = file();
        if (entries == null || !file.equals(loadedFrom))
        {
            Map<String, LDAPEntry> loaded = new LinkedHashMap<>();
            try (InputStream in = new FileInputStream(file))
            {
                LDIFReader reader = new LDIFReader(in);
                for (LDAPMessage m = reader.readMessage(); m != null; m = reader.readMessage())
                {
                    LDAPEntry entry = ((LDAPSearchResult) m).getEntry();
                    loaded.put(normalize(entry.getDN()), entry);
                }
            }
            catch (Exception e)
            {
                throw new DirectoryException("Cannot load the directory from " + file, e);
            }
            entries = loaded;
            loadedFrom = file;
        }
        return entries;
    }

    private static void save() throws DirectoryException
    {
        try (OutputStream out = new FileOutputStream(loadedFrom))
        {
            LDIFWriter writer = new LDIFWriter(out);
            for (LDAPEntry entry : entries.values())
            {
                writer.writeEntry(entry);
            }
            writer.finish();
        }
        catch (Exception e)
        {
            throw new DirectoryException("Cannot save the directory to " + loadedFrom, e);
        }
    }

    static String normalize(String dn)
    {
        return DN.getDN(dn.toLowerCase(Locale.ROOT).replaceAll("\\s*=\\s*", "=")).toString();
    }

    /** The root under which the directory's organizations live (`ldap.root`). */
    public String getDirectorySearchRoot()
    {
        return EIBProperties.getProperty("ldap.root");
    }

    /** The entry of a DN, or null when there is none. */
    public LDAPEntry read(String dn) throws DirectoryException
    {
        synchronized (LDAPDirectory.class)
        {
            return store().get(normalize(dn));
        }
    }

    public LDAPEntry[] search(String base, int scope, String filter, String[] attributes, boolean typesOnly)
        throws DirectoryException
    {
        synchronized (LDAPDirectory.class)
        {
            Map<String, LDAPEntry> store = store();
            String b = normalize(base);
            if (!store.containsKey(b))
            {
                throw new DirectoryException("No such object: " + base);
            }
            String f = filter.trim().startsWith("(") ? filter.trim() : "(" + filter.trim() + ")";
            List<LDAPEntry> found = new ArrayList<>();
            for (Map.Entry<String, LDAPEntry> e : store.entrySet())
            {
                String dn = e.getKey();
                boolean inScope = scope == 0 ? dn.equals(b)
                    : scope == 1 ? DN.getDN(dn).getParent().toString().equals(b)
                    : dn.equals(b) || dn.endsWith("," + b);
                if (inScope && new FilterMatch(f, e.getValue()).matches())
                {
                    found.add(e.getValue());
                }
            }
            return found.toArray(new LDAPEntry[0]);
        }
    }

    /** Adds an entry whose parent exists; saves the directory. */
    public void add(LDAPEntry entry) throws DirectoryException
    {
        synchronized (LDAPDirectory.class)
        {
            Map<String, LDAPEntry> store = store();
            String dn = normalize(entry.getDN());
            if (store.containsKey(dn)) throw new DirectoryException("Entry already exists: " + entry.getDN());
            if (!store.containsKey(DN.getDN(dn).getParent().toString())) throw new DirectoryException("No parent for " + entry.getDN());
            store.put(dn, entry);
            save();
        }
    }

    /** Replaces an existing entry by the given one; saves the directory. */
    public void replace(LDAPEntry entry) throws DirectoryException
    {
        synchronized (LDAPDirectory.class)
        {
            Map<String, LDAPEntry> store = store();
            String dn = normalize(entry.getDN());
            if (!store.containsKey(dn)) throw new DirectoryException("No such object: " + entry.getDN());
            store.put(dn, entry);
            save();
        }
    }

    /** Deletes an entry that has no children; saves the directory. */
    public void delete(String dn) throws DirectoryException
    {
        synchronized (LDAPDirectory.class)
        {
            Map<String, LDAPEntry> store = store();
            String n = normalize(dn);
            if (!store.containsKey(n)) throw new DirectoryException("No such object: " + dn);
            for (String other : store.keySet())
            {
                if (other.endsWith("," + n)) throw new DirectoryException("Entry has children: " + dn);
            }
            store.remove(n);
            save();
        }
    }

    /**
     * The DN of the SOAP node that serves a namespace for an organization: a bussoapnode under the
     * organization whose labeleduri is the namespace, else one under the system organization.
     */
    public String findSOAPNode(String organization, String namespace, String methodName) throws DirectoryException
    {
        String filter = "(&(objectclass=bussoapnode)(labeleduri=" + escape(namespace) + "))";
        for (String org : new String[] { organization, "o=system," + getDirectorySearchRoot() })
        {
            if (org != null && read(org) != null)
            {
                LDAPEntry[] nodes = search(org, 2, filter, null, false);
                if (nodes.length > 0) return nodes[0].getDN();
            }
        }
        throw new DirectoryException("No SOAP node serves " + namespace + " (method " + methodName + ") for " + organization);
    }

    private static String escape(String value)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray())
        {
            if (c == '*' || c == '(' || c == ')' || c == '\\') sb.append(String.format("\\%02x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Matches one entry against an LDAP filter string (RFC 4515 subset). */
    private static class FilterMatch
    {
        private final String f;
        private final LDAPEntry entry;
        private int pos;

        FilterMatch(String filter, LDAPEntry entry)
        {
            this.f = filter;
            this.entry = entry;
        }

        boolean matches() throws DirectoryException
        {
            boolean result = filter();
            if (pos != f.length()) throw new DirectoryException("Bad filter: " + f);
            return result;
        }

        private boolean filter() throws DirectoryException
        {
            expect('(');
            boolean result;
            char c = pos < f.length() ? f.charAt(pos) : ')';
            if (c == '&' || c == '|')
            {
                pos++;
                result = c == '&';
                while (pos < f.length() && f.charAt(pos) == '(')
                {
                    boolean r = filter();
                    result = c == '&' ? result && r : result || r;
                }
            }
            else if (c == '!')
            {
                pos++;
                result = !filter();
            }
            else
            {
                int end = f.indexOf(')', pos);
                if (end < 0) throw new DirectoryException("Bad filter: " + f);
                result = item(f.substring(pos, end));
                pos = end;
            }
            expect(')');
            return result;
        }

        private void expect(char c) throws DirectoryException
        {
            if (pos >= f.length() || f.charAt(pos) != c) throw new DirectoryException("Bad filter: " + f);
            pos++;
        }

        private boolean item(String item) throws DirectoryException
        {
            int eq = item.indexOf('=');
            if (eq <= 0) throw new DirectoryException("Bad filter item: " + item);
            LDAPAttribute attribute = entry.getAttribute(item.substring(0, eq).trim());
            String value = item.substring(eq + 1);
            if (attribute == null) return false;
            if (value.equals("*")) return true;
            String[] parts = value.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) parts[i] = unescape(parts[i]).toLowerCase(Locale.ROOT);
            for (String v : attribute.getStringValueArray())
            {
                if (substrings(v.toLowerCase(Locale.ROOT), parts)) return true;
            }
            return false;
        }

        private static boolean substrings(String v, String[] parts)
        {
            if (parts.length == 1) return v.equals(parts[0]);
            if (!v.startsWith(parts[0])) return false;
            int at = parts[0].length();
            for (int i = 1; i < parts.length - 1; i++)
            {
                int found = v.indexOf(parts[i], at);
                if (found < 0) return false;
                at = found + parts[i].length();
            }
            String last = parts[parts.length - 1];
            return v.length() - last.length() >= at && v.endsWith(last);
        }

        private static String unescape(String s)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++)
            {
                if (s.charAt(i) == '\\' && i + 2 < s.length())
                {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                }
                else
                {
                    sb.append(s.charAt(i));
                }
            }
            return sb.toString();
        }
    }
}
