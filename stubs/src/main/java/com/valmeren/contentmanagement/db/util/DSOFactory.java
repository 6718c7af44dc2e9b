// Replaces the platform's com.valmeren.contentmanagement.db.util.DSOFactory. Working replacement:
// reads the SOAP processors at or under a DN in the directory stand-in and makes one DSO per
// processor whose configuration's implementation is one of the given classes: from its
// <component name="poolName"> (userName, password in Base64, server, defaultDatabase,
// connectionString), or, for an empty pool name, from the earlier release's <coboc><property>
// key/value settings (coboc.dbuser, coboc.dbpassword, coboc.encodedPassword, coboc.dbdatasource,
// coboc.defaultDB, coboc.connectionString).
package com.valmeren.contentmanagement.db.util;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.directory.soap.LDAPDirectory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DSOFactory
{
    public static DSO[] prepareDSOObjects(String dn, Vector<String> implementationClasses, String poolName) throws Exception
    {
        List<DSO> result = new ArrayList<>();
        for (LDAPEntry processor : new LDAPDirectory().search(dn, 2, "(objectclass=bussoapprocessor)", null, false))
        {
            LDAPAttribute configuration = processor.getAttribute("bussoapprocessorconfiguration");
            if (configuration == null)
            {
                continue;
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(configuration.getStringValue()))).getDocumentElement();
            List<Element> configurations = elements(root, "configuration");
            if ("configuration".equals(root.getTagName()))
            {
                configurations.add(0, root);
            }
            for (Element c : configurations)
            {
                if (!implementationClasses.contains(c.getAttribute("implementation")))
                {
                    continue;
                }
                if (poolName == null || poolName.isEmpty())
                {
                    Properties p = new Properties();
                    for (Element property : elements(c, "property"))
                    {
                        p.setProperty(text(property, "key"), text(property, "value"));
                    }
                    String password = p.getProperty("coboc.dbpassword", "");
                    result.add(new DSO(p.getProperty("coboc.dbdatasource"), p.getProperty("coboc.dbuser"),
                        "true".equalsIgnoreCase(p.getProperty("coboc.encodedPassword")) ? DBConnectionPool.decode(password) : password,
                        p.getProperty("coboc.defaultDB"), p.getProperty("coboc.connectionString")));
                }
                for (Element component : elements(c, "component"))
                {
                    if (poolName != null && poolName.equals(component.getAttribute("name")))
                    {
                        result.add(new DSO(text(component, "server"), text(component, "userName"),
                            DBConnectionPool.decode(text(component, "password")), text(component, "defaultDatabase"),
                            text(component, "connectionString")));
                    }
                }
            }
        }
        return result.toArray(new DSO[0]);
    }

    private static List<Element> elements(Element parent, String name)
    {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element parent, String name)
    {
        List<Element> found = elements(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }
}
