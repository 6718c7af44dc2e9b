package com.melvirel.bre.persistence.xqy;

import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import java.util.Base64;

/**
 * This class consists of the utility methods that would help the data access methods in converting
 * data from one data format and vice versa.
 */
public class Converter
{
    /**
     * Standard OSS logger.
     */
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(Converter.class);

    public static final String CONST = "constructor";

    public static final String OLEDB = "DBVIEW";

    public static final String LANG = "language";

    public static final String PARAM = "parameters";

    public static final String VALUE = "VALUE";

    public static final String SELECT = "select";

    public static final String UPDATE = "update";

    public static final String TUPLE = "tuple";

    public static final String OLD = "old";

    public static final String NEW = "new";

    public static final String XQY = "XQYQUERY";

    public static final String QUERY = "query";

    public static final String PROP_NAME_DRIVER = "driverName";

    public static final String PROP_VAL_DRIVER = "OLEDB";
    
    /**
     * The fraction is the literal ".0", so milliseconds are dropped: a time of 10:15:30.750 is
     * written as 10:15:30.0.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.0";
    
    /**
     * Taken once at class load. Only getNode creates a document when this is null;
     * getTuple(String, String) and getSelectTuple use it directly.
     */
    private static Document oDocument = RuleRepositoryManager.getDocument();

    public Converter()
    {
    }

    /**
     * Converts XQY data to Persistence layer data. We will always copy the input node in this
     * method.
     * 
     * @param iNode The XML node to be converted.
     * @param sTableName The name of the node.
     * @param sColumnNames The columns that need to be converted.
     * @return The ID of the converted data node.
     */
    public static int toCPC(int iNode, String sTableName, String[] sColumnNames)
    {
        // By default always copy the input node
        return toCPC(iNode, sTableName, sColumnNames, true);
    }

    /**
     * Synchronized on the class. With bCopy false the caller's node is changed in place. The
     * duplicate is returned only when bCopy is true.
     */
    public static synchronized int toCPC(int iNode, String sTableName, 
                                                String[] sColumnNames,
                                                boolean bCopy)
    {
        int iTableNode = 0;
        if(bCopy)
        {
            iTableNode = Node.duplicate(iNode);
        }
        else
        {
            iTableNode = iNode;
        }

        int iColumnNode = Node.getFirstChildElement(iTableNode);

        for(; iColumnNode > 0; iColumnNode = Node.getNextElement(iColumnNode))
        {
            if(Node.getType(iColumnNode) == Node.ELEMENT)
            {
                // Names are lowercased before matching; the match itself ignores case anyway.
                Node.setName(iColumnNode, Node.getName(iColumnNode).toLowerCase());
                // With no column list only the renaming happens.
                if (sColumnNames == null || sColumnNames.length == 0)
                {
                    continue;
                }

                // The loop does not stop at the first match, so a name listed twice converts that
                // column twice.
                for (int i = 0; i < sColumnNames.length; i++)
                {
                    String sColumnName = sColumnNames[i];
                    if (sColumnName != null && 
                        !sColumnName.equals("") && 
                        sColumnName.equalsIgnoreCase(Node.getName(iColumnNode)))
                    {
                        setTextAsXml(iColumnNode);
                    }
                }
            }
        }
        if(sTableName != null && !sTableName.equals(""))
        {
            Node.setName(iTableNode, sTableName.toLowerCase());
        }
        return iTableNode;
    }

    /**
     * Converts Persistence layer data to XQY data. We will always convert the input node only in
     * this method.
     * 
     * @param iNode The Persistence layer node to be converted.
     * @param sTableName The name of the node.
     * @param sColumnNames The columns that need to be converted.
     * @return The ID of the converted data node.
     */
    public static synchronized int toXQY(int iNode, String sTableName, String[] sColumnNames)
    {
        // Always works in place on the given node.
        int iTableNode = iNode;

        int iColumnNode = Node.getFirstChildElement(iTableNode);
        for(; iColumnNode > 0; iColumnNode = Node.getNextElement(iColumnNode))
        {
            if(Node.getType(iColumnNode) == Node.ELEMENT)
            {
                Node.getData(iColumnNode);

                // A column with no children is flagged null="true" before its name is uppercased.
                if(Node.getNumChildren(iColumnNode) == 0)
                {
                    Node.setAttribute(iColumnNode, "null", "true");
                }

                Node.setName(iColumnNode, Node.getName(iColumnNode).toUpperCase());
                if (sColumnNames == null || sColumnNames.length == 0)
                {
                    continue;
                }

                for (int i = 0; i < sColumnNames.length; i++)
                {
                    String sColumnName = sColumnNames[i];
                    if(sColumnName != null && 
                       !sColumnName.equals("") && 
                       sColumnName.equalsIgnoreCase(Node.getName(iColumnNode)))
                    {
                        setXmlAsText(iColumnNode);
                    }
                }
            }
        }

        if(sTableName != null && !sTableName.equals(""))
        {
            Node.setName(iTableNode, sTableName.toUpperCase());
        }

        return iTableNode;
    }

    /**
     * Parses the text data of the specified node as xml and replaces the content of the node
     * with the parsed xml sub tree
     * 
     * @param node
     */
    public static void setTextAsXml(int node)
    {
        String sTextData = Node.getData(node);

        // Empty text leaves the node unchanged.
        if(sTextData == null || sTextData.equals(""))
        {
            // No need. Fast exit.
            return;
        }
        else
        {
            int iDummyParent = 0;
            try
            {
                // The wrapper lets text holding several top-level elements parse: "<a/><b/>"
                // becomes "<dummy><a/><b/></dummy>". Only the wrapper's children move into the
                // node. The text is replaced only once it has parsed; text that is not XML stays.
                iDummyParent = Node.getDocument(node).parseString("<dummy>" + sTextData + "</dummy>");
                Node.delete(Node.getFirstChild(node), Node.getLastChild(node));
            }
            catch(XMLException xe)
            {
                if (logger.isEnabled(Severity.ERROR))
                {
                    logger.log(Severity.ERROR, xe);
                }
            }
            catch(UnsupportedEncodingException uee)
            {
                if (logger.isEnabled(Severity.ERROR))
                {
                    logger.log(Severity.ERROR, uee);
                }
            }
            Node.appendToChildren(Node.getFirstChild(iDummyParent), 
                                  Node.getLastChild(iDummyParent), node);
            Node.delete(iDummyParent);
        }
    }

    /**
     * Gets the entire xml sub tree inside the specified node and make it as the text node for the
     * specified node
     * 
     * @param node
     */
    public static void setXmlAsText(int node)
    {
        String sTextData = "";

        // Children are concatenated as serialized XML, so <a/> followed by <b/> becomes the text
        // "<a/><b/>".
        for(int iChild = Node.getFirstChild(node); iChild > 0; iChild = Node.getNextElement(iChild))
        {
            sTextData += Node.writeToString(iChild, false);
        }
        Node.delete(Node.getFirstChild(node), Node.getLastChild(node));
        Node.getDocument(node).createText(sTextData, node);
    }

    /**
     * Gets the entire xml sub tree inside the specified node as string and sets it as the text node
     * of that specified node.
     * 
     * @param node
     */
    public static void xmlToText(int node)
    {
        String sTextData = Node.writeToString(node, false);

        // Everything between the end of the opening tag and the start of the closing tag is kept:
        // "<col><a>x</a></col>" gives "<a>x</a>". For "<col/>" iLast is 0, so the node stays
        // unchanged.
        int iFirst = sTextData.indexOf('>');
        int iLast = sTextData.lastIndexOf('<');

        if(iFirst > 0 && iLast > 0)
        {
            Node.delete(Node.getFirstChild(node), Node.getLastChild(node));
            Node.getDocument(node).createText(sTextData.substring(iFirst + 1, iLast), node);
        }
    }

    /**
     * Creates the tuple node for UPDATE (INSERT) clause from the persistance layer data input.
     * 
     * @param iTableNode The input data node
     * @return The node associated with the tuple node
     */
    public static int getInsertTuple(int iTableNode, Document oDocument)
    {
        // -1 marks the absent side; getTuple only builds a side whose node is above 0.
        return getTuple(-1, iTableNode, oDocument);
    }

    /**
     * Creates the tuple node for UPDATE (DELETE) clause from the persistance layer data input.
     * 
     * @param iTableNode The input data node
     * @return The node associated with the tuple node
     */
    public static int getDeleteTuple(int iTableNode, Document oDocument)
    {
        return getTuple(iTableNode, -1, oDocument);
    }

    /**
     * Creates the tuple node for UPDATE clause from the persistance layer data input.
     * 
     * @param iTableOld Node specified to be used as OLD node
     * @param iTableNew Node specified to be used as NEW node
     * @return The node associated with the tuple node
     */
    public static int getUpdateTuple(int iTableOld, int iTableNew, Document oDocument)
    {
        // An update needs both sides; 0 is returned if either is 0.
        if(iTableOld == 0 || iTableNew == 0)
        {
            return 0;
        }
        else
        {
            return getTuple(iTableOld, iTableNew, oDocument);
        }
    }

    /**
     * Creates a tuple node from the given xml snippets.
     * 
     * @param iTableOld OLD tag child of the update
     * @param iTableNew NEW tag child of the update
     * @return A return node containing the tuple node
     */
    private static int getTuple(int iTableOld, int iTableNew, Document oDocument)
    {
        // This form marks the update with reply="no" and creates NEW before OLD; the string form
        // has no reply attribute and emits OLD first.
        int iUpdate = oDocument.createElement(UPDATE);
        Node.setAttribute(iUpdate, "reply", "no");
        int iTuple = oDocument.createElement(TUPLE, iUpdate);
        if(iTableNew > 0)
        {
            int iNew = oDocument.createElement(NEW, iTuple);
            Node.appendToChildren(iTableNew, iNew);
        }
        if(iTableOld > 0)
        {
            int iOld = oDocument.createElement(OLD, iTuple);
            // The old node is passed as both first and last of the range, so only that node is
            // moved.
            Node.appendToChildren(iTableOld, iTableOld, iOld);
        }
        return iUpdate;
    }

    /**
     * Creates the tuple node for UPDATE (INSERT) clause from the persistance layer data input. The
     * input and output are both string formats.
     * 
     * @param sNew The string containing the input data node
     * @return The node associated with the tuple node
     */
    public static int getInsertTuple(String sNew)
    {
        if(sNew == null || sNew.equals(""))
        {
            return 0;
        }
        else
        {
            return getTuple(null, sNew);
        }
    }

    /**
     * Creates the tuple node for UPDATE (DELETE) clause from the persistance layer data input. The
     * input and output are both string formats.
     * 
     * @param sOld The string containing the input data node
     * @return The node associated with the tuple node
     */
    public static int getDeleteTuple(String sOld)
    {
        if(sOld == null || sOld.equals(""))
        {
            return 0;
        }
        else
        {
            return getTuple(sOld, null);
        }
    }

    /**
     * Creates the tuple node for UPDATE clause from the persistance layer data input. The input and
     * output are both string formats.
     *
     * @param sOld The string containing the old input data node
     * @param sNew The string containing the new input data node
     * @return The node associated with the tuple node
     */
    public static int getUpdateTuple(String sOld, String sNew)
    {
        if(sOld == null || sOld.equals("") || 
           sNew == null || sNew.equals(""))
        {
            return 0;
        }
        else
        {
            return getTuple(sOld, sNew);
        }
    }

    /**
     * Creates a tuple node from the given string and returns the associated Node containing the
     * tuple node.
     * 
     * @param sOld OLD tag child of the update
     * @param sNew NEW tag child of the update
     * @return A return node containing the tuple node
     */
    private static int getTuple(String sOld, String sNew)
    {
        int iUpdateTuple = 0;

        // The strings are inserted unescaped and must already be well-formed XML; a parse failure
        // yields 0.
        StringBuffer sbUpdate = new StringBuffer();

        sbUpdate.append("<" + UPDATE + ">");
        sbUpdate.append("<" + TUPLE + ">");

        if(sOld != null && !sOld.equals(""))
        {
            sbUpdate.append("<" + OLD + ">");
            sbUpdate.append(sOld);
            sbUpdate.append("</" + OLD + ">");
        }

        if(sNew != null && !sNew.equals(""))
        {
            sbUpdate.append("<" + NEW + ">");
            sbUpdate.append(sNew);
            sbUpdate.append("</" + NEW + ">");
        }

        sbUpdate.append("</" + TUPLE + ">");
        sbUpdate.append("</" + UPDATE + ">");

        try
        {
            iUpdateTuple = oDocument.parseString(sbUpdate.toString());
        }
        catch(Exception e)
        {
            iUpdateTuple = 0;
        }

        if(logger.isEnabled(Severity.INFO))
        {
            logger.log(Severity.INFO, "Converter --> The query is :" + toString(iUpdateTuple));
        }
        return iUpdateTuple;
    }

    /**
     * Creates and returns the XQY select query
     * 
     * @param sQuery The query without the param values
     * @param sParams The string containing the input data node
     * @return The node associated with the select query
     */
    public static int getSelectTuple(String sQuery, String[][] sParams)
    {
        // constructor node
        int iConst = 0;

        iConst = oDocument.createElement(CONST);
        Node.setAttribute(iConst, LANG, OLEDB);

        // query node append it as a child of constructor
        oDocument.createTextElement(QUERY, sQuery, iConst);

        // parameters node
        int iParams = oDocument.createElement(PARAM, iConst);

        // With no parameters an empty parameters element is still returned.
        if(sParams == null || sParams.length == 0)
        {
            return iConst;
        }

        int iNoOfParams = sParams.length;

        for(int i = 0; i < iNoOfParams; i++)
        {
            // Entry 0 must be "name,column" and is split at the first comma; without a comma
            // substring throws StringIndexOutOfBoundsException.
            String sParam = sParams[i][0];
            int iCommaPos = sParam.indexOf(",");

            String sParamName = sParam.substring(0, iCommaPos);
            String sColumn = sParam.substring(iCommaPos + 1);

            int iParamDD = oDocument.createElement(sParamName, iParams);

            Node.setAttribute(iParamDD, "dd", sColumn);

            String[] sValues = sParams[i];
            for(int j = 1; j < sValues.length; j++)
            {
                // More than one value is wrapped in value elements: {"p,COL","a","b"} gives <p
                // dd="COL"><value>a</value><value>b</value></p>. A single value becomes plain
                // text: {"p,COL","a"} gives <p dd="COL">a</p>.
                if(sValues.length > 2)
                {
                    oDocument.createTextElement("value", sValues[j], iParamDD);
                }
                else
                {
                    oDocument.createText(sValues[j], iParamDD);
                }
            }
        }
        return iConst;
    }

    /**
     * Converts the RuleGroup nodes from xqy to persistence layer format.
     * 
     * @param iXQYResult The xqy result node
     * @return The converted node
     */
    public static int toCPCRuleGroupTuples(int iXQYResult)
    {
        // Only RULEGROUP rows under result/tuple/old are converted, in place; 0 is returned when
        // none match.
        int[] iRuleGroups = RuleXPathUtil.match(iXQYResult, 
                                                "//re:result/re:tuple/re:old/re:RULEGROUP");

        if(iRuleGroups == null || iRuleGroups.length == 0)
        {
            return 0;
        }
        for(int i = 0; i < iRuleGroups.length; i++)
        {
            int iRuleGroup = iRuleGroups[i];

            Converter.toCPC(iRuleGroup, "RULEGROUP", RuleGroup.XML_COLUMNS, false);
        }
        return iXQYResult;
    }

    /**
     * Converts the tuples from xqy to persistence layer format.
     * 
     * @param iXQYResult The xqy result node
     * @param sTableName The name of the table whose rows are converted
     * @param sXmlColumns The columns that need to be converted
     * @return The converted node
     */
    public static int toCPCTuples(int iXQYResult, String sTableName, String[] sXmlColumns)
    {
        int[] iTabRows = RuleXPathUtil.match(iXQYResult, 
                                             "//re:result/re:tuple/re:old/re:" + sTableName);

        if(iTabRows == null || iTabRows.length == 0)
        {
            return 0;
        }
        for(int i = 0; i < iTabRows.length; i++)
        {
            int iRow = iTabRows[i];

            // The table name is used both in the path and as the new, lowercased row name.
            Converter.toCPC(iRow, sTableName, sXmlColumns, false);
            setVersion(iRow);
        }
        return iXQYResult;
    }

    public static void setVersion(int iRule)
    {
        try
        {
            // The version is rewritten through Float, so "2" becomes "2.0" and "1.10" becomes
            // "1.1". A missing or non-numeric version is left as is, silently.
            Node.setDataElement(iRule, "version", 
                                new Float(Node.getDataElementNS(iRule, "version", "*", "")).toString());
        }
        catch(Exception ignore)
        {
        }
    }

    public static void removeColumns(int iTableNode, String[] sColumnTags)
    {
        if(sColumnTags == null || sColumnTags.length == 0)
        {
            return;
        }
        String sTableName = Node.getName(iTableNode);
        for(int i = 0; i < sColumnTags.length; i++)
        {
            String sClumnName = sColumnTags[i];
            if(sClumnName == null || sClumnName.equals(""))
            {
                continue;
            }
            // Only the first matching column per name is deleted.
            Node.delete(Find.firstMatch(iTableNode, "<" + sTableName + ">" + "<" + sClumnName + ">"));
        }
    }

    /**
     * Decodes the given base64 text.
     */
    public static String decode(String sCoded)
    {
        Base64.Decoder decoder = Base64.getMimeDecoder();
        String sNormal = "";

        try
        {
            byte[] arBytes = decoder.decode(sCoded);
            // The bytes are decoded with the platform default charset, while encode uses
            // ISO-8859-1. Any failure yields an empty string, and the result is trimmed.
            sNormal = new String(arBytes);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return sNormal.trim();
    }

    /**
     * Encodes the given text as base64.
     */
    private static String encode(String sNormal)
    {
        String sCoded = "";
        try
        {
            Base64.Encoder encoder = Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
            // Characters outside ISO-8859-1 become '?' before encoding.
            sCoded = encoder.encodeToString(sNormal.getBytes("ISO8859_1"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return sCoded.trim();
    }
    
    public static XQYSelect getSelect()
    {
        return new XQYSelect();
    }
    
    public static Document getDocument()
    {
        return oDocument;
    }
    
    public static int getNode(String sXml)
    {
        if (oDocument == null)
        {
            oDocument = new Document();
        }
        int iNode = 0;
        try
        {
            // A parse failure yields 0 with nothing logged.
            iNode = oDocument.parseString(sXml);
        }
        catch (Exception e)
        {
            ;
        }
        return iNode;
    }
    
    public static String toString(int iNode)
    {
        return Node.writeToString(iNode, false);
    }

    public static int[] getNoOfRows(int iResultSet, String sTabName)
    {
        // Returns the matching row nodes, not a count, and matches tuples at any depth.
        return RuleXPathUtil.match(iResultSet, "//tuple/old/" + sTabName);
    }

    public static void log(String sMessage, int iNode)
    {
        if (logger.isEnabled(Severity.DEBUG))
        {
            logger.log(Severity.DEBUG, sMessage + ":\n"+ Node.writeToString(iNode, false));
        }
    }
    
    public static String sysdate()
    {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        dateFormat.setLenient(false);
        return dateFormat.format(new Date());
    }
}
