package com.melvirel.bre.core.actions;

import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.transport.MessageOptions;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * It is responsible for performing the SOAP operation specified in the rule action.
 * methodName = Name of the SOAP method to be invoked.
 * namespace = Namespace of the SOAP method.
 * bodyBlock = This is the node which contains all the parameters in an XML format.
 *
 */
public class SoapMethod
  extends RuleAction
  {
    String namespace;
    String soapNode;
    String methodName;
    int bodyBlock;

    private static Connector _oConnector;
    private static LDAPDirectory _oLDAPDirectory = null;

    final static private MelvirelLogger _LOGGER =
      MelvirelLogger.getMelvirelLogger(SoapMethod.class);
    /**
     * One connector and one directory are shared by all instances and opened once at class load.
     * Creation failures are logged and not rethrown, so the class still loads.
     */
    static
      {
        try
          {
            if (_oLDAPDirectory == null)
              {
                _oLDAPDirectory = new LDAPDirectory();
                if (_oConnector == null)
                  {
                    _oConnector = Connector.getInstance("Rule-Action Engine");
                    _oConnector.setDocPerThreadConfig(1);
                    _oConnector.open();
                  }
              }
          }
        catch (Exception oException)
          {
            if(_LOGGER.isEnabled(Severity.FATAL))
            {
                _LOGGER.log(Severity.FATAL, "Could not create a connector for SOAP RPC Actions",oException);
            }
          }
      }

    /**
     * <code>SoapMethod</code> constructor.
     *
     * @param userName
     * @param namespace
     * @param soapNode
     * @param methodName
     * @param bodyBlock
     */
    public SoapMethod(
      String userName,
      String namespace,
      String soapNode,
      String methodName,
      int bodyBlock)
      {
        this.userName = userName;
        this.namespace = namespace;
        this.soapNode = soapNode;
        this.methodName = methodName;
        this.bodyBlock = bodyBlock;
        
        if (_LOGGER.isEnabled(Severity.INFO)) {
            _LOGGER.log(Severity.INFO,"SoapMethod()...user : "+userName+" namespace "+namespace+" soapNode : "+soapNode+" Methodname "+methodName+"  bodyBlock "+bodyBlock);
        }
      }

    public SoapMethod getSOAPMethod()
      {
        return this;
      }

    /**
     * Fire-and-forget: any response that still comes back is deleted right away.
     */
    public void execute()
      {
        int result = sendSOAPRequest(false);
        if( result > 0)
          Node.delete(result);
      }

    /**
     * This method is responsible for sending the SOAP request,
     * and the result, if needed will be returned back.
     *
     * @param needResponse
     * @return
     */
    public int sendSOAPRequest(boolean needResponse)
      {
        // Builds the envelope, sends it and frees the request nodes. Without needResponse the
        // message is sent with no reply, unless auditing or INFO logging needs the response; in
        // that case the method still returns a response. A returned response node is owned by the
        // caller.
        int iEnvelope = 0;
        int response = 0;
        try
          {
            String component = null;
            // Reopens the shared connector if it was closed since the last send.
            if (_oConnector.isClosed())
              {
                _oConnector.open();
              }

            // Should look for the SOAP node target from the namespace
            //-----------------------------------------
            String organisation =
              DN.getDN(userName).getParent().getParent().toString();
            // With no explicit SOAP node, the target is looked up by organisation, namespace and
            // method. The organisation is the user's DN two levels up, e.g. cn=u,cn=users,o=org
            // gives o=org.
            if (soapNode == null || soapNode.equals(""))
              {
                component =
                  _oLDAPDirectory.findSOAPNode(
                    organisation,
                    namespace,
                    methodName);
              }
            else
              {
                component = soapNode;
              }

            // If body block already carries a header then reuse it
            //-------------------------------------------------------
            int iHeaderNode =
                RuleXPathUtil.firstMatch(bodyBlock, "self::SOAP:Envelope/SOAP:Header");
            // A body that is already an envelope with a non-empty header is sent as is; only a
            // reply-to address is added when it is missing or empty.
            if (Node.getFirstChildElement(iHeaderNode) != 0)
              {

                // If reply to is unspecified in the header then we specify it
                //--------------------------------------------------------------
                Document doc = Node.getDocument(iHeaderNode);
                int replyNode =
                  RuleXPathUtil.firstMatch(iHeaderNode, "./header/sender/reply-to");
                String address = _oConnector.getMiddleware().getAddress();
                if (replyNode != 0)
                {
                    String replyData = Node.getData(replyNode);
                    if (replyData==null || replyData.equals("")) {
                        int senderNode =
                                RuleXPathUtil.firstMatch(iHeaderNode, "./header/sender");
                        doc.createTextElement("reply-to", address, senderNode);
                    }
                }
                else {
                    int senderNode =
                            RuleXPathUtil.firstMatch(iHeaderNode, "./header/sender");
                    doc.createTextElement("reply-to", address, senderNode);
                }

                // Envelope and body are the same node here, so the cleanup deletes it only once.
                iEnvelope = bodyBlock;
              }
            // else create a new header
            // -----------------
            else
              {
                // Why we have two iEnvelopes..
                //---------------------------
                // Even if bodyBlock contains a SOAP envelope, the SOAP envelope does not contain header block
                // and so we have to use the envelope got from createSOAPMessage to get a new attached header
                int iBody = _oConnector.createSOAPMessage(component, null);
                // The connector builds the envelope for the resolved component; its sender user is
                // overwritten below with this action's user.
                iEnvelope = Node.getParent(iBody);
                int soapBody = 0;
                if (bodyBlock > 0) {
                    soapBody =
                  RuleXPathUtil.firstMatch(bodyBlock, ".//SOAP:Body");
                }
                // If bodyBlock is an envelope, the first element in its Body becomes the payload;
                // otherwise bodyBlock itself is the payload.
                int bodyNode = soapBody > 0 ? Node.getFirstChildElement(soapBody) : bodyBlock;
                bodyBlock = bodyNode;
                if (_LOGGER.isEnabled(Severity.INFO))
                  {
                    _LOGGER.log(Severity.INFO, "Setting the User in SOAP request as : " + userName);
                  }
                // Set the right sender for the SOAP message instead of the 
                // default user that is set by the 'createSOAPMessage' call to the connector
                Node.setDataElement(
                  RuleXPathUtil.firstMatch(iEnvelope, "./Header/header/sender"),
                  "user",
                  userName);

                // Append the bodyBlock to iBody to get complete envelope
                //--------------------------------------------------
                if ("".equals(Node.getAttribute(bodyBlock, "xmlns", "")))
                  Node.setAttribute(bodyBlock, "xmlns", namespace);

                // The payload is copied into the new Body, so deleting bodyBlock in the cleanup
                // does not touch the envelope being sent.
                Node.duplicateAndAppendToChildren(bodyBlock, bodyBlock, iBody);

                if (_LOGGER.isEnabled(Severity.INFO))
                  {
                    _LOGGER.log(Severity.INFO, "Executing SOAP method : " + Node.writeToString(iEnvelope, true));
                  }
              }
            // Send the SOAP message
            //----------------------
            if(!needResponse && (this.ruleEngine == null || !this.ruleEngine.isRuleAuditEnabled()) && !_LOGGER.isEnabled(Severity.INFO))
                _oConnector.send(iEnvelope, MessageOptions.NON_TRANSACTIONAL_NO_REPLY);
            else
              {
                // Waiting for the reply is needed for the caller, for auditing or for logging. The
                // audit then records both request and response.
                response = _oConnector.sendAndWait(iEnvelope);
                
                if (_LOGGER.isEnabled(Severity.INFO))
                {
                  _LOGGER.log(Severity.INFO, "Response of SOAP method : " + Node.writeToString(response, true));
                }

                this.generateAuditData (iEnvelope, response);
              }
          }
        catch (Exception oException)
          {
            if(_LOGGER.isEnabled(Severity.ERROR))
            {
                _LOGGER.log(Severity.ERROR,"Exception in executing soap method ",oException);
            }
            // Return the exception as response when the caller needs one
            //----------------------
            if (needResponse)
              {
                // The caller gets an <exception> element holding the exception text in place of a
                // response. Without needResponse, 0 is returned.
                String expString = oException.toString();
                response =
                  Node.getDocument(bodyBlock).createTextElement(
                    "exception",
                    expString);
              }
            //------------------------------------------------------------------------
            this.generateAuditData (iEnvelope,oException.getMessage());
            // Audit data is written on failure too, which also releases the waiting count.
            return response;
          }
        finally
          {
            // Don't forget to clean up.
            //-----------------------------
            if (bodyBlock != iEnvelope && bodyBlock != 0)
              {
                // The request nodes are freed on success and on failure. bodyBlock is reset to 0,
                // so this instance cannot send the same body again.
                Node.delete(bodyBlock);
                bodyBlock = 0;
              }
            if (iEnvelope != 0)
              {
                Node.delete(iEnvelope);
                iEnvelope = 0;
              }
          }
        return response;
      }
    
    public boolean hasSOAPMethod()
    {
        return true;
    }

    public String getDescription()
      {
        return "Action:SoapMethod;Methodname:" + this.methodName;
      }

    public int getMessage()
      {
        return bodyBlock;
      }
  }
