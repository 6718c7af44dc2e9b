package com.melvirel.bre.core;

import com.melvirel.bre.audit.RuleAuditManager;
import com.melvirel.bre.audit.RuleSessionData;
import com.melvirel.bre.audit.RuleTraceTransaction;
import com.melvirel.bre.audit.RuleTraceTransactionImpl;
import com.melvirel.bre.core.nat.CRMLInterpreter;
import com.melvirel.bre.core.nat.RulesetContextImpl;
import com.melvirel.bre.engine.IRuleSet;
import com.melvirel.bre.engine.RuleEngine;
import com.melvirel.bre.engine.RuleSession;
import com.melvirel.bre.engine.TriggerEvents;
import com.melvirel.bre.engine.XObject;
import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Date;

/**
 * This is default implementation of RuleSession interface. RuleSession is the primary class to which all
 * rule based actions will be attractive. This class provides method to add XML node from different application on top of which rules
 * will be executed.
 * 
 * @see ObjContext
 */

public class RuleSessionImpl implements RuleSession
{
	/**
	 * One interpreter instance is shared by every session.
	 */
	private static final CRMLInterpreter   _ENGINE 	= new CRMLInterpreter();
	private static final MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleSessionImpl.class);
	
	private RuleEngine _ruleEngine = null;
	private IRuleSet _ruleset = null;
	private ObjContext _objects = null;
	private RuleSessionData _sessionData = null;
	private RuleTraceTransaction _auditTracer = null;
	private RuleAuditManager _auditMngr = null;
	private String _uriBinding = null;
	private String _orgContext = null;
	/**
	 * This default applies only to sessions built from a ruleset. The other constructor overwrites
	 * it with the value passed in.
	 */
	private String _ruleType = "constraint";
	private TriggerEvents _triggerEvent;
	private Object _transaction = null;
	/**
	 * The id stays "0" unless audit was enabled when the session was created.
	 */
	private String _sessionId = "0";
	private String _user;
	private boolean excecutedActions;
	private boolean assignmentsDone;
    private boolean satisfiedRuleCondition;
	
	public RuleTraceTransaction get_auditTracer() {
		return _auditTracer;
	}

	/**
	 * Constructor to initialize the rule session with all parameters.
	 * 
	 * @param uriBinding Name of object type.
	 * @param ruleType Rule type 
	 * @param triggerEvent Trigger event
	 * @param ruleEngine RuleEngine object
	 */
	protected RuleSessionImpl(String uriBinding, String ruleType, TriggerEvents triggerEvent,RuleEngine ruleEngine)
	{
		_uriBinding = uriBinding;
		_ruleType = ruleType;
		_triggerEvent = triggerEvent;
		_ruleEngine = ruleEngine;
		initAudit();
	}
	
	/**
	 * Constructor to initialize rule session with Ruleset directly. Constructor will be called when rules are already created.
	 * 
	 * @param ruleset
	 * @param ruleEngine
	 */
	protected RuleSessionImpl(IRuleSet ruleset, RuleEngine ruleEngine)
	{
		_ruleEngine = ruleEngine;
		_ruleset = ruleset;
		initAudit();
	}
	
	/**
	 * This method intialize the AuditManager associated with the session.
	 * 
	 */
	private void initAudit()
	{
		// Audit state is read once here. Sessions created while audit is off get no tracer and no
		// session data.
		if(_ruleEngine.isRuleAuditEnabled())
	    {
			_sessionId = Native.createGuid().toString();
			// With audit on, the engine must be a RuleEngineImpl, or this cast throws
			// ClassCastException.
		    _auditMngr  = ((RuleEngineImpl) _ruleEngine).getAuditManager();
		    report();
	    }
	}
	
	/**
	 * This method creates and stores audit session data
	 * 
	 */
	private void report()
	{
		// Start and end are both set now. executeRules overwrites the end time when it finishes.
		_sessionData = new RuleSessionData(_sessionId, _uriBinding,_triggerEvent,_ruleType, new Date(),new Date());
		_auditTracer = new RuleTraceTransactionImpl();
		_auditTracer.addObject(_sessionData);
	}
	
	/**
	 * Returns session identifier associated with this session.
	 * 
	 * @return session identifier
	 */
	@Override
	public String getSessionId()
	{
		return _sessionId;
	}
	
	/**
	 * Returns instance of RuleEngine
	 * 
	 * @return instance of RuleEngine
	 */
	@Override
	public RuleEngine getRuleEngine()
	{
		return _ruleEngine;
	}

	/**
	 * Returns application defined rule type <b>(Default rule type is "constraint")</b>.
	 * 
	 * @return rule type
	 */
	@Override
	public String getRuleType()
	{
		return _ruleType;
	}

	/**
	 * Returns object type name.
	 * 
	 * @return object type name
	 */
	@Override
	public String getUriBinding()
	{
		return _uriBinding;
	}
	
	/**
	 * This method sets the given object as trigger object of session. Any exiting 
	 * object in session will be discarded in this operation.
	 * 
	 * @param object object to be set as trigger
	 */
	@Override
	public void setTriggerObject(XObject object)
	{
		// This builds a new context in the trigger's document. It throws RuntimeException if the
		// trigger has no XML.
		_objects = new ObjContext(object);
	}
	
	/**
	 * This method returns trigger object.
	 * 
	 * @return trigger object
	 */
	@Override
	public XObject getTriggerObject()
	{
		// setTriggerObject must be called first, because the context is null until then.
		return _objects.triggerObject;
	}

	/**
	 * Add object to current session. Whenever object is added into the session another object with same identifier 
	 * will be replaced by new one. Old object is still be available to application.
	 * 
	 * @param object  Object to be added to context.
	 * @return node 
	 */
	@Override
	public int addObject(XObject object)
	{
		// Only setTriggerObject creates the context, so without it nothing is added and 0 is
		// returned.
		if(_objects != null)
			return _objects.addObject(object);
		return 0;
	}

	/**
	 * Method to remove XObject from session. If the object is not exist in the session then the operation
	 * will have no effect over the session.
	 * 
	 * @param object object to be removed
	 */
	@Override
	public void removeObject(XObject object)
	{
		if(_objects != null)
			_objects.removeObject(object);
	}

	/**
	 * Method to remove XObject from session. If the object is not exist in the session then the operation
	 * will have no effect over the session.
	 * 
	 * @param xobjectIdentifer identifier of object to be removed
	 */
	@Override
	public void removeObject(String xobjectIdentifer)
	{
		_objects.removeObject(xobjectIdentifer);
	}

	/**
	 * refresh all the objects available in current session. It is required when node has been removed.
	 * 
	 */
	@Override
	public void refreshXObjects()
	{
		// This runs only after an "assignment" action. The flag is reset, so further calls do
		// nothing until the next assignment.
		if(assignmentsDone)
		{
			_objects.refreshXObects();
			assignmentsDone = false;
		}
	}
	
	/**
	 * Returns XObject for specified identifier.
	 * 
	 * @param xobjectIdentifer identifier of session
	 * @return XObject associated for <b>xobjectIdentifer</b>
	 */
	@Override
	public XObject getObject(String xobjectIdentifer)
	{
		return _objects.getObject(xobjectIdentifer);
	}

	/**
	 * Method return true if the object is a trigger object else false.
	 * 
	 * @param xobjectIdentifer identifier of session
	 * @return true if identifer represent trigger object else false
	 */
	@Override
	public boolean isTriggerObject(String xobjectIdentifer)
	{
		return _objects.isTriggerObject(xobjectIdentifer);
	}
	
	/**
	 * This method is the helper method to lookup for XML element inside objects xml.
	 * 
	 * 
	 * @param tagName node name
	 * @param namespace node namespace
	 * @return node in context
	 */
	@Override
	public int getXmlObjectFromContext(String tagName, String namespace)
	{
		return _objects.getElementFromObjectNode(tagName, namespace);
	}

	/**
	 * This method returns the objects representation inside engine.
	 * 
	 * @return objects representation inside engine
	 */
	@Override
	public int getObjectContext()
	{
		return _objects._objectsNode;
	}

	/**
	 * Set the transaction context of rule.This transaction is used during rule action execution.
	 * 
	 * @param transaction transaction object
	 */
	@Override
	public void setTransactionContext(Object transaction)
	{
		_transaction = transaction;
	}

	/**
	 * Returns the transaction context of rule.This transaction is used during rule action execution.
	 * 
	 * @return transaction object.
	 */
	@Override
	public Object getTransactionContext()
	{
		return _transaction;
	}
	
	@Override
	public IRuleSet getRuleSet()
	{
		return _ruleset;
	}
	
	/**
	 * Returns cord user associated with session.
	 * 
	 * @return CORD user
	 */
	@Override
	public String getUser()
	{
		return _user;
	}
	
	/**
	 * Set the cord user associated with this session.
	 * 
	 * @param user CORD user
	 */
	@Override
	public void setUser(String user)
	{
		_user = user;
		// The org context is the text after the second comma, e.g. "a,b,c,d" gives "c,d". With
		// fewer than two commas the whole user string is kept. A null user throws
		// NullPointerException.
		_orgContext = _user.substring(_user.indexOf(",",_user.indexOf(",")+1)+1);
	}
	
	/**
	 * Method to release all the rule specific resources.
	 */
	protected void release()
	{
		// A second call returns here.
		if(_ruleset == null)
			return;
		_ruleset.cleanup();
		_ruleset = null;
	}
	
	/**
	 * Method to execute all the rules on given object. This method fails if objects are not added to the 
	 * session through RuleSession.addObject method or rule is set on object type.
	 * 
	 * @throws RuleExecutionException if method fails to lookup for rules or rule execution fails. 
	 */
	@Override
	public void executeRules() throws RuleExecutionException
	{
		if(_objects == null)
		{
		    RuleExecutionException re = new RuleExecutionException("ObjectsContext is not set for rule execution");
		    if(logger.isEnabled(Severity.ERROR))
		    {
		    	logger.log(Severity.ERROR, re);
		    }
		    throw re;
		}
		
		int objectsNode = _objects.getObjects();
		if(objectsNode == 0)
		{	
		    RuleExecutionException re = new RuleExecutionException("ObjectsContext is empty");
		    if(logger.isEnabled(Severity.ERROR))
		    {
		    	logger.log(Severity.ERROR, re);
		    }
		    throw re;
		}

		int rulesetNode;
		// URI-bound sessions fetch the ruleset anew on every call. Ruleset-built sessions use the
		// one given at construction, which release clears after the first run, so later calls
		// return early.
		if(_uriBinding != null)
			_ruleset = _ruleEngine.getRuleRepository().getRuleset(_uriBinding,_orgContext,_ruleType,_triggerEvent);
		
		if(_ruleset == null)
		{
		    if(logger.isEnabled(Severity.DEBUG))
		    	logger.log(Severity.DEBUG,"RuleSession.executeRules() :- No ("+_ruleType+") type of "+
		    			"rules defined on source type (" +_uriBinding + ") for the ("+_triggerEvent+") event");
		    return;
		}

        rulesetNode = _ruleset.getRulesetNode();

        if(rulesetNode == 0){
        	if(logger.isEnabled(Severity.DEBUG))
        		logger.log(Severity.DEBUG,"RuleSession.executeRules() :- No ("+_ruleType+") type of "+
					"rules are executable on source type (" +_uriBinding + ") for the ("+_triggerEvent+") event");
        	return;
		}

        RulesetContextImpl rulesetContext = new RulesetContextImpl(this,_ruleEngine.getRuleRepository(),_auditTracer);
        try{
            //ruleset node must be part of objects node document
            rulesetNode = changeDocumentContext(_ruleset.getRulesetNode(),Node.getDocument(objectsNode));
            // changeDocumentContext deleted the source tree, so the ruleset must hold the copy
            // from now on.
            _ruleset.setRulesetNode(rulesetNode);
            _ENGINE.evaluate(rulesetNode, objectsNode, rulesetContext);
            refreshXObjects();//refresh all the new objects
        }finally{
            // This block runs even when evaluation throws, so audit data is written and the
            // ruleset is released in both cases.
            if(_ruleEngine.isRuleAuditEnabled() && _sessionData != null)
            {
            	_sessionData.setSessionEndTime(new Date());
            	_auditMngr.execute(_auditTracer);
            }
            // This is read before release, which cleans up the ruleset. It is true when any rule
            // condition carries result='1'.
            this.satisfiedRuleCondition = RuleXPathUtil.firstMatch(rulesetNode, "descendant-or-self::rule/if/condition[@result='1']") > 0;
            release();
        }
	}

	/**
	 * Utility method to change the document context of given node.
	 * 
	 * @param node node for which context is to be changed
	 * @param doc document to which context needs to be changed
	 * @return node with new document context.
	 */
	private int changeDocumentContext(int node, Document doc)
	{
	    // The namespace is null when the node has a namespace URI and an empty string when it has
	    // none.
	    String namespace = null;
	    if(Node.getNamespaceURI(node) == null)
	        namespace = "";
	    // A temporary parent in the target document receives the copy.
	    int iDummy = doc.createElementNS("dummy",null,null,namespace,0);
	    // Passing the node as both ends copies only this node and its subtree.
	    Node.duplicateAndAppendToChildren(node, node, iDummy);
	    
	    // The whole source tree is deleted, or only the node when it has no root. The caller's
	    // handle is invalid afterwards.
	    int iRootNode = Node.getRoot(node);
	    if(iRootNode != 0)
		Node.delete(iRootNode);
	    else
		Node.delete(node);
	    
	    // The copy is detached before its temporary parent is deleted, so it survives as a free
	    // node of doc.
	    node = Node.getFirstChildElement(iDummy);
	    Node.unlink(node);
	    Node.delete(iDummy);

	    return node;
	}

	/**
	 * Method return true if any action is executed as part of current session else false.
	 * 
	 * @return true  If action is executed as part of session. Otherwise false
	 */
	@Override
	public boolean actionExecuted()
	{
		return excecutedActions;
	}
	
	/**
	 * Method to intimate state change.
	 * 
	 * @param actionName name of action that has change the state.
	 */
	@Override
	public void setActionExecuted(String actionName)
	{
		excecutedActions = true;
		// Only "assignment" marks the objects for refresh. A null name throws
		// NullPointerException.
		if(actionName.equals("assignment"))
			assignmentsDone = true;
		
	}
	
    @Override
    public boolean hasSatifiedRuleCondition(){
        return satisfiedRuleCondition;
    }
	
	/**  
	 * cleanup all the resources and make sure resources can be safely removed by GC.
	 */
	@Override
	public void cleanUp()
	{
		// A trigger object must have been set. This releases every XObject and the objects XML.
		_objects.cleanup();
	}
}
