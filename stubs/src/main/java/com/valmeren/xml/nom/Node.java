// Replaces the vendor platform's com.valmeren.xml.nom.Node (working replacement):
// static operations on NOM nodes, i.e. int handles over org.w3c.dom nodes (see
// internal.XmlUtil). 0 means no node: operations on it do nothing and answer 0 or the default.
package com.valmeren.xml.nom;

import com.valmeren.xml.nom.internal.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public final class Node
{
    /** Node types answered by getType. */
    public static final int ELEMENT = 8;
    public static final int DATA = 16;
    public static final int CDATA = 32;
    public static final int COMMENT = 64;
    public static final int PI = 128;
    public static final int ATTRIBUTE = 256;

    private Node()
    {
    }

    private static org.w3c.dom.Node dom(int node)
    {
        return XmlUtil.toDom(node);
    }

    private static int id(org.w3c.dom.Node node)
    {
        return XmlUtil.fromDom(node);
    }

    private static boolean isElement(org.w3c.dom.Node n)
    {
        return n != null && n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE;
    }

    /** The parent, or null for a parentless node (the DOM document above it does not count). */
    private static org.w3c.dom.Node parentOf(org.w3c.dom.Node n)
    {
        org.w3c.dom.Node p = n.getParentNode();
        return p == null || p.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE ? null : p;
    }

    // ---- navigation ----

    public static int getParent(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? 0 : id(parentOf(n));
    }

    public static int getRoot(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return 0;
        }
        for (org.w3c.dom.Node p = parentOf(n); p != null; p = parentOf(p))
        {
            n = p;
        }
        return id(n);
    }

    public static int getFirstChild(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? 0 : id(n.getFirstChild());
    }

    public static int getLastChild(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? 0 : id(n.getLastChild());
    }

    public static int getNextSibling(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null || parentOf(n) == null ? 0 : id(n.getNextSibling());
    }

    public static int getFirstChildElement(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return 0;
        }
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (isElement(c))
            {
                return id(c);
            }
        }
        return 0;
    }

    /** The first child element (same as getFirstChildElement). */
    public static int getFirstElement(int node)
    {
        return getFirstChildElement(node);
    }

    public static int getLastChildElement(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return 0;
        }
        for (org.w3c.dom.Node c = n.getLastChild(); c != null; c = c.getPreviousSibling())
        {
            if (isElement(c))
            {
                return id(c);
            }
        }
        return 0;
    }

    /** The next sibling element. */
    public static int getNextElement(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null || parentOf(n) == null)
        {
            return 0;
        }
        for (org.w3c.dom.Node c = n.getNextSibling(); c != null; c = c.getNextSibling())
        {
            if (isElement(c))
            {
                return id(c);
            }
        }
        return 0;
    }

    /** The previous sibling element. */
    public static int getPreviousElement(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null || parentOf(n) == null)
        {
            return 0;
        }
        for (org.w3c.dom.Node c = n.getPreviousSibling(); c != null; c = c.getPreviousSibling())
        {
            if (isElement(c))
            {
                return id(c);
            }
        }
        return 0;
    }

    /** The first child element with that (qualified) name. */
    public static int getElement(int node, String name)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null || name == null)
        {
            return 0;
        }
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (isElement(c) && name.equals(c.getNodeName()))
            {
                return id(c);
            }
        }
        return 0;
    }

    /** The first child element with that local name in namespace uri ("*" or null: any). */
    public static int getElementNS(int node, String localName, String uri)
    {
        org.w3c.dom.Node c = elementNS(dom(node), localName, uri);
        return c == null ? 0 : id(c);
    }

    private static org.w3c.dom.Node elementNS(org.w3c.dom.Node n, String localName, String uri)
    {
        if (n == null || localName == null)
        {
            return null;
        }
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (isElement(c) && localName.equals(localNameOf(c)) && sameNamespace(uri, c.getNamespaceURI()))
            {
                return c;
            }
        }
        return null;
    }

    private static boolean sameNamespace(String wanted, String actual)
    {
        if (wanted == null || "*".equals(wanted))
        {
            return true;
        }
        return wanted.isEmpty() ? actual == null : wanted.equals(actual);
    }

    public static int getNumChildren(int node)
    {
        org.w3c.dom.Node n = dom(node);
        int count = 0;
        // counted by walking (a DOM NodeList keeps a cache, which readers on other threads share)
        for (org.w3c.dom.Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            count++;
        }
        return count;
    }

    // ---- names ----

    /** The qualified name (prefix:local) of an element; "#text" etc. for other nodes. */
    public static String getName(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? null : n.getNodeName();
    }

    public static String getLocalName(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? null : localNameOf(n);
    }

    private static String localNameOf(org.w3c.dom.Node n)
    {
        String local = n.getLocalName();
        if (local != null)
        {
            return local;
        }
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    public static String getPrefix(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? null : XmlUtil.prefixOf(n.getNodeName());
    }

    /** The namespace URI of the node, null when it has none. */
    public static String getNamespaceURI(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return null;
        }
        String uri = n.getNamespaceURI();
        return uri == null || uri.startsWith(XmlUtil.UNBOUND) ? null : uri;
    }

    /** Renames an element; its namespace follows the prefix of the new name. */
    public static void setName(int node, String name)
    {
        org.w3c.dom.Node n = dom(node);
        if (!isElement(n) || name == null)
        {
            return;
        }
        n = XmlUtil.rename(n, n.getNamespaceURI(), name);
        XmlUtil.resolveTree(n, false);
    }

    /** ELEMENT (8), DATA, CDATA, COMMENT, PI or ATTRIBUTE; 0 for no node. */
    public static int getType(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return 0;
        }
        switch (n.getNodeType())
        {
            case org.w3c.dom.Node.ELEMENT_NODE:
                return ELEMENT;
            case org.w3c.dom.Node.TEXT_NODE:
                return DATA;
            case org.w3c.dom.Node.CDATA_SECTION_NODE:
                return CDATA;
            case org.w3c.dom.Node.COMMENT_NODE:
                return COMMENT;
            case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
                return PI;
            case org.w3c.dom.Node.ATTRIBUTE_NODE:
                return ATTRIBUTE;
            default:
                return 0;
        }
    }

    public static Document getDocument(int node)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? null : XmlUtil.nomDocument(n.getOwnerDocument());
    }

    // ---- data ----

    /** The text of the node (for an element: of its text children); null for no node or none. */
    public static String getData(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return null;
        }
        String s = XmlUtil.data(n);
        return s == null ? "" : s;
    }

    /** The text of the node, or the default for no node or a node without text. */
    public static String getDataWithDefault(int node, String defaultValue)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return defaultValue;
        }
        String s = XmlUtil.data(n);
        return s == null ? defaultValue : s;
    }

    /** The text of the first child element of that name, or the default when there is none. */
    public static String getDataElement(int node, String name, String defaultValue)
    {
        int e = getElement(node, name);
        if (e == 0)
        {
            return defaultValue;
        }
        String s = XmlUtil.data(dom(e));
        return s == null ? "" : s;
    }

    /** As getDataElement, by local name and namespace ("*" any). */
    public static String getDataElementNS(int node, String localName, String uri, String defaultValue)
    {
        org.w3c.dom.Node e = elementNS(dom(node), localName, uri);
        if (e == null)
        {
            return defaultValue;
        }
        String s = XmlUtil.data(e);
        return s == null ? "" : s;
    }

    /** Sets the text of the child element of that name, creating it when missing; answers it. */
    public static int setDataElement(int node, String name, String value)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return 0;
        }
        int e = getElement(node, name);
        if (e == 0)
        {
            e = createElement(name, node);
        }
        setData(dom(e), value);
        return e;
    }

    /** Replaces the text children of an element (the value of other nodes). */
    public static void setData(int node, String value)
    {
        org.w3c.dom.Node n = dom(node);
        if (n != null)
        {
            setData(n, value);
        }
    }

    private static void setData(org.w3c.dom.Node n, String value)
    {
        if (!isElement(n))
        {
            n.setNodeValue(value);
            return;
        }
        org.w3c.dom.Node c = n.getFirstChild();
        while (c != null)
        {
            org.w3c.dom.Node following = c.getNextSibling();
            if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
            {
                n.removeChild(c);
                XmlUtil.release(c);
            }
            c = following;
        }
        if (value != null)
        {
            n.insertBefore(n.getOwnerDocument().createTextNode(value), n.getFirstChild());
        }
    }

    // ---- attributes ----

    /** The attribute's value, null when absent. */
    public static String getAttribute(int node, String name)
    {
        return getAttribute(node, name, null);
    }

    public static String getAttribute(int node, String name, String defaultValue)
    {
        org.w3c.dom.Node n = dom(node);
        if (!isElement(n) || name == null)
        {
            return defaultValue;
        }
        Attr a = ((Element) n).getAttributeNode(name);
        return a == null ? defaultValue : a.getValue();
    }

    /** Sets an attribute; an xmlns one gives the element and its subtree the new namespace. */
    public static void setAttribute(int node, String name, String value)
    {
        org.w3c.dom.Node n = dom(node);
        if (!isElement(n) || name == null)
        {
            return;
        }
        Element e = (Element) n;
        Attr a = e.getAttributeNode(name);
        if (a != null)
        {
            a.setValue(value == null ? "" : value);
        }
        else if (name.equals("xmlns") || name.startsWith("xmlns:"))
        {
            e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, value == null ? "" : value);
        }
        else
        {
            String prefix = XmlUtil.prefixOf(name);
            e.setAttributeNS(prefix == null ? null : XmlUtil.lookupNamespace(e, prefix), name,
                value == null ? "" : value);
        }
        if (name.startsWith("xmlns"))
        {
            XmlUtil.resolveTree(e, false);
        }
    }

    // ---- creating ----

    /** A new element appended to parent (0 for parent 0). */
    public static int createElement(String name, int parent)
    {
        org.w3c.dom.Node p = dom(parent);
        if (p == null)
        {
            return 0;
        }
        Element e = XmlUtil.createElement(p.getOwnerDocument(), name, p);
        p.appendChild(e);
        return id(e);
    }

    /** A new element holding text, appended to parent (0 for parent 0). */
    public static int createTextElement(String name, String text, int parent)
    {
        int e = createElement(name, parent);
        if (e != 0 && text != null)
        {
            org.w3c.dom.Node n = dom(e);
            n.appendChild(n.getOwnerDocument().createTextNode(text));
        }
        return e;
    }

    // ---- copying ----

    /** A deep copy without parent, in the same document. */
    public static int duplicate(int node)
    {
        return clone(node, true);
    }

    /** A copy without parent (deep: with the subtree, else with the attributes only). */
    public static int clone(int node, boolean deep)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return 0;
        }
        org.w3c.dom.Node copy = n.cloneNode(deep);
        if (isElement(copy))
        {
            XmlUtil.home(copy, XmlUtil.nomDocument(n.getOwnerDocument()));
        }
        return id(copy);
    }

    /** The siblings first..last (last 0: first and all that follow it; a parentless node alone). */
    private static List<org.w3c.dom.Node> range(int first, int last)
    {
        List<org.w3c.dom.Node> list = new ArrayList<>();
        org.w3c.dom.Node f = dom(first);
        if (f == null)
        {
            return list;
        }
        if (parentOf(f) == null)
        {
            list.add(f);
            return list;
        }
        org.w3c.dom.Node l = dom(last);
        for (org.w3c.dom.Node c = f; c != null; c = c.getNextSibling())
        {
            list.add(c);
            if (c == l)
            {
                break;
            }
        }
        return list;
    }

    /** Deep copies of first..last appended to parent; answers the first copy. */
    public static int duplicateAndAppendToChildren(int first, int last, int parent)
    {
        return copyInto(first, last, parent, false);
    }

    /** Deep copies of first..last put right after ref; answers the first copy. */
    public static int duplicateAndAdd(int first, int last, int ref)
    {
        return copyInto(first, last, ref, true);
    }

    private static int copyInto(int first, int last, int target, boolean after)
    {
        org.w3c.dom.Node t = dom(target);
        if (t == null)
        {
            return 0;
        }
        org.w3c.dom.Node parent = after ? parentOf(t) : t;
        if (parent == null)
        {
            return 0;
        }
        org.w3c.dom.Node ref = after ? t.getNextSibling() : null;
        org.w3c.dom.Node firstCopy = null;
        for (org.w3c.dom.Node n : range(first, last))
        {
            org.w3c.dom.Node copy = n.cloneNode(true);
            XmlUtil.place(copy, parent, ref);
            if (firstCopy == null)
            {
                firstCopy = copy;
            }
        }
        return id(firstCopy);
    }

    // ---- moving ----

    /** Moves node to the end of parent's children (also from another document); answers node. */
    public static int appendToChildren(int node, int parent)
    {
        return appendToChildren(node, node, parent);
    }

    /** Moves the siblings first..last (last 0: to the end) under parent; answers first. */
    public static int appendToChildren(int first, int last, int parent)
    {
        return move(first, last, dom(parent), null, first);
    }

    /** Moves node right before ref. */
    public static int insert(int node, int ref)
    {
        return insert(node, node, ref);
    }

    /** Moves the siblings first..last right before ref. */
    public static int insert(int first, int last, int ref)
    {
        org.w3c.dom.Node r = dom(ref);
        if (r == null || parentOf(r) == null)
        {
            return 0;
        }
        return move(first, last, parentOf(r), r, first);
    }

    /** Moves node right after ref. */
    public static int add(int node, int ref)
    {
        return add(node, node, ref);
    }

    /** Moves the siblings first..last right after ref. */
    public static int add(int first, int last, int ref)
    {
        org.w3c.dom.Node r = dom(ref);
        if (r == null || parentOf(r) == null)
        {
            return 0;
        }
        List<org.w3c.dom.Node> nodes = range(first, last);
        org.w3c.dom.Node before = r.getNextSibling();
        while (before != null && nodes.contains(before))
        {
            before = before.getNextSibling();
        }
        return move(first, last, parentOf(r), before, first);
    }

    private static int move(int first, int last, org.w3c.dom.Node parent, org.w3c.dom.Node ref, int answer)
    {
        if (parent == null)
        {
            return 0;
        }
        List<org.w3c.dom.Node> nodes = range(first, last);
        if (nodes.isEmpty())
        {
            return 0;
        }
        for (org.w3c.dom.Node n : nodes)
        {
            if (n == ref)
            {
                ref = ref.getNextSibling();
                continue;
            }
            XmlUtil.place(n, parent, ref);
        }
        return answer;
    }

    /** Takes the node out of its parent; it lives on as a tree of its own. */
    public static void unlink(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n != null && parentOf(n) != null)
        {
            XmlUtil.detach(n);
        }
    }

    // ---- deleting ----

    /** Removes the node and its subtree and frees their handles. */
    public static void delete(int node)
    {
        org.w3c.dom.Node n = dom(node);
        if (n == null)
        {
            return;
        }
        if (n.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE && ((Attr) n).getOwnerElement() != null)
        {
            ((Attr) n).getOwnerElement().removeAttributeNode((Attr) n);
        }
        else if (n.getParentNode() != null)
        {
            n.getParentNode().removeChild(n);
        }
        XmlUtil.release(n);
    }

    /** Deletes the siblings first..last (last 0: first and all that follow it). */
    public static void delete(int first, int last)
    {
        for (org.w3c.dom.Node n : range(first, last))
        {
            if (n.getParentNode() != null)
            {
                n.getParentNode().removeChild(n);
            }
            XmlUtil.release(n);
        }
    }

    // ---- text ----

    /** The node as XML text (pretty: indented), null for no node. */
    public static String writeToString(int node, boolean pretty)
    {
        org.w3c.dom.Node n = dom(node);
        return n == null ? null : XmlUtil.write(n, pretty);
    }
}
