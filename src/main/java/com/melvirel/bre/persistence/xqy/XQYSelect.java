/*
 * Builds a database request as a tree in one static Document: a dataset element holding a
 * constructor with language DBVIEW, which holds the query text and a parameters element. Each
 * parameter is an element named after it, with a dd attribute naming the column, and it holds
 * either one text value or several value children. execute sends the constructor node over a
 * WCPDBConnection, deletes it afterwards, and turns any error elements found under the dataset
 * into a SOAPFault. Nodes are int handles into the document, and 0 means no node.
 */
package com.melvirel.bre.persistence.xqy;

import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class XQYSelect 
{
    /**
     * Int node handles set by the constructor; execute resets iConst to 0 once it has deleted that
     * node.
     */
    int iDataset = 0;
    int iConst = 0;
    int iQuery = 0;
    int iParams = 0;

    /**
     * Every instance adds its own dataset tree to this one shared Document.
     */
    static final Document oDocument = new Document();

    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(XQYSelect.class);

    /**
     * Constructor XQYSelect
     */
    public XQYSelect()
    {
        // The whole request skeleton is built before any query or parameter is set, so setQuery
        // and setParam only attach under iQuery and iParams.
        iDataset = oDocument.createElement("dataset");
        iConst = oDocument.createElement("constructor",iDataset);
        Node.setAttribute(iConst,"language","DBVIEW");
        iQuery = oDocument.createElement("query",iConst);
        iParams = oDocument.createElement("parameters",iConst);
    }
    /**
     * Constructor XQYSelect
     */
    public XQYSelect(String sQuery)
    {
        this();
        setQuery(sQuery);        
    }
    /**
     * setQuery 
     * @return
     */
    public void setQuery(String sQuery)
    {
        synchronized (this) {
            // A null or empty query leaves the query element without text.
            if (sQuery == null || sQuery.equals(""))
                return;

            oDocument.createText(sQuery,iQuery);
        }
    }
    /**
     * setParam 
     * @return
     */
    public void setParam(String sParamName, String sColumnRef, double paramValue)
    {
        // The value is converted with String.valueOf, so 1001 becomes "1001.0" and 2.5 becomes
        // "2.5".
        if(!primaryCheck(sParamName,sColumnRef))
            return;
        setParam(sParamName,sColumnRef,String.valueOf(paramValue));
    }
    
    public void setParam(String sParamName, String sColumnRef, long paramValue)
    {
        if(!primaryCheck(sParamName,sColumnRef))
            return;
        setParam(sParamName,sColumnRef,String.valueOf(paramValue));
    }
    
    /**
     * setParam 
     * @return
     */
    public void setParam(String sParamName,String sColumnRef,String sParamValue)
    {
        if(!primaryCheck(sParamName,sColumnRef))
            return;
        // A single value is wrapped in a one-element array so that the array overload builds the
        // element.
        setParam(sParamName,sColumnRef,new String[] {sParamValue});
    }
    /**
     * setParam 
     * @return
     */
    public void setParam(String sParamName,String sColumnRef,String [] sParamValues)
    {
        if(!primaryCheck(sParamName,sColumnRef))
            return;

        // The parameter element and its dd attribute are created before the values are checked, so
        // null or empty values still leave an empty parameter element.
        final int iParamDD = oDocument.createElement(sParamName,iParams);
        Node.setAttribute(iParamDD,"dd",sColumnRef);

        if (sParamValues == null || sParamValues.length == 0)
            return;
        final int noOfValues = sParamValues.length;
        // One value becomes the element's text; {1001, 1002} instead gives <RULEGROUPID
        // dd="RULEGROUPID"> with two value children, 1001 and 1002.
        if (noOfValues == 1)
            oDocument.createText(sParamValues[0],iParamDD); // since noOfValues == 1
        else {
            for (int i = 0;i < noOfValues; i++)
                oDocument.createTextElement("value",sParamValues[i],iParamDD); // >1
        }
    }
    
    /**
     * Follows the same layout as the String[] overload, with each long converted by
     * String.valueOf.
     */
    public void setParam(String sParamName,String sColumnRef, long [] sParamValues)
    {
        if(!primaryCheck(sParamName,sColumnRef))
            return;

        final int iParamDD = oDocument.createElement(sParamName,iParams);
        Node.setAttribute(iParamDD,"dd",sColumnRef);

        if (sParamValues == null || sParamValues.length == 0)
            return;
        final int noOfValues = sParamValues.length;
        if (noOfValues == 1)
            oDocument.createText(String.valueOf(sParamValues[0]),iParamDD); // since noOfValues == 1
        else {
            for (int i = 0;i < noOfValues; i++)
                oDocument.createTextElement("value",String.valueOf(sParamValues[i]),iParamDD); // >1
        }
    }
    
    /**
     * primaryCheck 
     * @return
     */
    private boolean primaryCheck(String sParamName, String sColumnRef)
    {       
        // A parameter needs a non-empty name and a non-empty column reference, and any setParam
        // call failing this check adds nothing.
        if(null==sParamName || sParamName.length() ==0 || null==sColumnRef|| sColumnRef.length()==0)
            return false;
        return true;
    }
    /**
     * getSelectTuple 
     * @return
     */
    public int getSelectTuple()
    {
        // Returns the dataset handle, which is the root of this request and the node that execute
        // returns.
        return  iDataset;
    }
    /**
     * execute
     * 
     * @return
     * @throws com.valmeren.soap.SOAPFault
     */
    public int execute(WCPDBConnection dbConnection) throws SOAPFault
    {        
        // A negative return marks a failed query, and the error details are then looked for under
        // the dataset.
        int ret = dbConnection.query(iConst,null);
        // The constructor node is deleted after every query, successful or not, so this instance's
        // query and parameters cannot be sent again.
        if(0!=iConst)
        {
            Node.delete(iConst);
            iConst=0;
        }
        if (ret < 0)
            checkError(iDataset);

        return iDataset;
    }
    /**
     * @param dbRequestNode
     * @throws com.valmeren.soap.SOAPFault
     */
    public static void checkError(int dbRequestNode) throws SOAPFault
    {
        // A result of 0 means no error element was found, and the method returns normally.
        final int errorNode = Find.firstMatch(dbRequestNode,"?<error>");
        if (errorNode == 0)
            return;
        final StringBuffer errorBuf = new StringBuffer();
        // The data of each child element of the error node is appended after a newline, giving one
        // line per error entry.
        for (int errorElemNode = Node.getFirstElement(errorNode);
        errorElemNode > 0;errorElemNode = Node.getNextElement(errorElemNode))
            errorBuf.append("\n").append(Node.getData(errorElemNode));
        if(logger.isEnabled(Severity.DEBUG))
        {
            logger.log(Severity.DEBUG,errorBuf.toString());
        }
        // Whenever an error element is present, this always throws, with the joined error text as
        // the fault detail.
        throw new SOAPFault("Server.Error","db operation failure","",errorBuf.toString());
    }
    
    void setDocument(Document doc)
    {
    }
    /**
     * main
     * 
     * @return 
     */
    public static void main(String args[])
    {

        // Builds three requests without executing them (a plain query, one string parameter, and a
        // two-value long parameter) and prints each tree.
        Document doc = new Document();

        print("Unit Testing The XQYSelect class...", 0);

        XQYSelect query = new XQYSelect("SELECT * FROM RULEGROUP");
        query.setDocument(doc);
        print("query1", query.getSelectTuple());

        query = new XQYSelect("SELECT * FROM RULEGROUP WHERE RULEGROUPID = :RULEGROUPID");
        query.setDocument(doc);
        query.setParam("RULEGROUPID","RULEGROUPID","1001");

        print("query2", query.getSelectTuple());

         query = new XQYSelect("SELECT * FROM RULEGROUP WHERE RULEGROUPID = :RULEGROUPID");
         query.setDocument(doc);
         query.setParam("RULEGROUPID", "RULEGROUPID", new long[]{1001, 1002});
         
        print("query3", query.getSelectTuple());

    }
    /**
     * print 
     * @return
     */
    static void print(String msg,int node)
    {
        System.out.println(msg + "\n" + Node.writeToString(node, true));

    }
}
