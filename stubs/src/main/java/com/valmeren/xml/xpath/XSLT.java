// Replaces the vendor platform's com.valmeren.xml.xpath.XSLT (working replacement): a compiled
// stylesheet run over NOM nodes through javax.xml.transform on the same DOM nodes.
package com.valmeren.xml.xpath;

import com.valmeren.xml.nom.internal.XmlUtil;

import java.io.File;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

public class XSLT
{
    private static final TransformerFactory FACTORY = TransformerFactory.newInstance();

    private final Templates templates;

    private XSLT(Templates templates)
    {
        this.templates = templates;
    }

    /** Compiles the stylesheet file; an unreadable or wrong one gives an IllegalArgumentException. */
    public static XSLT parseFromFile(String fileName)
    {
        try
        {
            synchronized (FACTORY)
            {
                return new XSLT(FACTORY.newTemplates(new StreamSource(new File(fileName))));
            }
        }
        catch (TransformerException e)
        {
            throw new IllegalArgumentException("Stylesheet " + fileName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Transforms the tree at node (a parentless node is the root "/" of the stylesheet); answers
     * the root element of the result as a parentless node of node's document, 0 when the result
     * has none. Parameters (may be null) are handed to the stylesheet.
     */
    public int xslTransform(int node, Map<String, ?> parameters) throws TransformerException
    {
        org.w3c.dom.Node input = XmlUtil.toDom(node);
        if (input == null)
        {
            return 0;
        }
        org.w3c.dom.Node source = input.getParentNode() != null
            && input.getParentNode().getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE ? input.getParentNode() : input;
        Transformer t = templates.newTransformer();
        if (parameters != null)
        {
            for (Map.Entry<String, ?> e : parameters.entrySet())
            {
                t.setParameter(e.getKey(), e.getValue());
            }
        }
        com.valmeren.xml.nom.Document owner = XmlUtil.nomDocument(input.getOwnerDocument());
        org.w3c.dom.Document out = XmlUtil.newDom(owner);
        t.transform(new DOMSource(source), new DOMResult(out));
        Element root = out.getDocumentElement();
        if (root == null)
        {
            return 0;
        }
        org.w3c.dom.Node c = out.getFirstChild();
        while (c != null)
        {
            org.w3c.dom.Node following = c.getNextSibling();
            if (c != root)
            {
                out.removeChild(c);
            }
            c = following;
        }
        XmlUtil.dropWhitespace(root);
        return XmlUtil.fromDom(root);
    }
}
