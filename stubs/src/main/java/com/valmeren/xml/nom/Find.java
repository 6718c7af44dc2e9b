// Replaces the vendor platform's com.valmeren.xml.nom.Find (working replacement): NOM path search.
// A path is a row of steps "<name>" of which the first matches the node itself and each next one
// a child of the previous; "<>" matches any name; a leading "?" lets the first step match at any
// depth below (and at) the node. A quoted "text" after a step keeps the elements whose text is
// that; ".parent" goes one level up. Names with a prefix compare with the qualified name, others
// with the local name.
package com.valmeren.xml.nom;

import com.valmeren.xml.nom.internal.XmlUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Find
{
    private Find()
    {
    }

    /** The first node the path matches, 0 when none. */
    public static int firstMatch(int node, String path)
    {
        List<org.w3c.dom.Node> found = find(node, path, true);
        return found.isEmpty() ? 0 : XmlUtil.fromDom(found.get(0));
    }

    /** All nodes the path matches, in document order; an empty array when none. */
    public static int[] match(int node, String path)
    {
        List<org.w3c.dom.Node> found = find(node, path, false);
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = XmlUtil.fromDom(found.get(i));
        }
        return result;
    }

    /** The text of the first match, or the default when nothing matches. */
    public static String firstDataWithDefault(int node, String path, String defaultValue)
    {
        return Node.getDataWithDefault(firstMatch(node, path), defaultValue);
    }

    /** The first element of that name at or below the node, 0 when none. */
    public static int first(int node, String name)
    {
        return firstMatch(node, "?<" + name + ">");
    }

    private static List<org.w3c.dom.Node> find(int node, String path, boolean firstOnly)
    {
        List<org.w3c.dom.Node> current = new ArrayList<>();
        org.w3c.dom.Node start = XmlUtil.toDom(node);
        if (start == null || path == null)
        {
            return current;
        }
        int i = 0;
        int n = path.length();
        boolean anyDepth = false;
        boolean firstStep = true;
        current.add(start);
        while (i < n)
        {
            char ch = path.charAt(i);
            if (Character.isWhitespace(ch))
            {
                i++;
            }
            else if (ch == '?' && firstStep)
            {
                anyDepth = true;
                i++;
            }
            else if (ch == '<')
            {
                int end = path.indexOf('>', i);
                if (end < 0)
                {
                    return new ArrayList<>();
                }
                String name = path.substring(i + 1, end).trim();
                i = end + 1;
                List<org.w3c.dom.Node> next = new ArrayList<>();
                if (firstStep)
                {
                    if (anyDepth)
                    {
                        collect(start, name, next, firstOnly && i >= n);
                    }
                    else if (matches(start, name))
                    {
                        next.add(start);
                    }
                    firstStep = false;
                }
                else
                {
                    for (org.w3c.dom.Node c : current)
                    {
                        for (org.w3c.dom.Node k = c.getFirstChild(); k != null; k = k.getNextSibling())
                        {
                            if (matches(k, name))
                            {
                                next.add(k);
                            }
                        }
                    }
                }
                current = next;
            }
            else if (ch == '"')
            {
                int end = path.indexOf('"', i + 1);
                if (end < 0)
                {
                    return new ArrayList<>();
                }
                String text = path.substring(i + 1, end);
                i = end + 1;
                List<org.w3c.dom.Node> next = new ArrayList<>();
                for (org.w3c.dom.Node c : current)
                {
                    String data = XmlUtil.data(c);
                    if (text.equals(data == null ? "" : data))
                    {
                        next.add(c);
                    }
                }
                current = next;
            }
            else if (path.startsWith(".parent", i))
            {
                i += 7;
                Set<org.w3c.dom.Node> next = new LinkedHashSet<>();
                for (org.w3c.dom.Node c : current)
                {
                    org.w3c.dom.Node p = c.getParentNode();
                    if (p != null && p.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
                    {
                        next.add(p);
                    }
                }
                current = new ArrayList<>(next);
            }
            else
            {
                // anything else is not a path this stand-in knows
                return new ArrayList<>();
            }
            if (current.isEmpty())
            {
                return current;
            }
        }
        if (firstStep)
        {
            return new ArrayList<>();
        }
        return current;
    }

    private static void collect(org.w3c.dom.Node node, String name, List<org.w3c.dom.Node> into, boolean firstOnly)
    {
        if (matches(node, name))
        {
            into.add(node);
            if (firstOnly)
            {
                return;
            }
        }
        for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            {
                collect(c, name, into, firstOnly);
                if (firstOnly && !into.isEmpty())
                {
                    return;
                }
            }
        }
    }

    private static boolean matches(org.w3c.dom.Node node, String name)
    {
        if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
        {
            return false;
        }
        if (name.isEmpty())
        {
            return true;
        }
        if (name.indexOf(':') > 0)
        {
            return name.equals(node.getNodeName());
        }
        String local = node.getLocalName();
        if (local == null)
        {
            String qn = node.getNodeName();
            local = qn.substring(qn.indexOf(':') + 1);
        }
        return name.equals(local);
    }
}
