// Replaces the vendor platform's com.valmeren.xml.xpath.NodeSet (working replacement):
// the nodes an XPath selected.
package com.valmeren.xml.xpath;

import com.valmeren.xml.nom.internal.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class NodeSet
{
    private final List<org.w3c.dom.Node> nodes;

    NodeSet(List<org.w3c.dom.Node> nodes)
    {
        this.nodes = nodes;
    }

    /** The values of the attribute nodes in the set, in order. */
    public String[] getAttributeValues()
    {
        List<String> values = new ArrayList<>();
        for (org.w3c.dom.Node n : nodes)
        {
            if (n.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE)
            {
                values.add(n.getNodeValue());
            }
        }
        return values.toArray(new String[0]);
    }

    /** The handles of the nodes in the set, in order. */
    public int[] getNodes()
    {
        int[] result = new int[nodes.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = XmlUtil.fromDom(nodes.get(i));
        }
        return result;
    }
}
