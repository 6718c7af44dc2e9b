// Replaces the vendor platform's com.valmeren.xml.xpath.XPathMetaInfo (working replacement):
// the prefix to namespace bindings an XPath is compiled with.
package com.valmeren.xml.xpath;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class XPathMetaInfo implements NamespaceContext
{
    private final Map<String, String> bindings = new ConcurrentHashMap<>();
    private volatile int version;

    public XPathMetaInfo()
    {
    }

    public void addNamespaceBinding(String prefix, String uri)
    {
        bindings.put(prefix, uri);
        version++;
    }

    /** Changes with every binding added, so compiled expressions can be reused until then. */
    int getVersion()
    {
        return version;
    }

    @Override
    public String getNamespaceURI(String prefix)
    {
        if (XMLConstants.XML_NS_PREFIX.equals(prefix))
        {
            return XMLConstants.XML_NS_URI;
        }
        String uri = bindings.get(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    @Override
    public String getPrefix(String uri)
    {
        for (Map.Entry<String, String> e : bindings.entrySet())
        {
            if (e.getValue().equals(uri))
            {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String uri)
    {
        String p = getPrefix(uri);
        return p == null ? Collections.emptyIterator() : Collections.singletonList(p).iterator();
    }
}
