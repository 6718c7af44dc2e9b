// Replaces the vendor platform's com.valmeren.xml.nom.internal.XmlUtil (working replacement).
// Holds what the NOM stand-in shares: the global int handle table over org.w3c.dom nodes
// (0 = no node), parsing (whitespace-only text dropped), the plain serialiser and the
// namespace resolution of element names from the xmlns attributes in scope.
// A parentless element is always the document element of a DOM Document of its own, so
// absolute XPaths ("/node()/tuple", "//dataset") see it as its own tree under a root.
package com.valmeren.xml.nom.internal;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.XMLException;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XmlUtil
{
    private static final String NOM_KEY = "com.valmeren.xml.nom.Document";
    /** Namespace given to a prefix that no xmlns attribute in scope declares (yet). */
    public static final String UNBOUND = "urn:nom:unbound:";

    private static org.w3c.dom.Node[] nodes = new org.w3c.dom.Node[4096];
    /**
     * Freed handles wait in a first-in first-out ring and are given out again only when many
     * wait, so a handle used after its node was deleted rarely names another node.
     */
    private static int[] freeRing = new int[1 << 16];
    private static int freeHead = 0;
    private static int freeCount = 0;
    private static final int REUSE_AFTER = 1 << 14;
    private static int next = 1;
    private static final IdentityHashMap<org.w3c.dom.Node, Integer> ids = new IdentityHashMap<>();

    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();
    static
    {
        FACTORY.setNamespaceAware(true);
        FACTORY.setCoalescing(true);
        FACTORY.setIgnoringComments(true);
        FACTORY.setExpandEntityReferences(true);
        try
        {
            FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception ignored)
        {
        }
    }
    private static final ThreadLocal<DocumentBuilder> BUILDER = ThreadLocal.withInitial(() -> {
        try
        {
            return FACTORY.newDocumentBuilder();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    });

    /** Parse errors become the XMLException, nothing is printed. */
    private static final ErrorHandler QUIET = new ErrorHandler()
    {
        public void warning(SAXParseException e)
        {
        }

        public void error(SAXParseException e) throws SAXException
        {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException
        {
            throw e;
        }
    };

    private XmlUtil()
    {
    }

    // ---- handle table ----

    /** The DOM node of a handle, null for 0 or a freed handle. */
    public static synchronized org.w3c.dom.Node toDom(int handle)
    {
        if (handle <= 0 || handle >= next)
        {
            return null;
        }
        return nodes[handle];
    }

    /** The handle of a DOM node, given one on first use; 0 for null. */
    public static synchronized int fromDom(org.w3c.dom.Node node)
    {
        if (node == null)
        {
            return 0;
        }
        Integer id = ids.get(node);
        if (id != null)
        {
            return id;
        }
        int h;
        if (freeCount > REUSE_AFTER)
        {
            h = freeRing[freeHead];
            freeHead = (freeHead + 1) % freeRing.length;
            freeCount--;
        }
        else
        {
            if (next == nodes.length)
            {
                org.w3c.dom.Node[] bigger = new org.w3c.dom.Node[nodes.length * 2];
                System.arraycopy(nodes, 0, bigger, 0, nodes.length);
                nodes = bigger;
            }
            h = next++;
        }
        nodes[h] = node;
        ids.put(node, h);
        return h;
    }

    /** Frees the handles of a node and its whole subtree (attributes included). */
    public static synchronized void release(org.w3c.dom.Node node)
    {
        if (node == null)
        {
            return;
        }
        Integer id = ids.remove(node);
        if (id != null)
        {
            nodes[id] = null;
            if (freeCount == freeRing.length)
            {
                int[] bigger = new int[freeRing.length * 2];
                for (int i = 0; i < freeCount; i++)
                {
                    bigger[i] = freeRing[(freeHead + i) % freeRing.length];
                }
                freeRing = bigger;
                freeHead = 0;
            }
            freeRing[(freeHead + freeCount++) % freeRing.length] = id;
        }
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null)
        {
            for (int i = 0; i < attrs.getLength(); i++)
            {
                release(attrs.item(i));
            }
        }
        for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            release(c);
        }
    }

    // ---- documents ----

    /** The NOM Document a DOM document belongs to (one is made for a foreign DOM document). */
    public static Document nomDocument(org.w3c.dom.Document dom)
    {
        if (dom == null)
        {
            return null;
        }
        Object d = dom.getUserData(NOM_KEY);
        if (d == null)
        {
            d = new Document();
            dom.setUserData(NOM_KEY, d, null);
        }
        return (Document) d;
    }

    /** A new empty DOM document that belongs to the given NOM Document. */
    public static org.w3c.dom.Document newDom(Document owner)
    {
        org.w3c.dom.Document dom = BUILDER.get().newDocument();
        dom.setUserData(NOM_KEY, owner, null);
        return dom;
    }

    /**
     * Takes a node out of where it is. An element is then made the document element of a fresh
     * DOM document of the same NOM Document, so it stays a tree of its own.
     */
    public static void detach(org.w3c.dom.Node node)
    {
        org.w3c.dom.Node parent = node.getParentNode();
        org.w3c.dom.Document owner = node.getOwnerDocument();
        if (parent instanceof org.w3c.dom.Document && node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            parent.removeChild(node);
            home(node, nomDocument(owner));
            return;
        }
        if (parent != null)
        {
            parent.removeChild(node);
        }
        if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            home(node, nomDocument(owner));
        }
    }

    /** Puts a parentless element into a fresh DOM document of the given NOM Document. */
    public static void home(org.w3c.dom.Node node, Document owner)
    {
        org.w3c.dom.Document dom = newDom(owner);
        dom.adoptNode(node);
        dom.appendChild(node);
    }

    /** Makes node a child of parent (before ref when ref is not null), moving it between documents. */
    public static void place(org.w3c.dom.Node node, org.w3c.dom.Node parent, org.w3c.dom.Node ref)
    {
        org.w3c.dom.Node old = node.getParentNode();
        if (old != null)
        {
            old.removeChild(node);
        }
        org.w3c.dom.Document target = parent.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE
            ? (org.w3c.dom.Document) parent : parent.getOwnerDocument();
        if (node.getOwnerDocument() != target)
        {
            target.adoptNode(node);
        }
        parent.insertBefore(node, ref);
        resolveTree(node, false);
    }

    // ---- parsing ----

    public static int parse(InputSource source, Document owner) throws XMLException
    {
        org.w3c.dom.Document dom;
        try
        {
            DocumentBuilder builder = BUILDER.get();
            builder.setErrorHandler(QUIET);
            dom = builder.parse(source);
        }
        catch (Exception e)
        {
            throw new XMLException(e.getMessage(), e);
        }
        finally
        {
            BUILDER.get().reset();
        }
        dom.setUserData(NOM_KEY, owner, null);
        org.w3c.dom.Node n = dom.getFirstChild();
        while (n != null)
        {
            org.w3c.dom.Node following = n.getNextSibling();
            if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
            {
                dom.removeChild(n);
            }
            n = following;
        }
        Element root = dom.getDocumentElement();
        dropWhitespace(root);
        return fromDom(root);
    }

    public static int parse(String xml, Document owner) throws XMLException
    {
        return parse(new InputSource(new StringReader(xml)), owner);
    }

    public static int parse(InputStream in, Document owner) throws XMLException
    {
        return parse(new InputSource(in), owner);
    }

    /** Removes whitespace-only text nodes (and processing instructions) below node. */
    public static void dropWhitespace(org.w3c.dom.Node node)
    {
        org.w3c.dom.Node c = node.getFirstChild();
        while (c != null)
        {
            org.w3c.dom.Node following = c.getNextSibling();
            short t = c.getNodeType();
            if ((t == org.w3c.dom.Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
                || t == org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE || t == org.w3c.dom.Node.COMMENT_NODE)
            {
                node.removeChild(c);
            }
            else if (t == org.w3c.dom.Node.ELEMENT_NODE)
            {
                dropWhitespace(c);
            }
            c = following;
        }
    }

    // ---- names and namespaces ----

    /** The namespace a prefix (null = default) has at element e, from the xmlns attributes only. */
    public static String lookupNamespace(org.w3c.dom.Node e, String prefix)
    {
        String attr = prefix == null ? "xmlns" : "xmlns:" + prefix;
        for (org.w3c.dom.Node n = e; n != null && n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE; n = n.getParentNode())
        {
            Attr a = ((Element) n).getAttributeNode(attr);
            if (a != null)
            {
                String v = a.getValue();
                return v.isEmpty() ? null : v;
            }
        }
        if ("xml".equals(prefix))
        {
            return XMLConstants.XML_NS_URI;
        }
        return prefix == null ? null : UNBOUND + prefix;
    }

    public static String prefixOf(String qname)
    {
        int i = qname.indexOf(':');
        return i > 0 ? qname.substring(0, i) : null;
    }

    /** Creates an element whose namespace is the one its prefix has under parent (may be null). */
    public static Element createElement(org.w3c.dom.Document dom, String qname, org.w3c.dom.Node parent)
    {
        String ns = parent == null || parent.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE
            ? (prefixOf(qname) == null ? null : UNBOUND + prefixOf(qname))
            : lookupNamespace(parent, prefixOf(qname));
        return dom.createElementNS(ns, qname);
    }

    /**
     * Gives node and its subtree the namespaces their prefixes have where the node now is. When
     * strict is false, an element whose prefix has no declaration in the new context keeps the
     * namespace it had (a copy or a moved node keeps what it was given where it was made).
     */
    public static org.w3c.dom.Node resolveTree(org.w3c.dom.Node node, boolean strict)
    {
        if (node == null || node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
        {
            return node;
        }
        Map<String, String> scope = new HashMap<>();
        List<org.w3c.dom.Node> chain = new ArrayList<>();
        for (org.w3c.dom.Node p = node.getParentNode(); p != null && p.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE; p = p.getParentNode())
        {
            chain.add(p);
        }
        for (int i = chain.size() - 1; i >= 0; i--)
        {
            declare(chain.get(i), scope);
        }
        return resolve(node, scope, strict);
    }

    private static boolean declare(org.w3c.dom.Node e, Map<String, String> scope)
    {
        NamedNodeMap attrs = e.getAttributes();
        boolean any = false;
        for (int i = 0; i < attrs.getLength(); i++)
        {
            String n = attrs.item(i).getNodeName();
            if (n.equals("xmlns"))
            {
                scope.put("", attrs.item(i).getNodeValue());
                any = true;
            }
            else if (n.startsWith("xmlns:"))
            {
                scope.put(n.substring(6), attrs.item(i).getNodeValue());
                any = true;
            }
        }
        return any;
    }

    private static org.w3c.dom.Node resolve(org.w3c.dom.Node node, Map<String, String> scope, boolean strict)
    {
        if (hasDeclarations(node))
        {
            scope = new HashMap<>(scope);
            declare(node, scope);
        }
        String qname = node.getNodeName();
        String prefix = prefixOf(qname);
        String v = scope.get(prefix == null ? "" : prefix);
        String ns = node.getNamespaceURI();
        if (v != null)
        {
            ns = v.isEmpty() ? null : v;
        }
        else if (strict)
        {
            ns = prefix == null ? null : "xml".equals(prefix) ? XMLConstants.XML_NS_URI : UNBOUND + prefix;
        }
        if (!same(ns, node.getNamespaceURI()))
        {
            node = rename(node, ns, qname);
        }
        for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            {
                c = resolve(c, scope, strict);
            }
        }
        return node;
    }

    private static boolean hasDeclarations(org.w3c.dom.Node e)
    {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            if (attrs.item(i).getNodeName().startsWith("xmlns"))
            {
                return true;
            }
        }
        return false;
    }

    /** Renames an element in place; the handle follows when DOM has to replace the node. */
    public static synchronized org.w3c.dom.Node rename(org.w3c.dom.Node node, String ns, String qname)
    {
        org.w3c.dom.Node renamed = node.getOwnerDocument().renameNode(node, ns, qname);
        if (renamed != node)
        {
            Integer id = ids.remove(node);
            if (id != null)
            {
                nodes[id] = renamed;
                ids.put(renamed, id);
            }
        }
        return renamed;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Gives the node and its subtree the namespaces their prefixes have in the current context
     * (the node's own xmlns attributes and those of its parents), e.g. after an xmlns attribute
     * was set or the node was moved under another parent.
     */
    public static void updateToParentNSContext(int node)
    {
        resolveTree(toDom(node), true);
    }

    // ---- text ----

    /** The text of a node: for an element the text of its own text children. */
    public static String data(org.w3c.dom.Node node)
    {
        if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE && node.getNodeType() != org.w3c.dom.Node.DOCUMENT_NODE)
        {
            return node.getNodeValue();
        }
        StringBuilder sb = null;
        String single = null;
        for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            short t = c.getNodeType();
            if (t == org.w3c.dom.Node.TEXT_NODE || t == org.w3c.dom.Node.CDATA_SECTION_NODE)
            {
                if (single == null)
                {
                    single = c.getNodeValue();
                }
                else
                {
                    if (sb == null)
                    {
                        sb = new StringBuilder(single);
                    }
                    sb.append(c.getNodeValue());
                }
            }
        }
        return sb != null ? sb.toString() : single;
    }

    // ---- serialising ----

    /** Writes node as XML text: names and attributes as they are, no namespace fix-up. */
    public static String write(org.w3c.dom.Node node, boolean pretty)
    {
        StringBuilder sb = new StringBuilder();
        write(node, pretty, 0, sb);
        return sb.toString();
    }

    private static void write(org.w3c.dom.Node node, boolean pretty, int depth, StringBuilder sb)
    {
        switch (node.getNodeType())
        {
            case org.w3c.dom.Node.ELEMENT_NODE:
                break;
            case org.w3c.dom.Node.TEXT_NODE:
                escape(node.getNodeValue(), false, sb);
                return;
            case org.w3c.dom.Node.CDATA_SECTION_NODE:
                sb.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
                return;
            case org.w3c.dom.Node.COMMENT_NODE:
                sb.append("<!--").append(node.getNodeValue()).append("-->");
                return;
            case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
                sb.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
                return;
            case org.w3c.dom.Node.ATTRIBUTE_NODE:
                escape(node.getNodeValue(), false, sb);
                return;
            case org.w3c.dom.Node.DOCUMENT_NODE:
            case org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE:
                for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    write(c, pretty, depth, sb);
                }
                return;
            default:
                return;
        }
        sb.append('<').append(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            org.w3c.dom.Node a = attrs.item(i);
            sb.append(' ').append(a.getNodeName()).append("=\"");
            escape(a.getNodeValue(), true, sb);
            sb.append('"');
        }
        org.w3c.dom.Node first = node.getFirstChild();
        if (first == null)
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        boolean indent = pretty;
        if (pretty)
        {
            for (org.w3c.dom.Node c = first; c != null; c = c.getNextSibling())
            {
                if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                {
                    indent = false;
                    break;
                }
            }
        }
        for (org.w3c.dom.Node c = first; c != null; c = c.getNextSibling())
        {
            if (indent)
            {
                newline(depth + 1, sb);
            }
            write(c, pretty, depth + 1, sb);
        }
        if (indent)
        {
            newline(depth, sb);
        }
        sb.append("</").append(node.getNodeName()).append('>');
    }

    private static void newline(int depth, StringBuilder sb)
    {
        sb.append('\n');
        for (int i = 0; i < depth; i++)
        {
            sb.append("  ");
        }
    }

    private static void escape(String s, boolean attribute, StringBuilder sb)
    {
        if (s == null)
        {
            return;
        }
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    sb.append(attribute ? "&#10;" : "\n");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\t':
                    sb.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    sb.append(ch);
            }
        }
    }

    /** The element children of a node, in order. */
    public static List<org.w3c.dom.Node> elements(org.w3c.dom.Node node)
    {
        List<org.w3c.dom.Node> list = new ArrayList<>();
        for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            {
                list.add(c);
            }
        }
        return list;
    }
}
