// Replaces the vendor platform's com.valmeren.xml.xpath.XPath (working replacement): XPath 1.0
// over NOM nodes, handed on to javax.xml.xpath over the same DOM nodes. An unprefixed element
// name step matches that local name in any namespace (it is rewritten to
// *[local-name()='name'] before compiling); prefixes resolve through the XPathMetaInfo bindings.
package com.valmeren.xml.xpath;

import com.valmeren.xml.nom.internal.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

public class XPath
{
    private static final XPathMetaInfo NO_BINDINGS = new XPathMetaInfo();
    private static final ThreadLocal<XPathFactory> FACTORY = ThreadLocal.withInitial(XPathFactory::newInstance);
    private static final int CACHE_SIZE = 2000;

    private static final class Compiled
    {
        final XPathExpression expression;
        final XPathMetaInfo meta;
        final int version;

        Compiled(XPathExpression expression, XPathMetaInfo meta, int version)
        {
            this.expression = expression;
            this.meta = meta;
            this.version = version;
        }
    }

    /** Compiled expressions per thread (javax.xml.xpath objects are not thread-safe). */
    private static final ThreadLocal<Map<String, Compiled>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private final String expression;

    private XPath(String expression)
    {
        this.expression = expression;
    }

    public static XPath getXPathInstance(String expression)
    {
        return new XPath(expression);
    }

    // ---- static shortcuts ----

    /** The first node the XPath selects from node, 0 when none (or node is 0). */
    public static int getFirstMatch(String expression, XPathMetaInfo meta, int node)
    {
        List<org.w3c.dom.Node> found = select(expression, meta, node);
        return found.isEmpty() ? 0 : XmlUtil.fromDom(found.get(0));
    }

    /** All nodes the XPath selects from node; an empty array when none. */
    public static int[] getMatchingNodes(String expression, XPathMetaInfo meta, int node)
    {
        return new NodeSet(select(expression, meta, node)).getNodes();
    }

    // ---- instance ----

    public NodeSet selectNodeSet(int node, XPathMetaInfo meta)
    {
        return new NodeSet(select(expression, meta, node));
    }

    public int firstMatch(int node, XPathMetaInfo meta)
    {
        return getFirstMatch(expression, meta, node);
    }

    /** The string value of the expression at node ("" for node 0). */
    public String evaluateStringResult(int node)
    {
        return evaluateStringResult(node, NO_BINDINGS);
    }

    public String evaluateStringResult(int node, XPathMetaInfo meta)
    {
        Object r = evaluate(expression, meta, node, XPathConstants.STRING);
        return r == null ? "" : (String) r;
    }

    // ---- evaluation ----

    private static List<org.w3c.dom.Node> select(String expression, XPathMetaInfo meta, int node)
    {
        List<org.w3c.dom.Node> list = new ArrayList<>();
        Object r = evaluate(expression, meta, node, XPathConstants.NODESET);
        if (r != null)
        {
            NodeList nl = (NodeList) r;
            for (int i = 0; i < nl.getLength(); i++)
            {
                list.add(nl.item(i));
            }
        }
        return list;
    }

    private static Object evaluate(String expression, XPathMetaInfo meta, int node, QName type)
    {
        org.w3c.dom.Node context = XmlUtil.toDom(node);
        if (context == null || expression == null)
        {
            return null;
        }
        try
        {
            return compile(expression, meta).evaluate(context, type);
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalArgumentException("XPath " + expression + ": " + e.getMessage(), e);
        }
    }

    /**
     * The compiled form of an expression (unprefixed element names matching any namespace),
     * for this thread only.
     */
    public static XPathExpression compile(String expression, XPathMetaInfo meta) throws XPathExpressionException
    {
        if (meta == null)
        {
            meta = NO_BINDINGS;
        }
        Map<String, Compiled> cache = CACHE.get();
        Compiled c = cache.get(expression);
        if (c != null && c.meta == meta && c.version == meta.getVersion())
        {
            return c.expression;
        }
        javax.xml.xpath.XPath xp = FACTORY.get().newXPath();
        xp.setNamespaceContext(meta);
        XPathExpression compiled = xp.compile(rewrite(expression));
        if (cache.size() >= CACHE_SIZE)
        {
            cache.clear();
        }
        cache.put(expression, new Compiled(compiled, meta, meta.getVersion()));
        return compiled;
    }

    // ---- rewriting unprefixed element names ----

    private enum Kind
    {
        NONE, OPERATOR, OPEN, AT, AXIS, OTHER
    }

    /** Rewrites every unprefixed element name test to *[local-name()='name']. */
    static String rewrite(String expr)
    {
        StringBuilder out = new StringBuilder(expr.length() + 32);
        Kind prev = Kind.NONE;
        String lastAxis = null;
        int i = 0;
        int n = expr.length();
        while (i < n)
        {
            char ch = expr.charAt(i);
            if (Character.isWhitespace(ch))
            {
                out.append(ch);
                i++;
                continue;
            }
            boolean operand = prev == Kind.NONE || prev == Kind.OPERATOR || prev == Kind.OPEN
                || prev == Kind.AT || prev == Kind.AXIS;
            if (ch == '\'' || ch == '"')
            {
                int end = expr.indexOf(ch, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(expr, i, end);
                i = end;
                prev = Kind.OTHER;
            }
            else if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(expr.charAt(i + 1))))
            {
                int start = i;
                while (i < n && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.'))
                {
                    i++;
                }
                out.append(expr, start, i);
                prev = Kind.OTHER;
            }
            else if (ch == '.')
            {
                int len = i + 1 < n && expr.charAt(i + 1) == '.' ? 2 : 1;
                out.append(expr, i, i + len);
                i += len;
                prev = Kind.OTHER;
            }
            else if (ch == '@')
            {
                out.append(ch);
                i++;
                prev = Kind.AT;
            }
            else if (ch == '(' || ch == '[' || ch == ',')
            {
                out.append(ch);
                i++;
                prev = Kind.OPEN;
            }
            else if (ch == ')' || ch == ']')
            {
                out.append(ch);
                i++;
                prev = Kind.OTHER;
            }
            else if (ch == ':' && i + 1 < n && expr.charAt(i + 1) == ':')
            {
                out.append("::");
                i += 2;
                prev = Kind.AXIS;
            }
            else if (ch == '/' || ch == '|' || ch == '+' || ch == '-' || ch == '=' || ch == '<' || ch == '>' || ch == '!')
            {
                int len = 1;
                if (i + 1 < n && ((ch == '/' && expr.charAt(i + 1) == '/') || (ch != '/' && ch != '|' && ch != '+'
                    && ch != '-' && ch != '=' && expr.charAt(i + 1) == '=')))
                {
                    len = 2;
                }
                out.append(expr, i, i + len);
                i += len;
                prev = Kind.OPERATOR;
            }
            else if (ch == '*')
            {
                out.append(ch);
                i++;
                prev = operand ? Kind.OTHER : Kind.OPERATOR;
            }
            else if (ch == '$')
            {
                int start = i++;
                while (i < n && (isNameChar(expr.charAt(i)) || expr.charAt(i) == ':'))
                {
                    i++;
                }
                out.append(expr, start, i);
                prev = Kind.OTHER;
            }
            else if (isNameStart(ch))
            {
                int start = i;
                while (i < n && isNameChar(expr.charAt(i)))
                {
                    i++;
                }
                String name = expr.substring(start, i);
                if (!operand)
                {
                    // and, or, mod, div
                    out.append(name);
                    prev = Kind.OPERATOR;
                    continue;
                }
                if (i + 1 < n && expr.charAt(i) == ':' && expr.charAt(i + 1) != ':')
                {
                    // prefix:name or prefix:*
                    i++;
                    if (i < n && expr.charAt(i) == '*')
                    {
                        i++;
                    }
                    else
                    {
                        while (i < n && isNameChar(expr.charAt(i)))
                        {
                            i++;
                        }
                    }
                    out.append(expr, start, i);
                    prev = Kind.OTHER;
                    continue;
                }
                int after = skipSpace(expr, i);
                if (after < n && expr.charAt(after) == '(')
                {
                    out.append(name); // function or node type test
                    prev = Kind.OTHER;
                }
                else if (after + 1 < n && expr.charAt(after) == ':' && expr.charAt(after + 1) == ':')
                {
                    out.append(name); // axis
                    lastAxis = name;
                    prev = Kind.OTHER;
                }
                else if (prev == Kind.AT || (prev == Kind.AXIS && ("attribute".equals(lastAxis) || "namespace".equals(lastAxis))))
                {
                    out.append(name);
                    prev = Kind.OTHER;
                }
                else
                {
                    out.append("*[local-name()='").append(name).append("']");
                    prev = Kind.OTHER;
                }
            }
            else
            {
                out.append(ch);
                i++;
                prev = Kind.OTHER;
            }
        }
        return out.toString();
    }

    private static int skipSpace(String s, int i)
    {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
        {
            i++;
        }
        return i;
    }

    private static boolean isNameStart(char ch)
    {
        return Character.isLetter(ch) || ch == '_' || ch > 0x7f;
    }

    private static boolean isNameChar(char ch)
    {
        return isNameStart(ch) || Character.isDigit(ch) || ch == '.' || ch == '-';
    }
}
