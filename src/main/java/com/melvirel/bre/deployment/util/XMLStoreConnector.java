/*
 * Sends XMLStore requests over a SOAP connector and returns the results as integer node handles.
 * Each request method builds XML text around the caller's key, parses it into a node and attaches
 * it under the method element from createSOAPMethod. It then sends that element's parent with
 * sendAndWait. The fetch methods return the first child of the reply's old element, while the put
 * and delete methods return the whole reply handle; all five return -1 for a null or empty key and
 * 0 when a listed exception is caught. Every instance shares one static Document, and some methods
 * replace it with their connector's document. main runs these methods in test mode from
 * command-line selectors.
 */
package com.melvirel.bre.deployment.util;

import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;

/**
 * This class is meant for interacting with the XMLStore. XML Objects can be stored in,
 * fetched from and deleted from the XMLStore.
 */
public class XMLStoreConnector 
{
    /** Connector for XMLStore */
    private Connector   oConnector;

    /** Document */
    private static Document oDocument    = new Document();
    
    /** Namespace */
    private static final String XMLSTORENAMESPACE   = "http://schemas.melvirel.com/1.0/xmlstore";
    /** GetXMLObject method */
    private static final String GETXMLMETHOD        = "GetXMLObject";
    /** UpdateXMLObject method */
    private static final String UPDATEXMLMETHOD     = "UpdateXMLObject";
    /** The XMLObject key start with the 'isv' version */
    private static final String GETXMLSTART         = "<key version='isv'>";
    /** The XMLObject key start */
    private static final String XMLSTART            = "<key>";
    /** The XMLStore object key closure*/
    private static final String GETXMLEND           = "</key>";
    /** The GetXMLObject response part. */
    private static final String GETXMLOBJECT        = "//GetXMLObjectResponse/tuple/old";
    /** Logger */
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(XMLStoreConnector.class);
    
    /** Determine whether we are running in test mode */
    private boolean     isTest = false;
    
    /**
     * Keeps no per-instance state. The shared static document is rebuilt only when it is null, and
     * the fetch, put-in-folder and delete methods later replace it with their connector's
     * document, so a new instance does not reset what earlier calls left there.
     */
    public XMLStoreConnector()
    {
        if (oDocument==null)
           oDocument = new Document ();
    }
    
    /** Fetch the XMLObject stored in the XMLStore with the given key. The version attribute 
     *  is 'isv'
     *  @param  sKey    key to search for
     *  @return int     parsed XMLObject or an error code
     */
    public int getXmlByKey (
        String sKey)
    {
        // Every handle starts at 0. This is the value returned when the Throwable catch stops the
        // method before iResponse is set, which is the same as the failure code the listed
        // exceptions produce.
        int iResponse       = 0;
        int iDummyBody      = 0;
        int iRequestMaker   = 0;
        int iEnvelope       = 0;
        int iFullResponse   = 0;
        String sRequestMaker = "";
        
        // Check whether the key value was not empty
        if ((null == sKey) || ("".equals(sKey)))
        {
            // The -1 result marks a rejected key without any round trip, so callers can tell it
            // apart from 0, which means the request itself failed.
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "Key for fetching the XMLObject is null.Returning -1");
            return -1;
        }
        
        // Create the connector and build the SOAP request
        try
        {
            // Switches the shared static document to this connector's document. Every later
            // parseString call, including those in the two-argument methods and in other
            // instances, uses it until another method switches it again.
            oConnector = Connector.getInstance("XML Store Get");
            oDocument  = oConnector.getDocument();
            // Skips opening when this instance is already open, so repeated fetches do not call
            // open() again.
            if (!oConnector.isOpen())
               oConnector.open();
            // Gets the handle of the GetXMLObject method element, under which the key element is
            // attached. Its parent is what gets sent.
            iDummyBody = oConnector.createSOAPMethod(XMLSTORENAMESPACE, GETXMLMETHOD);
            
            StringBuffer oStringBuffer = new StringBuffer();
            
            //Create the final message format
            oStringBuffer.append(GETXMLSTART);
            // With key "/a/b" the finished text is "<key version='isv'>/a/b</key>". The key goes
            // in as raw text between the fixed start and end tags.
            oStringBuffer.append(sKey);
            oStringBuffer.append(GETXMLEND);
            sRequestMaker = oStringBuffer.toString();
            // Parses the text into the current shared document and returns the handle of its root
            // key element.
            iRequestMaker = oDocument.parseString(sRequestMaker);
            // Attaches the key element under the method element through the duplicate-and-append
            // call, unlike the two-argument fetch, which appends the parsed node directly.
            Node.duplicateAndAppendToChildren(iRequestMaker, 0, iDummyBody);
            // The method element's parent is the node passed to sendAndWait, so this has to run
            // after createSOAPMethod and after the key is attached.
            iEnvelope = Node.getParent(iDummyBody);
            
            if (isTest)
               Node.writeToString(iEnvelope, true);

            // Keeps the handle of the full reply. Only the part taken out of it below is returned.
            iFullResponse = oConnector.sendAndWait(iEnvelope);
            // Returns the stored object itself, not its wrapper: for a reply holding
            // GetXMLObjectResponse/tuple/old/cpc, the first match is old and its first child is
            // cpc.
            iResponse = Node.getFirstChild(RuleXPathUtil.firstMatch(iFullResponse,GETXMLOBJECT));
        }
        catch (ExceptionGroup melvirelExcept)
        {
            // Each listed exception is logged and sets the result to 0, which callers test for
            // together with -1. Stack traces print only when isTest is set.
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "WCP Exception occurred when fetching the XMLObject :" + melvirelExcept.toString());
            if (isTest)
                melvirelExcept.printStackTrace();
            iResponse = 0;
        }
        catch (DirectoryException ldapError)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "LDAP Exception occurred when fetching the XMLObject :" + ldapError.toString());
           if (isTest)
              ldapError.printStackTrace();
           iResponse = 0;
        }
        catch (XMLException badXML)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "XMLException occurred when fetching the XMLObject :" + badXML.toString());
           if (isTest)
              badXML.printStackTrace();
           iResponse = 0;
        }
        catch (UnsupportedEncodingException encodeExcept)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"UnsupportedEncodingException occurred when fetching the XMLObject :" + encodeExcept.toString());
           if (isTest)
              encodeExcept.printStackTrace();
           iResponse = 0;
        }
        catch (TimeoutException timeOut)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"Request to XMLStore timed-out :" + timeOut.toString());
           if (isTest)
              timeOut.printStackTrace();
           iResponse = 0;
        }
        catch (Throwable e)
        {
            // Any other failure returns the response as it stands
        }

        return iResponse;
    }

    /** Fetch the XMLObject stored in the XMLStore with the given key and version.
     *  @param  sKey    key to search for
     *  @param  sVersionAttribute   Value of the version attribute
     *  @return int     parsed XMLObject or an error code
     */
    public int getXmlByKey (
        String sKey,
        String sVersionAttribute)
    {
        // Works like the one-argument fetch, except that the version attribute comes from the
        // caller and the connector setup differs.
        int iResponse       = 0;
        int iDummyBody      = 0;
        int iRequestMaker   = 0;
        int iEnvelope       = 0;
        int iFullResponse   = 0;
        String l_str_requestMaker = "";
        
        // Check whether the key value was not empty
        if ((null == sKey) || ("".equals(sKey)))
        {
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "Key for fetching the XMLObject is null.Returning -1");
            return -1;
        }
        
        // Create the connector and build the SOAP request
        try
        {
            // Uses a different connector instance and opens it even if it is already open. It does
            // not take the connector's document, so parsing below uses whatever document is
            // currently shared.
            oConnector = Connector.getInstance("CPC Connector");
            oConnector.open();
            iDummyBody = oConnector.createSOAPMethod(XMLSTORENAMESPACE, GETXMLMETHOD);
            
            StringBuffer oStringBuffer = new StringBuffer();
            
            //Create the final message format
            oStringBuffer.append(sVersionAttribute != null ? "<key version='" + sVersionAttribute + "'>" : XMLSTART);
            oStringBuffer.append(sKey);
            oStringBuffer.append(GETXMLEND);
            l_str_requestMaker = oStringBuffer.toString();
            iRequestMaker = oDocument.parseString(l_str_requestMaker);
            // Appends the parsed key node itself under the method element, with no duplicate made.
            Node.appendToChildren(iRequestMaker, iDummyBody);
            iEnvelope = Node.getParent(iDummyBody);
            
            if (isTest)
            {
               // In test mode the whole envelope is printed before sending, which shows the exact
               // request text.
               System.out.println("SOAP Request  : \n" + Node.writeToString(iEnvelope, true));
            }
            
            iFullResponse = oConnector.sendAndWait(iEnvelope);
            // Same extraction as the one-argument fetch: the first child of the first tuple/old
            // match under GetXMLObjectResponse.
            iResponse = Node.getFirstChild(RuleXPathUtil.firstMatch(iFullResponse,GETXMLOBJECT));
        }
        catch (ExceptionGroup melvirelExcept)
        {
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "WCP Exception occurred when fetching the XMLObject :" + melvirelExcept.toString());
            if (isTest)
                melvirelExcept.printStackTrace();
            iResponse = 0;
        }
        catch (DirectoryException ldapError)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "LDAP Exception occurred when fetching the XMLObject :" + ldapError.toString());
           if (isTest)
              ldapError.printStackTrace();
           iResponse = 0;
        }
        catch (XMLException badXML)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "XMLException occurred when fetching the XMLObject :" + badXML.toString());
           if (isTest)
              badXML.printStackTrace();
           iResponse = 0;
        }
        catch (UnsupportedEncodingException encodeExcept)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"UnsupportedEncodingException occurred when fetching the XMLObject :" + encodeExcept.toString());
           if (isTest)
              encodeExcept.printStackTrace();
           iResponse = 0;
        }
        catch (TimeoutException timeOut)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"Request to XMLStore timed-out :" + timeOut.toString());
           if (isTest)
              timeOut.printStackTrace();
           iResponse = 0;
        }
        catch (Throwable e)
        {
            // Any other failure returns the response as it stands
        }

        return iResponse;
    }

    
    
    /** Creates a node on the given location.
     *  @param  sKey        The key
     *  @param  iXmlObject    The XML data
     *  @return     The response as returned by the XMLStore
     */
    public int putXmlObjectInFolder (
        String sKey,
        int   iXmlObject) 
    {
        // Writes an object under the given key with the version fixed to 'isv'. It returns the
        // full reply handle, not an extracted child.
        int iResponse       = 0;
        int iDummyBody      = 0;
        int iRequestMaker   = 0;
        int iEnvelope       = 0;
        String l_str_requestMaker = "";
       
        // Check whether the key value was not empty
        if ((null == sKey) || ("".equals(sKey)))
        {
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "Key for fetching the XMLObject is null.Returning -1");
            if (isTest)
                System.out.println("The Key value is null");
            return -1;
        }
        
        // Create the connector
        try
        {
            // Uses its own connector instance and switches the shared document to that connector's
            // document before parsing, as the one-argument fetch does.
            oConnector = Connector.getInstance("XML Store Register");
            oDocument  = oConnector.getDocument();
            if (!oConnector.isOpen())
               oConnector.open();
            // UpdateXMLObject is the method used both for this write and for the delete below.
            iDummyBody = oConnector.createSOAPMethod(XMLSTORENAMESPACE, UPDATEXMLMETHOD);
            
            StringBuffer oStringBuffer = new StringBuffer();
             
            //Create the final message format
            oStringBuffer.append("<tuple key=\"" + sKey + "\"" +
                                 " version=\"isv\" unconditional=\"true\">");
            // The caller's node is written out to text and embedded. Key "/x" with object <cpc/>
            // gives <tuple key="/x" version="isv" unconditional="true"><new><cpc/></new></tuple>.
            oStringBuffer.append("<new>" + Node.writeToString (iXmlObject, false) + "</new>");
         
            oStringBuffer.append("</tuple>");
            l_str_requestMaker = oStringBuffer.toString();            
            // The text is parsed back into the shared document, so the caller's object may live in
            // any document.
            iRequestMaker      = oDocument.parseString(l_str_requestMaker);
            // Attaches by duplication, the same way as the one-argument fetch.
            Node.duplicateAndAppendToChildren(iRequestMaker, 0, iDummyBody);
            iEnvelope          = Node.getParent(iDummyBody);

            if (isTest)
            {
                System.out.println("SOAP Request  : \n" + Node.writeToString(iEnvelope, true));    
            }
            
            // Send the SOAP Request
            iResponse = oConnector.sendAndWait(iEnvelope);

            // The logged and returned value is the whole reply envelope from sendAndWait, so
            // callers get more than the stored object.
            if (logger.isEnabled(Severity.INFO))
                logger.log(Severity.INFO, "This is the response received from the XMLStore : " + Node.writeToString (iResponse, false));
 
        }
        catch (ExceptionGroup melvirelExcept)
        {
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "WCP Exception occurred when putting the XMLObject :" + melvirelExcept.toString());
            if (isTest)
                melvirelExcept.printStackTrace();
            iResponse = 0;
        }
        catch (DirectoryException ldapError)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "LDAP Exception occurred when fetching the XMLObject :" + ldapError.toString());
           if (isTest)
              ldapError.printStackTrace();
           iResponse = 0;
        }
        catch (XMLException badXML)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "XMLException occurred when putting the XMLObject :" + badXML.toString());
           if (isTest)
              badXML.printStackTrace();
           iResponse = 0;
        }
        catch (UnsupportedEncodingException encodeExcept)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"UnsupportedEncodingException occurred when putting the XMLObject :" + encodeExcept.toString());
           if (isTest)
              encodeExcept.printStackTrace();
           iResponse = 0;
        }
        catch (TimeoutException timeOut)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"Request to XMLStore timed-out :" + timeOut.toString());
           if (isTest)
              timeOut.printStackTrace();
           iResponse = 0;
        }
        catch (Throwable e)
        {
            // Any other failure returns the response as it stands
        }

        return iResponse;
    }

    /** Creates a node on the given location.
     *  @param  sKey        The key
     *  @param  iXmlObject    The XML data
     *  @param  sVersion     Value for the version attribute
     *  @return     The response as returned by the XMLStore
     */
    public int putXmlObject (String sKey,
                             int iXmlObject, 
                             String sVersion)
    {
        // Same write as putXmlObjectInFolder, except that the version is the caller's choice and
        // may be left out.
        int iResponse       = 0;
        int iDummyBody      = 0;
        int iRequestMaker   = 0;
        int iEnvelope       = 0;
        String l_str_requestMaker = "";
        
        // Check whether the key value was not empty
        if ((null == sKey) || ("".equals(sKey)))
        {
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "Key for creating the XMLObject is null.Returning -1");
            if (isTest)
                System.out.println("The Key value is null");
            return -1;
        }
        
        // Create the connector
        try
        {
            // Opens unconditionally and keeps the shared document as it is, like the two-argument
            // fetch.
            oConnector = Connector.getInstance("CPC Connector");
            oConnector.open();
            iDummyBody = oConnector.createSOAPMethod(XMLSTORENAMESPACE, UPDATEXMLMETHOD);
            
            StringBuffer oStringBuffer = new StringBuffer();
             
            //Create the final message format
            oStringBuffer.append("<tuple key=\"" + sKey + "\"");
            // With a null version the attribute is left out entirely. Key "/k" and object <a/>
            // give <tuple key="/k" unconditional="true"><new><a/></new></tuple>.
            if (sVersion != null)
                oStringBuffer.append(" version=\"" + sVersion + "\"");
            
            //Replace the node if necessary
            oStringBuffer.append(" unconditional=\"true\"><new>" + Node.writeToString (iXmlObject, false) + "</new>");
            
            // Closes the tuple that was opened with the key attribute. The new element is closed
            // in the append before it.
            oStringBuffer.append("</tuple>");
            l_str_requestMaker = oStringBuffer.toString();            
            iRequestMaker      = oDocument.parseString(l_str_requestMaker);
            // Appends the parsed tuple node directly under the UpdateXMLObject element.
            Node.appendToChildren(iRequestMaker, iDummyBody);
            iEnvelope          = Node.getParent(iDummyBody);

            if (isTest)
                System.out.println("SOAP Request  : \n" + Node.writeToString(iEnvelope, true));    
            
            // Send the SOAP Request
            iResponse = oConnector.sendAndWait(iEnvelope);

            // Logs the full reply. The same handle is the return value.
            if (logger.isEnabled(Severity.INFO))
                logger.log(Severity.INFO, "This is the response received from the XMLStore : " + Node.writeToString (iResponse, false));
            // Test mode also prints the reply with the flag set to true, as every test-mode print
            // of an envelope in this method does.
            if (isTest)
                System.out.println("SOAP Response: \n" + Node.writeToString(iResponse, true));
        }
        catch (ExceptionGroup melvirelExcept)
        {
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "WCP Exception occurred when putting the XMLObject :" + melvirelExcept.toString());
            if (isTest)
                melvirelExcept.printStackTrace();
            iResponse = 0;
        }
        catch (DirectoryException ldapError)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "LDAP Exception occurred when fetching the XMLObject :" + ldapError.toString());
           if (isTest)
              ldapError.printStackTrace();
           iResponse = 0;
        }
        catch (XMLException badXML)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "XMLException occurred when putting the XMLObject :" + badXML.toString());
           if (isTest)
              badXML.printStackTrace();
           iResponse = 0;
        }
        catch (UnsupportedEncodingException encodeExcept)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"UnsupportedEncodingException occurred when putting the XMLObject :" + encodeExcept.toString());
           if (isTest)
              encodeExcept.printStackTrace();
           iResponse = 0;
        }
        catch (TimeoutException timeOut)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"Request to XMLStore timed-out :" + timeOut.toString());
           if (isTest)
              timeOut.printStackTrace();
           iResponse = 0;
        }
        catch (Throwable e)
        {
            // Any other failure returns the response as it stands
        }

        return iResponse;
    }

    /** Deletes the node on the given location.
     *  @param  sKey        The key
     *  @param  sVersion     Value for the version attribute
     *  @return     The response as returned by the XMLStore
     */
    public int deleteXmlObject ( String sKey,
                                 String sVersion)
    {
        // Deletes in two round trips: a GetXMLObject to read lastModified, then an UpdateXMLObject
        // whose new element is empty. Returns -1 for a null or empty key, 0 when the fetch finds
        // nothing or one of the listed exceptions is caught, otherwise the response envelope of
        // the delete.
        int iDeleteResponse = 0;
        // The request handles start at 0. iDeleteResponse keeps 0 on every early return and on
        // every caught failure.
        int iDummyBody      = 0;
        int iRequestMaker   = 0;
        int iEnvelope       = 0;
        String l_str_requestMaker  = "";
       
        // Check whether the key value was not empty
        if ((null == sKey) || ("".equals(sKey)))
        {
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "Key for fetching the XMLObject is null.Returning -1");
            if (isTest)
                System.out.println("The Key value is null");
            return -1;
        }
        
        // Create the connector
        try
        {
            // Fetch the XMLObject
            int iResponse = getXmlByKey(sKey, sVersion);
            // Test mode prints the fetched object before the check below, so it is printed even
            // when the fetch gave 0.
            if (isTest)
               System.out.println("iResponse" + Node.writeToString(iResponse, true));
            // Nothing fetched, so there is nothing to delete
            if (iResponse <= 0)
               return 0;
            
            // Get the last modified attribute 
            int iParent = Node.getParent(Node.getParent(iResponse));
            // iResponse is the child of old, so its parent is old and its grandparent is tuple.
            // lastModified is read from that tuple element of the fetch reply.
            String sLastModified = Node.getAttribute(iParent,"lastModified");
            if (isTest)
               System.out.println("sLastModified" + sLastModified + "\niParent" +
                         Node.writeToString(iParent,true));
             
            // Delete the XMLObject based on the last modified attribute
            oConnector = Connector.getInstance("XML Store Delete");
            // Switches the shared document to the delete connector's document before the request
            // text is parsed.
            oDocument  = oConnector.getDocument();
            // Opens without checking isOpen, as the versioned fetch and put do.
            oConnector.open();
            // UpdateXMLObject is used again. What makes the request a delete is its empty new
            // element.
            iDummyBody = oConnector.createSOAPMethod(XMLSTORENAMESPACE, UPDATEXMLMETHOD);
            
            StringBuffer oStringBuffer = new StringBuffer();
             
            //Create the final message format
            oStringBuffer.append("<tuple key=\"" + sKey + "\" lastModified=\"" + sLastModified + "\"");
            // Key "/k", lastModified "L" and version null give <tuple key="/k"
            // lastModified="L"><new/></tuple>. A non-null version adds version="..." before the
            // closing bracket.
            if (sVersion != null)
                oStringBuffer.append(" version=\"" + sVersion + "\"");
            // No unconditional attribute is sent here. The request carries the lastModified value
            // read back from the fetch instead.
            oStringBuffer.append("><new/></tuple>");
            
            l_str_requestMaker = oStringBuffer.toString();
            if (isTest)
               System.out.println("l_str_requestMaker" + l_str_requestMaker);
            // Parses into the document switched in above and returns the tuple element's handle.
            iRequestMaker      = oDocument.parseString(l_str_requestMaker);
            Node.appendToChildren(iRequestMaker, iDummyBody);
            // The envelope is the method element's parent, the same as in every other request
            // method.
            iEnvelope          = Node.getParent(iDummyBody);

            if (isTest)
                System.out.println("SOAP Request  : \n" + Node.writeToString(iEnvelope, true));    

            // Send the SOAP Request
            iDeleteResponse = oConnector.sendAndWait(iEnvelope);

            // The value returned to the caller is this full reply handle.
            if (logger.isEnabled(Severity.INFO))
                logger.log(Severity.INFO, "This is the response received from the XMLStore : " + Node.writeToString (iDeleteResponse, false));
            if (isTest)
                System.out.println("SOAP Response: \n" + Node.writeToString(iDeleteResponse, true));
        }
        catch (ExceptionGroup melvirelExcept)
        {
            // Exceptions from the fetch are handled inside getXmlByKey, so the ones reaching these
            // handlers come from the steps after it.
            if (logger.isEnabled(Severity.ERROR))
                logger.log(Severity.ERROR, "WCP Exception occurred when putting the XMLObject :" + melvirelExcept.toString());
            if (isTest)
                melvirelExcept.printStackTrace();
            iDeleteResponse = 0;
        }
        catch (DirectoryException ldapError)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "LDAP Exception occurred when fetching the XMLObject :" + ldapError.toString());
           if (isTest)
              ldapError.printStackTrace();
           iDeleteResponse = 0;
        }
        catch (XMLException badXML)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR, "XMLException occurred when putting the XMLObject :" + badXML.toString());
           if (isTest)
              badXML.printStackTrace();
           iDeleteResponse = 0;
        }
        catch (UnsupportedEncodingException encodeExcept)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"UnsupportedEncodingException occurred when putting the XMLObject :" + encodeExcept.toString());
           if (isTest)
              encodeExcept.printStackTrace();
           iDeleteResponse = 0;
        }
        catch (TimeoutException timeOut)
        {
           if (logger.isEnabled(Severity.ERROR))
              logger.log(Severity.ERROR,"Request to XMLStore timed-out :" + timeOut.toString());
           if (isTest)
              timeOut.printStackTrace();
           iDeleteResponse = 0;
        }
        catch (Throwable e)
        {
            // Any other failure returns the response as it stands
        }

        return iDeleteResponse;
    }

    
    /**
     * Runs one request in test mode, chosen by the first character of args[0]. With no arguments
     * it fetches a fixed key. '1' with two arguments fetches args[1], '3' with three arguments
     * fetches args[1] at version args[2], and '2' with two arguments puts a fixed object under
     * args[1]. '4' deletes a fixed key and '5' puts a fixed object with no version. Whichever
     * branch runs, the last step exits with status 1.
     */
    public static void main(String[] args) throws Exception
    {
        String sFuncinfoKey = "";
        int iResponse = 0;
        String sResponse = null;
        
        // No arguments
        if (args.length == 0)
        {
            sFuncinfoKey = "/Melvirel/CPC/mapper/FuncInfo";
            XMLStoreConnector testConnector = new XMLStoreConnector();
            // Setting isTest turns on the request, response and stack-trace printing in the method
            // called.
            testConnector.isTest = true;
            iResponse = testConnector.getXmlByKey(sFuncinfoKey);
            // The result is printed only when it is neither of the two failure codes, 0 and -1.
            if (iResponse != 0 && iResponse != -1)
            {
                sResponse = Node.writeToString (iResponse, true);
                System.out.println("The XML Object :\n" + sResponse);
            }
        }
        else
        {
            // Read the first argument and determine the selection
            if (args[0].charAt(0) == '1' && args.length==2)
            {
                // With "1 /k" the key is "/k" and the fetch uses version 'isv'.
                sFuncinfoKey = args[1];
 
                XMLStoreConnector testConnector = new XMLStoreConnector();
                testConnector.isTest = true;
                iResponse = testConnector.getXmlByKey(sFuncinfoKey);
                if (iResponse != 0 && iResponse != -1)
                {
                    sResponse = Node.writeToString (iResponse, true);
                    System.out.println("The XML Object :\n" + sResponse);
                }
            }
            else if (args[0].charAt(0) == '3' && args.length==3)
            {
                sFuncinfoKey = args[1];
            
                XMLStoreConnector testConnector = new XMLStoreConnector();
                testConnector.isTest = true;
                // With "3 /k v1" this calls getXmlByKey("/k", "v1"), so the request carries
                // version='v1'.
                iResponse = testConnector.getXmlByKey(sFuncinfoKey, args[2]);
                if (iResponse != 0 && iResponse != -1)
                {
                    sResponse = Node.writeToString (iResponse, true);
                    System.out.println("The XML Object :\n" + sResponse);
                }
            }
            // Only XMLStore folder key
            else if (args[0].charAt(0) == '2' && args.length==2)
            {
                String sKey = args[1];
                 
                String sDefaultFile = "<cpc><soapprocessor>Target soap processor</soapprocessor>" +                   
                                      "<shareusers>Shared Roles</shareusers></cpc>";
                // A separate local document holds the default object. putXmlObjectInFolder writes
                // the node out to text, so it does not have to share the static document.
                Document oDocument = new Document();
                int iDefaultFile = oDocument.parseString(sDefaultFile);
                
                XMLStoreConnector testConnector   = new XMLStoreConnector();
                testConnector.isTest            = true;
                // Puts the default cpc object under args[1] with version 'isv'.
                iResponse                       = testConnector.putXmlObjectInFolder(sKey, iDefaultFile);
                if (iResponse != 0 && iResponse != -1)
                {
                    sResponse = Node.writeToString (iResponse, true);                    
                    System.out.println("Response from XMLStore :\n" + sResponse);
                }
                else 
                    System.out.println("Response from putXMLObjectInFolder : " + iResponse);
            }
            else if (args[0].charAt(0) == '4')
            {
                String l_str_XMLKey = "/Melvirel/cpc/deployment/test";
                System.out.println("Here") ;               
                XMLStoreConnector testConnector   = new XMLStoreConnector();
                testConnector.isTest            = true;
                // A null version makes the fetch send a plain <key> element, and the delete tuple
                // carries no version attribute.
                iResponse                       = testConnector.deleteXmlObject(l_str_XMLKey,null);
                if (iResponse != 0 && iResponse != -1)
                {
                    sResponse = Node.writeToString (iResponse, true);                                      
                    System.out.println("Response from XMLStore :\n" + sResponse);
                }
                else 
                    System.out.println("Response from putXMLObjectInFolder : " + iResponse);
            }
            else if (args[0].charAt(0) == '5')
            {                
                String l_str_XMLKey = "/Melvirel/cpc/deployment/test";
                
                // The default object here differs from selector '2' only in the soapprocessor
                // text.
                String sDefaultFile = "<cpc><soapprocessor>just soap processor</soapprocessor>" +                   
                                      "<shareusers>Shared Roles</shareusers></cpc>";
                Document oDocument = new Document();
                int iDefaultFile = oDocument.parseString(sDefaultFile);
                
                XMLStoreConnector testConnector   = new XMLStoreConnector();
                testConnector.isTest            = true;
                // Writes the object with no version attribute, using the unconditional write built
                // in putXmlObject.
                iResponse                       = testConnector.putXmlObject(l_str_XMLKey, iDefaultFile,null);
                if (iResponse != 0  && iResponse != -1)
                {
                    sResponse = Node.writeToString (iResponse, true);                    
                    System.out.println("Response from XMLStore :\n" + sResponse);
                }
                else 
                    System.out.println("Response from putXMLObjectInFolder : " + iResponse);
            }
            else
                System.out.println("Invalid number of arguments.See Usage documentation");
            
        }
        
        // All done, get out the building!
        System.exit(1);
    }    
}
