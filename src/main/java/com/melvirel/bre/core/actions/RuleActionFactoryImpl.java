package com.melvirel.bre.core.actions;

import com.melvirel.bre.engine.ExpressionInterpreter;
import com.melvirel.bre.engine.RuleEngineFactory;
import com.melvirel.bre.engine.exception.ExpressionEvaluationException;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Rule Action Factory
 *
 */
public class RuleActionFactoryImpl extends RuleActionFactory
  {

    public static final String ACTION_BIZ_PROCESS = "flow";
    public static final String ACTION_NOTIFICATION = "inbox";
    public static final String ACTION_SOAP_RPC = "soaprpc";
    public static final String ACTION_ABORT = "abort";
    /**
     * Set by every populateMessage call to the setting of the last message's rule.
     */
    public static boolean ruleIsXPath = true;
    private static ExpressionInterpreter expressionInterpreter = RuleEngineFactory.getInstance().getExpressionInterpreter();

    private static final MelvirelLogger _LOGGER =
      MelvirelLogger.getMelvirelLogger(RuleActionFactoryImpl.class);

    /**
     * Creates a new RuleActionFactoryImpl object.
     */
    protected RuleActionFactoryImpl()
      {
        super();
      }

    /**
     * This function will create the instances of rule action
     * based on the given type of action.
     *
     * @param actionNode XML node containing action specific information.
     * @param objectsNode the current context of the rule.
     * @param user The user for which action is to be executed.
     *
     * @return RuleAction created rule action object.
     */
    public RuleAction createRuleAction(
      int actionNode,
      int objectsNode,
      String user)
      {
        boolean infoEnabled = _LOGGER.isEnabled(Severity.INFO);
        if (infoEnabled)
          {
            _LOGGER.log(Severity.INFO, "createRuleAction...Action node : " + Node.writeToString(actionNode, true) + "Objects node : " + Node.writeToString(objectsNode, true) + " user : " + user);
          }

        // node should contain valid action
        if (actionNode == 0)
          {
            if (infoEnabled)
              {
                _LOGGER.log(Severity.ERROR, "Can not create a rule action from a zero node");
              }

            // A zero handle means there is no action element, so this is rejected with an
            // exception rather than returning null.
            throw new RuntimeException(
              "Action node is zero, can not create a rule action");
          }

        if (_LOGGER.isEnabled(Severity.INFO))
          {
            // right now we are just having only the default
            _LOGGER.log(Severity.INFO, "Creating DEFAULT rule action");
          }

        RuleAction action = null;

        // Dispatch is on the element name. inbox and soaprpc become SoapMethod and flow becomes
        // BizProcess. Any other name, including abort, is logged and null is returned.
        String actionName = Node.getName(actionNode);

        if (ACTION_NOTIFICATION.equals(actionName))
          {
            if (_LOGGER.isEnabled(Severity.INFO))
              {
                _LOGGER.log(Severity.INFO, "Action is INBOX");
              }

            // Inbox actions always call DeliverMessage in the notification namespace. soaprpc
            // reads method and namespace from the action node, defaulting to "".
            action = createSoapAction(actionNode, objectsNode, user, true);
          }
        else if (ACTION_SOAP_RPC.equals(actionName))
          {
            if (_LOGGER.isEnabled(Severity.INFO))
              {
                _LOGGER.log(Severity.INFO, "Action is SOAPRpc");
              }
            action = createSoapAction(actionNode, objectsNode, user, false);
          }
        else if (ACTION_BIZ_PROCESS.equals(actionName))
          {
            if (_LOGGER.isEnabled(Severity.INFO))
              {
                _LOGGER.log(Severity.INFO, "Action is PROCESS");
              }
            action = createBizProcess(actionNode, objectsNode, user);
          }
        else 
        {
        	if (_LOGGER.isEnabled(Severity.ERROR))	{
                    _LOGGER.log(Severity.ERROR, "Do not understand the type of action "+ actionName);
        	}
        }

        return action;
      }

    /**
     * Create an Instance of BizProcess
     */
    private RuleAction createBizProcess(
      int actionNode,
      int objectsNode,
      String user)
      {
        BizProcess action = null;

        //retrieve the details of the operation from the actionNode
        int parametersNode =
          RuleXPathUtil.firstMatch(actionNode, ".//parameters");

        // A missing processname or modelspace yields "", which is then inserted into the request
        // as is.
        String processName =
          Node.getDataElementNS(parametersNode, "processname", "*", "");

        String modelSpace =
          Node.getDataElementNS(parametersNode, "modelspace", "*", "");

        String messageName =
          "";

        //populate the replacement values for the message if necessary.
        int message =
          populateMessage(Node.getElement(parametersNode, "message"), objectsNode);

        //now create the action and send it back.
        action = new BizProcess(processName, messageName, message, user, modelSpace);
        // Read from this action's own rule, not from the static flag another thread may set.
        action.setRuleIsXpath(isRuleIsXPath(getRuleNode(parametersNode)));
        return action;
      }

    /**
     * Create an instance of a soap method
     *
     */
    private RuleAction createSoapAction(
      int actionNode,
      int objectsNode,
      String user,
      boolean isInbox)
      {
        // Method name
        //---------------
        String methodname =
          isInbox
            ? "DeliverMessage"
            : Node.getDataElementNS(actionNode, "method", "*", "");

        // Namespace
        //    -----------------
        String namespace =
          isInbox
            ? "http://schemas.melvirel.com/1.0/notification"
            : Node.getDataElementNS(actionNode, "namespace", "*", "");

        // Message
        //     ----------------
        int parametersNode =
          RuleXPathUtil.firstMatch(actionNode, ".//parameters");
        int message = populateMessage(parametersNode, objectsNode);

        // All done
        return new SoapMethod(user, namespace, "", methodname, message);
      }

    // This method will populate the contents of a message with the actual values 
    // for the replacement parameters
    private int populateMessage(int parametersNode, int objectsNode)
      {
        // Get the rule node to understand whether the objects should be used as
        // objects or as documents.
        int ruleNode = getRuleNode(parametersNode);
        // Paths are evaluated on copies, so the rule definition and the caller's objects are not
        // modified. All copies are deleted before returning.
        int copyOfParametersNode = Node.duplicate(parametersNode);
        int copyOfObjectsNode = Node.duplicate(objectsNode);
        int copyOfMetaInfoNode = Node.duplicate(getMetaInfo(ruleNode));
        // Only a rule whose usexpath is exactly "true" uses XPath. A rule without it, or
        // parameters not under any rule, uses the older expression syntax.
        boolean isXPath = isRuleIsXPath(ruleNode);
        ruleIsXPath = isXPath;
        
        int breReplaceMentNode = 0;

        // The message is either the first child element of the parameters, or else their text
        // parsed as XML. Empty text yields 0, meaning no message.
        int messageNode = Node.getFirstElement(copyOfParametersNode);
        if (messageNode == 0)
          {
            // The message is given as text, so parse it into a node
            String smsg = Node.getData(copyOfParametersNode);
            if (smsg == null || smsg.equals(""))
              {
                Node.delete(copyOfParametersNode);
                Node.delete(copyOfObjectsNode);
                Node.delete(copyOfMetaInfoNode);
                return 0;
              }
            // Parsed into the original parameters' document, so the parsed message does not belong
            // to the copy deleted below.
            Document document = Node.getDocument(parametersNode);

            try
              {
                messageNode = document.parseString(smsg);
              }
            catch (Exception e)
              {
                _LOGGER.log(Severity.ERROR, e);
              }
          }

        // Now that the real message node has been obtained
        // do the search for XPath / XQuery expressions within the message
        int[] iPaths = RuleXPathUtil.match(messageNode, ".//path");

        // Only logs; a message with no path elements is returned unchanged.
        if (iPaths == null || iPaths.length == 0)
          {
            if (_LOGGER.isEnabled(Severity.DEBUG))
              {

                _LOGGER.log(Severity.DEBUG, "No dynamic values speicified in the message");
              }
          }

        // Each <path> element holds an expression. It is evaluated against the copied objects into
        // a brereplacementparameter element, whose children are copied relative to the path node
        // before the path node is deleted.
        for (int i = 0; iPaths != null && i < iPaths.length; i++)
          {
            int iPath = iPaths[i];
            String sPath = Node.getData(iPath);
            if (_LOGGER.isEnabled(Severity.DEBUG))
              {
                _LOGGER.log(Severity.DEBUG, "Path is : " + sPath);
              }

            if (sPath != null && !sPath.equals(""))
              {
                try
                  {
                    // XPath rules assign through evaluateXPathAssignment with the rule's metainfo.
                    // Other rules evaluate the text "brereplacementparameter = " followed by the
                    // path.
                    if (isXPath) {
                        expressionInterpreter.evaluateXPathAssignment(
                                "brereplacementparameter",
                                sPath,
                                copyOfObjectsNode,
                                copyOfMetaInfoNode);
                        breReplaceMentNode =
                                Node.getElement(copyOfObjectsNode, "brereplacementparameter");
                    } else {
                        expressionInterpreter.evaluateExpression(
                                "brereplacementparameter = "+sPath,
                                copyOfObjectsNode);
                        breReplaceMentNode =
                                Node.getElement(copyOfObjectsNode, "brereplacementparameter");
                    }                                            
                  }
                catch (ExpressionEvaluationException e)
                  {
                    _LOGGER.log(Severity.ERROR, e);
                  }
              }

            // Replace the path node with the evaluated value, if any
            if (iPath != 0)
              {
                // Reset to 0 after use, so a later path whose evaluation throws does not reuse
                // this result. Such a path is simply removed without a replacement.
                if (breReplaceMentNode > 0)
                  {
                    Node.duplicateAndAdd(
                      Node.getFirstChild(breReplaceMentNode),
                      Node.getLastChild(breReplaceMentNode),
                      iPath);

                    Node.delete(breReplaceMentNode);
                    breReplaceMentNode = 0;
                  }
                // Now we can just delete this path node
                Node.delete(iPath);
                iPath = 0;
              }
          } // end of for loop for iPaths

        if (_LOGGER.isEnabled(Severity.INFO)) {
            _LOGGER.log(Severity.INFO, "Message is : " + Node.writeToString(messageNode, true));
        }

        // Detaches the message before the parameters copy is deleted; otherwise deleting the copy
        // would also free the returned message. The caller owns the returned node.
        Node.unlink(messageNode);

        if (copyOfParametersNode != 0)
          Node.delete(copyOfParametersNode);
        if (copyOfObjectsNode != 0)
          {
            Node.delete(copyOfObjectsNode);
            copyOfObjectsNode = 0;
          }
        if (copyOfMetaInfoNode != 0)
          {
            Node.delete(copyOfMetaInfoNode);
            copyOfMetaInfoNode = 0;
          }

        return messageNode;
      } // end of method populateMessage()

    // This method will return the rule node by traveling from parametersNode
    // reached the rule node in the metadata
    private int getRuleNode(int paramNode)
      {

        // Walks up the ancestors until an element named rule; the result is not positive when no
        // such ancestor exists.
        int ParentNode = paramNode;
        while (ParentNode > 0 && !Node.getName(ParentNode).equals("rule"))
          {
            ParentNode = Node.getParent(ParentNode);
          } // end of while loop

        return ParentNode;
      } // end of getRuleNode method
    
   // This method will return the metainfo node 
    private int getMetaInfo(int ruleNode)
    {
        
        if (ruleNode > 0)
          {
            // self::rule restricts the match to the given rule's own metainfo child.
            return RuleXPathUtil.firstMatch(ruleNode, "self::rule/metainfo");
        }
        
        return 0;
    } // end of getMetaInfoNode method
 
    private boolean isRuleIsXPath(int ruleNode)
    {      
        if (ruleNode > 0)
        {
            int xPathNode = RuleXPathUtil.firstMatch(ruleNode, "self::rule/usexpath");
            
            if(xPathNode != 0)
            {
                String checkXPath = Node.getData(xPathNode);
                // Only the exact text "true" counts; "TRUE" or surrounding whitespace mean false.
                if(checkXPath.equals("true"))
                    return true;
            }
        }
        return false;
    } 

  } // end of RuleActionFactoryImpl class
