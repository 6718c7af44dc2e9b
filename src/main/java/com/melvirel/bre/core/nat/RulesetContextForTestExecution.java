package com.melvirel.bre.core.nat;

import com.melvirel.bre.core.actions.RuleAction;
import com.melvirel.bre.core.actions.RuleActionFactory;
import com.melvirel.bre.exceptions.FireRuleException;
import com.melvirel.bre.repository.IRule;
import com.melvirel.bre.repository.RuleRepository;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.util.expression.RulesetContext;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Callback context for test runs. Passive rules are resolved only through the repository,
 * preconditions always succeed, and actions run only when executeActions is true.
 */
public class RulesetContextForTestExecution implements RulesetContext
{
    private static final MelvirelLogger _LOGGER = MelvirelLogger.getMelvirelLogger(RulesetContextForTestExecution.class);

    /**
     * One action manager, created at class load, is shared by every instance of this class.
     */
    private static final ActionManager _actionManager = new ActionManager();

    private String user = null;

    private RuleRepository ruleRepository = null;

    private  DBConnectionPool connectionPool = null;
    
    private boolean executeActions = false;
    
    public RulesetContextForTestExecution(RuleRepository ruleRepository, DBConnectionPool connectionPool, String user,boolean executeActions)
    {
        this.user = user;
        this.ruleRepository = ruleRepository;
        this.connectionPool = connectionPool;
        this.executeActions = executeActions;
    }

    public void publishStatus(int ruleNode, int result, int errorNode)
    {
    }

    /**
     * Handles an action by reading the action node & objects node. Actions are only
     * executed when executeActions is set; SOAP actions are sent synchronously and their
     * message and response are appended to the action node.
     *
     * @return Always 0.
     *
     * @see com.valmeren.util.expression.RulesetContext#handleAction(int, int, int)
     */
    public int handleAction(int actionNode, int objectsNode, int errorNode)
    {
        if (_LOGGER.isEnabled(Severity.INFO))
        {
            _LOGGER.log(Severity.INFO, "ActionNode : " + Node.writeToString(actionNode, true));
            _LOGGER.log(Severity.INFO, "objectsNode : " + Node.writeToString(objectsNode, true));
        }
        
        //Initially set the return value to 0
        int ret = 0;

        Exception ex = null;
        
        String ationName = Node.getName(actionNode);
                
        boolean ruleFactoryAction = false;
        
        // "empty" and "assignment" actions are never dispatched. When executeActions is false, no
        // action of any kind is run.
        if((!"empty".equals(ationName)) && (!"assignment".equals(ationName)) && 
        		executeActions)
        {
	        RuleActionFactory factory = RuleActionFactory.getInstance();
	        RuleAction ruleAction = factory.createRuleAction(actionNode, objectsNode, user);
	        if (ruleAction != null)
	        {
	            if (ruleAction.hasSOAPMethod())
	            {
	                // The request message is copied under a new "message" child only when the
	                // action holds a positive message node, so the action node shows what was
	                // sent.
	                if (ruleAction.getMessage() > 0)
	                {
	                    Node.duplicateAndAppendToChildren(ruleAction.getMessage(), 0, Node.createElement(
	                            "message", actionNode));
	                }
	                int response = ruleAction.sendSOAPRequest(true);
	                if (response != 0)
	                {
	                    // The first element inside the SOAP Body is the payload. It is moved under
	                    // a new "response" child and the rest of the envelope is deleted.
	                    int soapresponse = Node.getFirstChildElement(
	                            Node.getElementNS(response, "Body",
	                                    "http://schemas.xmlsoap.org/soap/envelope/"));
	                    if (soapresponse > 0)
	                    {
	                        Node.appendToChildren(soapresponse,
	                                Node.createElement("response", actionNode));
	                        Node.delete(response);
	                    }
	                    else
	                    {
	                        Node.appendToChildren(response, soapresponse, Node.createElement("response",
	                                actionNode));
	                    }
	                }
	            }
	            else
	            {
	                // Non-SOAP factory actions go to the shared action manager and produce no
	                // "response" child.
	                _actionManager.execute(ruleAction);
	            }
	            ruleFactoryAction = true;
	        } 
        }
        
        if (ex != null)
        {
            if(_LOGGER.isEnabled(Severity.ERROR))
            	_LOGGER.log(Severity.ERROR, ex);
        }        

        return ret;
    }

    /**
     * This method will refer the passive rule and replace it on the XML Node under the actionNode.
     *
     * @param actionNode
     * @param errorNode
     * @return the ruleset node appended to the action node, 0 if the rule is not available,
     * or -1 in case of an exception during execution.
     *
     * @see com.valmeren.util.expression.RulesetContext#fireRule(int, int)
     */
    public int fireRule(int actionNode, int errorNode)
    {
        if (_LOGGER.isEnabled(Severity.INFO))
        {
            _LOGGER.log(Severity.INFO, "Executing passive rule... actionNode : " + Node.writeToString(actionNode, true));
        }

        int ret = 0;

        try
        {
            // Any exception from the lookup becomes -1, with its message written under errorNode.
            ret = fireRule(actionNode);
        }
        catch (Exception e)
        {
            if (_LOGGER.isEnabled(Severity.ERROR))
            {
                _LOGGER.log(Severity.ERROR, e);
            }
            appendError(e, errorNode);
            ret = -1;
        }

        return ret;
    }

    private int fireRule(int fireRuleNode)throws FireRuleException
    {
        Document doc = Node.getDocument(fireRuleNode);

        int rulesetNode = 0;

        IRule rule = null;

        String ruleId = "";

        // Get the optional 'version' from the Axl <actionxml>
        String version = Node.getDataElement(fireRuleNode, "version", "1.0");

        // Get mandatory ruleid from the Axl <actionxml>
        ruleId = Node.getDataElement(fireRuleNode, "ruleid", "");

        // A missing version is looked up as "1.0" and a missing ruleid as an empty string. The
        // lookup uses only the repository.
        try
        {
        	// Get the executable rule based on the ruleid and version.
        	rule = ruleRepository.getPassiveRule(ruleId, version);
        	
            if (rule == null)
            {
                if (_LOGGER.isEnabled(Severity.INFO))
                {
                    _LOGGER.log(Severity.INFO, "Rule is either not available or not executable");
                }

                /*
                 * No exception is thrown when the rule is not found. Instead, enabled=false
                 * is set on the action node when it has a single child, so that the action
                 * is skipped.
                 */
                int actionNode = Node.getParent(fireRuleNode);
                // The action is disabled only when the fire-rule node is its sole child. With
                // siblings present, the action stays enabled and just this rule is skipped.
                int noOfActions = Node.getNumChildren(actionNode);
                if (noOfActions == 1)
                {
                    Node.setAttribute(actionNode, "enabled", "false");
                }
                // 0 tells the caller there is no ruleset node to evaluate.
                return 0;
            }

            // Create a new temporary ruleset.
            rulesetNode = doc.createElement("ruleset");

            // Get the rule in XML.
            int ruleNode = rule.toCRML(doc);
            // Move the rule content under the ruleset node.
            if (rule.isMultiple())
            {
                // For a multiple rule, every child of the CRML root from first to last is moved
                // and the root itself is left behind. For a single rule, the root is moved as a
                // whole.
                Node.appendToChildren(Node.getFirstChild(ruleNode), Node.getLastChild(ruleNode),
                        rulesetNode);
            }
            else
            {
                Node.appendToChildren(ruleNode, ruleNode, rulesetNode);
            }

            // Append the rule XML to the fire rule node.
            Node.appendToChildren(rulesetNode, rulesetNode, fireRuleNode);

            
            // The returned node is now a child of fireRuleNode.
            return rulesetNode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (_LOGGER.isEnabled(Severity.ERROR))
            {
                _LOGGER.log(Severity.ERROR, e);
            }
            // Repository and XML failures alike leave here as FireRuleException. The public
            // fireRule turns them into -1.
            throw new FireRuleException(e.getMessage(), e);
        }
    }

    /**
     * Preconditions are not processed during test execution.
     *
     * @return Always 0.
     *
     * @see com.valmeren.util.expression.RulesetContext#processPrecondition(int, int, int)
     */
    public int processPrecondition(int preconditionNode, int objectsNode, int errorNode)
    {
        if (_LOGGER.isEnabled(Severity.INFO))
        {
            _LOGGER.log(Severity.INFO, "Precondition will not be processed for test execution : " + Node.writeToString(preconditionNode, true) +
            		" objectsNode : " + Node.writeToString(objectsNode, true));
        }

        //We will just return with success as these precondition cannot be tested as such 

        return 0;
    }


    private void appendError(Exception e, int errorNode)
    {
        // The message is added as an "elem" text child, so errorNode must belong to a document.
        Node.getDocument(errorNode).createTextElement("elem", e.getMessage(), errorNode);
    }
}
