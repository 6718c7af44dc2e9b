// Replaces the platform's com.valmeren.contentmanagement.ISVSOAPServiceManager. Working
// replacement: a content item that creates SOAP services in the directory stand-in. The content
// item holds <soapnode name organization="o=system"> with <description>, <methodset> (DN below the
// root), <labeleduri> and <processor name automaticstart> holding the processor configuration
// (<configurations>). load creates (or replaces) the SOAP node under cn=soap nodes,<organization>,
// <root> and its processors on this computer, whose configuration subclasses may complete in
// getBusSOAPProcessorConfiguration, and notes the node in the log item; unload deletes it.
package com.valmeren.contentmanagement;

import com.valmeren.contentmanagement.util.LDAPUtilities;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class ISVSOAPServiceManager extends ISVContentManager
{
    /** The directory root (ldap.root). */
    public static String root = EIBProperties.getProperty("ldap.root");

    @Override
    public void load(ISVPackage isvPackage, int contentItemNode, int logContentItemNode) throws Exception
    {
        Document doc = Node.getDocument(contentItemNode);
        for (int soapNode : Find.match(contentItemNode, "?<soapnode>"))
        {
            String name = Node.getAttribute(soapNode, "name");
            String dn = "cn=" + name + ",cn=soap nodes," + Node.getAttribute(soapNode, "organization", "o=system") + "," + root;
            int update = doc.createElement("Update");
            int entry = entry(update, dn, "bussoapnode", name);
            values(entry, "description", Find.match(soapNode, "<><description>"), "");
            values(entry, "busmethodsets", Find.match(soapNode, "<><methodset>"), "," + root);
            values(entry, "labeleduri", Find.match(soapNode, "<><labeleduri>"), "");
            for (int processor : Find.match(soapNode, "<><processor>"))
            {
                String processorName = Node.getAttribute(processor, "name");
                int p = entry(update, "cn=" + processorName + "," + dn, "bussoapprocessor", processorName);
                Node.createTextElement("string", LDAPUtilities.getLocalHostName(), Node.createElement("computer", p));
                Node.createTextElement("string", Node.getAttribute(processor, "automaticstart", "true"),
                    Node.createElement("automaticstart", p));
                int configuration = getBusSOAPProcessorConfiguration(Node.duplicate(Node.getFirstChildElement(processor)));
                Node.createTextElement("string", Node.writeToString(configuration, false),
                    Node.createElement("bussoapprocessorconfiguration", p));
                Node.delete(configuration);
            }
            boolean created = LDAPUtilities._sendLDAPUpdateRequest(update, 0);
            Node.delete(update);
            if (!created)
            {
                throw new Exception("Could not create the SOAP node " + dn + " and its processors");
            }
            Node.createTextElement("soapnode", dn, logContentItemNode);
            isvpLogger.info("Created SOAP node " + dn);
        }
    }

    /** Deletes the SOAP nodes load created, with their processors. */
    @Override
    public void unload(ISVPackage isvPackage, int contentItemNode, int logContentItemNode) throws Exception
    {
        for (int soapNode : Find.match(logContentItemNode, "<><soapnode>"))
        {
            if (!LDAPUtilities._deleteRecursive(Node.getData(soapNode)))
            {
                throw new Exception("Could not delete the SOAP node " + Node.getData(soapNode));
            }
            isvpLogger.info("Deleted SOAP node " + Node.getData(soapNode));
        }
    }

    /** The configuration of a processor to create; subclasses complete it. */
    protected int getBusSOAPProcessorConfiguration(int staticConfiguration)
    {
        return staticConfiguration;
    }

    /**
     * A <tuple><new><entry dn> of the object class in the update request, with an <old> entry
     * when the DN exists (then it is replaced); answers the new entry.
     */
    private static int entry(int update, String dn, String objectClass, String cn) throws Exception
    {
        int tuple = Node.createElement("tuple", update);
        if (LDAPUtilities._isDnExist(dn))
        {
            Node.setAttribute(Node.createElement("entry", Node.createElement("old", tuple)), "dn", dn);
        }
        int entry = Node.createElement("entry", Node.createElement("new", tuple));
        Node.setAttribute(entry, "dn", dn);
        int objectclass = Node.createElement("objectclass", entry);
        Node.createTextElement("string", "top", objectclass);
        Node.createTextElement("string", objectClass, objectclass);
        Node.createTextElement("string", cn, Node.createElement("cn", entry));
        return entry;
    }

    private static void values(int entry, String attribute, int[] nodes, String suffix)
    {
        if (nodes.length > 0)
        {
            int a = Node.createElement(attribute, entry);
            for (int n : nodes)
            {
                Node.createTextElement("string", Node.getDataWithDefault(n, "") + suffix, a);
            }
        }
    }
}
