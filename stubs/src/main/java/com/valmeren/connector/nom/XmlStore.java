// Replaces the platform's XML store service (namespace http://schemas.melvirel.com/1.0/xmlstore),
// as the bus client reaches it. Working replacement: one file per key and version under the
// folder of the setting bre.xmlstore.dir (<dir>/<version>/<key, URL-encoded>.xml); GetXMLObject
// answers <tuple key version lastModified><old>object</old></tuple> per key found, UpdateXMLObject
// stores the object in <tuple><new>, or deletes the key when <new> is empty.
package com.valmeren.connector.nom;

import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.system.EIBProperties;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;

final class XmlStore
{
    private XmlStore()
    {
    }

    /** The response element (text) of one XML store method. */
    static synchronized String answer(Element method) throws ExceptionGroup
    {
        String name = method.getLocalName();
        // The prefixed response element leaves the unprefixed objects in it in no namespace.
        StringBuilder out = new StringBuilder("<xs:" + name + "Response xmlns:xs=\"" + Connector.XMLSTORE_NS + "\">");
        try
        {
            for (Element item = firstElement(method); item != null; item = nextElement(item))
            {
                if ("GetXMLObject".equals(name) && "key".equals(item.getLocalName()))
                {
                    String key = item.getTextContent().trim();
                    Path file = file(key, version(item));
                    if (Files.exists(file))
                    {
                        out.append(tuple(key, version(item), file, "old", Files.readString(file, StandardCharsets.UTF_8)));
                    }
                }
                else if ("UpdateXMLObject".equals(name) && "tuple".equals(item.getLocalName()))
                {
                    String key = item.getAttribute("key");
                    Path file = file(key, version(item));
                    Element object = null;
                    for (Element e = firstElement(item); e != null; e = nextElement(e))
                    {
                        if ("new".equals(e.getLocalName())) object = firstElement(e);
                    }
                    if (object == null)
                    {
                        Files.deleteIfExists(file);
                        out.append(tuple(key, version(item), null, "new", ""));
                    }
                    else
                    {
                        object = unbound(object);
                        Files.createDirectories(file.getParent());
                        Files.writeString(file, write(object), StandardCharsets.UTF_8);
                        out.append(tuple(key, version(item), file, "new", write(object)));
                    }
                }
                else
                {
                    throw new ExceptionGroup("The XML store has no method " + name + " taking " + item.getLocalName());
                }
            }
        }
        catch (IOException e)
        {
            throw new ExceptionGroup("XML store failure: " + e.getMessage(), e);
        }
        return out.append("</xs:").append(name).append("Response>").toString();
    }

    private static String version(Element e)
    {
        return e.getAttribute("version").isEmpty() ? "isv" : e.getAttribute("version");
    }

    private static Path file(String key, String version)
    {
        return Paths.get(EIBProperties.getProperty("bre.xmlstore.dir", "target/xmlstore"),
            URLEncoder.encode(version, StandardCharsets.UTF_8), URLEncoder.encode(key, StandardCharsets.UTF_8) + ".xml");
    }

    private static String tuple(String key, String version, Path file, String state, String object) throws IOException
    {
        return "<tuple key=\"" + escape(key) + "\" version=\"" + escape(version) + "\""
            + (file == null ? "" : " lastModified=\"" + Files.getLastModifiedTime(file).toMillis() + "\"")
            + "><" + state + ">" + object + "</" + state + "></tuple>";
    }

    /**
     * A copy of the object in which the elements that took the store's namespace from the request
     * around them (unprefixed, in no namespace as the sender wrote them) are in no namespace again.
     */
    private static Element unbound(Element object) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Document doc = factory.newDocumentBuilder().newDocument();
            Element copy = (Element) doc.appendChild(doc.importNode(object, true));
            unbind(copy);
            return doc.getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IOException("Cannot copy the object: " + e.getMessage(), e);
        }
    }

    private static void unbind(org.w3c.dom.Node node)
    {
        if (node instanceof Element && Connector.XMLSTORE_NS.equals(node.getNamespaceURI()) && node.getPrefix() == null)
        {
            node = node.getOwnerDocument().renameNode(node, null, node.getLocalName());
        }
        for (org.w3c.dom.Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            unbind(n);
        }
    }

    private static String write(Element element) throws IOException
    {
        try
        {
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            throw new IOException("Cannot write the object: " + e.getMessage(), e);
        }
    }

    static Element firstElement(Element parent)
    {
        org.w3c.dom.Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Element e)
    {
        org.w3c.dom.Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
