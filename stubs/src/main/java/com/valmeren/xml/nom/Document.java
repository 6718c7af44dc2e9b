// Replaces the vendor platform's com.valmeren.xml.nom.Document (working replacement):
// makes and parses NOM nodes (int handles over org.w3c.dom, see internal.XmlUtil).
package com.valmeren.xml.nom;

import com.valmeren.xml.nom.internal.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Document
{
    public Document()
    {
    }

    /** A new element without parent. */
    public int createElement(String name)
    {
        return createElement(name, 0);
    }

    /** A new element, appended to parent unless parent is 0. */
    public int createElement(String name, int parent)
    {
        org.w3c.dom.Node p = XmlUtil.toDom(parent);
        Element e;
        if (p == null)
        {
            org.w3c.dom.Document dom = XmlUtil.newDom(this);
            e = XmlUtil.createElement(dom, name, null);
            dom.appendChild(e);
        }
        else
        {
            e = XmlUtil.createElement(p.getOwnerDocument(), name, p);
            p.appendChild(e);
        }
        return XmlUtil.fromDom(e);
    }

    /**
     * A new element named prefix:localName in the namespace uri (no namespace for null or ""),
     * declared with an xmlns attribute on it; declPrefix, when given, is the prefix declared
     * instead of the element's own.
     */
    public int createElementNS(String localName, String prefix, String declPrefix, String uri, int parent)
    {
        String qname = prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
        int e = createElement(qname, parent);
        if (uri != null && !uri.isEmpty())
        {
            String p = declPrefix != null && !declPrefix.isEmpty() ? declPrefix : prefix;
            Node.setAttribute(e, p == null || p.isEmpty() ? "xmlns" : "xmlns:" + p, uri);
        }
        return e;
    }

    /** A new element holding text, appended to parent unless parent is 0. */
    public int createTextElement(String name, String text, int parent)
    {
        int e = createElement(name, parent);
        createText(text, e);
        return e;
    }

    public int createTextElement(String name, String text)
    {
        return createTextElement(name, text, 0);
    }

    /** A text node appended to parent; nothing (0) for null text. */
    public int createText(String text, int parent)
    {
        if (text == null)
        {
            return 0;
        }
        org.w3c.dom.Node p = XmlUtil.toDom(parent);
        if (p == null)
        {
            return XmlUtil.fromDom(XmlUtil.newDom(this).createTextNode(text));
        }
        return XmlUtil.fromDom(p.appendChild(p.getOwnerDocument().createTextNode(text)));
    }

    /** Parses XML text; answers the root element. */
    public int parseString(String xml) throws XMLException, UnsupportedEncodingException
    {
        if (xml == null)
        {
            throw new XMLException("No XML text to parse");
        }
        return XmlUtil.parse(xml, this);
    }

    /** Parses XML text given as bytes in the named encoding. */
    public int parseString(String xml, String encoding) throws XMLException, UnsupportedEncodingException
    {
        if (xml == null)
        {
            throw new XMLException("No XML text to parse");
        }
        InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes(encoding)));
        source.setEncoding(encoding);
        return XmlUtil.parse(source, this);
    }

    /** Parses XML bytes. */
    public int load(byte[] xml) throws XMLException
    {
        return XmlUtil.parse(new ByteArrayInputStream(xml), this);
    }

    /** Parses an XML file. */
    public int load(String fileName) throws XMLException
    {
        try (InputStream in = new FileInputStream(fileName))
        {
            return XmlUtil.parse(in, this);
        }
        catch (IOException e)
        {
            throw new XMLException("Cannot read " + fileName + ": " + e.getMessage(), e);
        }
    }
}
