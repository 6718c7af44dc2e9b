/*
 * Builds an ExecuteProcess request that names a business process and model space and carries a
 * rule's message node, then hands it to a SoapMethod for sending. The constructor only stores the
 * values. getSOAPMethod calls getBPMSoapRequest and copies this action's audit fields onto a new
 * SoapMethod, so execute and sendSOAPRequest each build and send a fresh request. The ruleIsXpath
 * flag, set after construction, decides whether the request is marked as redirected.
 */
package com.melvirel.bre.core.actions;

import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

public class BizProcess extends RuleAction
  {

    String procesName;
    String messageName;
    /**
     * Node handle of the message that getBPMSoapRequest appends inside the request's message
     * element.
     */
    int messageXml;
    String modelSpace;

    //indicates whether rule is xpath or old type
    private boolean ruleIsXpath = true;

    private static final String BPM_NS = "http://schemas.melvirel.com/bpm/execution/1.0";
    // For remote invocation of a business process, we need the method name as 
    // ExecuteProcess in the namespace as
    // http://schemas.melvirel.com/bpm/execution/1.0
    private static final String BPM_METHOD = "ExecuteProcess";
    private static final MelvirelLogger _LOGGER =
      MelvirelLogger.getMelvirelLogger(BizProcess.class);

    /**
     * The four fragments are joined around processName and modelSpace; the message element is left
     * empty so the message node can be appended into it afterwards.
     */
    private static final String bizProcessSOAPHeader =
      "<ExecuteProcess xmlns=\"http://schemas.melvirel.com/bpm/execution/1.0\"><type>definition</type><receiver>";
    private static final String bizProcessMessage =
      "</receiver><source>RULE-ENGINE</source><message>";
    private static final String bizProcessModelSpace =
      "</message><modelSpace>";
    private static final String bizProcessTailEnd =
     "</modelSpace></ExecuteProcess>";

    public BizProcess(String processName, String messageName, int message, String userName, String modelSpace)
      {
        this.procesName = processName;
        this.messageName = messageName;
        this.messageXml = message;
        this.userName = userName;
        this.modelSpace = modelSpace;
        if (_LOGGER.isEnabled(Severity.INFO))
          {
            _LOGGER.log(Severity.INFO, "Action : Invoke a business process");
            _LOGGER.log(Severity.INFO, "Invoke a business process...processName : " + processName + "  messageName : " + messageName + "  message : " +  message + " user : " + userName);
          }
      }

    private SoapMethod getSOAPMethod()
      {
        SoapMethod requestProcess = null;
        if (_LOGGER.isEnabled(Severity.INFO))
          {
            _LOGGER.log(Severity.INFO, "Executing rule action for invoking a process : "+getDescription());
          }
        // An empty SOAP node makes SoapMethod look up the target in the directory from the
        // namespace and method name.
        requestProcess =
          new SoapMethod(this.userName, BPM_NS, "", BPM_METHOD, getBPMSoapRequest());
        // The inner method reports this action's audit data, which removes the wait that
        // setRuleSession added for this action.
        requestProcess.ruleEngine = this.ruleEngine;
        requestProcess.auditTracer = this.auditTracer;
        requestProcess.auditActionIdentifier = this.auditActionIdentifier;
        return requestProcess;
      }

    /**
     * Returns 0 when messageXml has no document. For process name P1 and model space M the parsed
     * request is ExecuteProcess with receiver P1, source RULE-ENGINE, an empty message and
     * modelSpace M, and messageXml is then appended under message. If parsing or appending fails,
     * the error is logged and whatever handle was parsed so far, possibly 0, is returned.
     */
    public int getBPMSoapRequest()
      {
        int soapRequest = 0;
        Document document = Node.getDocument(this.messageXml);
        int nodeHandle = 0;
        if (document != null)
          {
            try
              {
                soapRequest = document.parseString(bizProcessSOAPHeader + procesName + bizProcessMessage + bizProcessModelSpace + modelSpace + bizProcessTailEnd);
                nodeHandle = Node.getElement(soapRequest, "message");
                Node.appendToChildren(this.messageXml, nodeHandle);
                // Rules that do not use XPath get an extra redirected element set to true.
                if(!ruleIsXpath)
                    Node.createTextElement("redirected","true",soapRequest);
              }
            catch (Exception e)
              {
                _LOGGER.log(Severity.ERROR, e);
                return soapRequest;
              }
          }
        return soapRequest;
      }

    public boolean hasSOAPMethod()
      {
        return true;
      }

    public int sendSOAPRequest(boolean needResponse)
      {
        return this.getSOAPMethod().sendSOAPRequest(needResponse);
      }
    
    public void setRuleIsXpath(boolean isXpath)
    {
        this.ruleIsXpath = isXpath;
    }
    
   public boolean getRuleIsXpath()
    {
        return ruleIsXpath;
    }

    /**
     * Exceptions from building or sending are logged at ERROR level and not rethrown.
     */
    public void execute()
      {
        try
          {
            getSOAPMethod().execute();
          }
        catch (Exception e)
          {
            if (_LOGGER.isEnabled(Severity.ERROR))
              {
                _LOGGER.log(Severity.ERROR, "Exception while executing rule action : Business Process ",e);
              }
          }
      }

    public String getDescription()
      {
        return "Action:BizProcess;Process Name:" + this.procesName;
      }
    
    public int getMessage()
      {
        return messageXml;
      }
}
