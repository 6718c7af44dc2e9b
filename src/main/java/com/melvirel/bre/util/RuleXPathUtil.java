package com.melvirel.bre.util;

import com.valmeren.xml.nom.Node;
import com.valmeren.xml.xpath.NodeSet;
import com.valmeren.xml.xpath.XPath;
import com.valmeren.xml.xpath.XPathMetaInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class which will search for the particular xml node
 * based on the input and will manipulate the information on these
 * xml nodes.
 */
public class RuleXPathUtil
{
    /**
     * Shared by every XPath in this class. Bindings added later through addNameSpaceBinding apply
     * to all callers.
     */
    private static XPathMetaInfo meta = new XPathMetaInfo();

    static
    {
        // These prefixes are what XPaths elsewhere rely on, for example the ra: paths in
        // ConfigRequestHandler.
        addNameSpaceBinding("re",
            "http://schemas.melvirel.com/ruleengine/4.2");
        addNameSpaceBinding("ra",
            "http://schemas.melvirel.com/ruleadmin/4.2");
        addNameSpaceBinding("rd",
            "http://rules/commontypes");
        addNameSpaceBinding("melvirel", "http://schemas.melvirel.com/1.0/isvpackage");
        addNameSpaceBinding("SOAP",
            "http://schemas.xmlsoap.org/soap/envelope/");
    }

    /**
     * Registers a namespace binding used when evaluating XPaths.
     * @param prefix
     * @param uriNameSpace
     */
    public static void addNameSpaceBinding(String prefix, String uriNameSpace)
    {
        meta.addNamespaceBinding(prefix, uriNameSpace);
    }

    /**
     * Returns the first node matching expression.
     * @param node
     * @param searchPath
     * @return the first matching node, or 0 if the node is 0
     */
    public static int firstMatch(int node, String searchPath)
    {
        // 0 means no node, so results can be chained without checks and stay 0 once a step finds
        // nothing.
        if (node == 0)
        {
            return 0;
        }
        return XPath.getFirstMatch(searchPath, meta, node);
    }

    /**
     * This method will return the set of matching nodes based on 
     * the input node and the searchPath
     * @param node
     * @param searchPath
     * @return int[] array of matching nodes
     */
    public static int[] match(int node, String searchPath)
    {
        if (node == 0)
        {
            // An empty array, never null, for a missing node.
            return new int[0];
        }
        return XPath.getMatchingNodes(searchPath, meta, node);
    }

    /**
     * This method will return the attribute value of the node specified in 
     * the searchPath.
     * @param node
     * @param searchPath
     * @return the first attribute value, or an empty string if there is none
     */
    public static String getAttribute(int node, String searchPath)
    {
        // An empty string, not null, is returned when nothing matches. Unlike firstMatch, there is
        // no check for node 0.
        String attr = "";

        XPath xpath = XPath.getXPathInstance(searchPath);

        NodeSet result = xpath.selectNodeSet(node, meta);

        String[] attributes = result.getAttributeValues();

        if (attributes.length != 0)
        {
            attr = attributes[0];
        }

        return attr;
    }

    /**
     * returns local name of the encountered node. In case of namespaces following the default format of 
     * <namespace:element> local-name will return element.
     * 
     * 
     * @param node
     * @return String the local name.
     */
    public static String getName(int node)
    {
        XPath xpath = XPath.getXPathInstance("local-name(.)");

        return xpath.evaluateStringResult(node);
    }
    
    /**
     * This method will retrun the first matched string for the provided 
     * xpath.
     * 
     * @param node
     * @param searchPath
     * @param defaultString
     * @return the data of the first matching node, or the default string
     */
    public static String firstDataWithDefault(int node, String searchPath, String defaultString)
    {
        String resultString = defaultString;
        
        // There is no check for node 0 here; the default is used only when the XPath finds
        // nothing.
        int resultNode = XPath.getFirstMatch(searchPath, meta, node);
        
        if (resultNode != 0)
        {
            resultString = Node.getData(resultNode);
        }   
        
        return resultString;
    }
    
    /**
     * Will remove the corresponding prefixes mentioned in the input string 
     * based on the pattern specified.
     * @param input
     * @param replacementString
     * @param pattern
     * @return the input with all matches replaced
     */
    public static String removePrefix(String input, String replacementString, Pattern pattern)
    {
        Matcher match = pattern.matcher(input);
        // Every match is replaced. The replacement follows Matcher rules, so "$" and "\" in it
        // have special meaning.
        return match.replaceAll(replacementString);
    }
}
