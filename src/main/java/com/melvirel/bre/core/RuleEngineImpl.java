package com.melvirel.bre.core;

import com.melvirel.bre.audit.RuleAuditManager;
import com.melvirel.bre.base.Ruleset;
import com.melvirel.bre.engine.Action;
import com.melvirel.bre.engine.AuditListner;
import com.melvirel.bre.engine.PreconditionProcessor;
import com.melvirel.bre.engine.RuleEngine;
import com.melvirel.bre.engine.RuleEngineProperties;
import com.melvirel.bre.engine.RuleSession;
import com.melvirel.bre.engine.TriggerEvents;
import com.melvirel.bre.persistence.RuleRepositoryImpl;
import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.repository.IRule;
import com.melvirel.bre.repository.RuleRepository;
import com.melvirel.bre.util.DataConvertor;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * This is default implementation of RuleEngine interface.
 * 
 * @see RuleEngine
 */

public final class RuleEngineImpl implements RuleEngine
{
	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleEngineImpl.class);

	private Configuration _configuration = null;
	private RuleRepository _ruleRepository = null;

	private RuleAuditManager _auditManager = null;
	private DBConnectionPool _connectionPool = null;
	private PreconditionProcessor _preProcessor = null;
	private AuditListner _auditListner = null;

	private boolean _ruleAudit = false;
	private boolean _publishAudit = false;
	private String hostIdentifier = null;
	
	/* Registered Action Classes */
	private Hashtable<String,Constructor> actionHandlers; 

	/**
	 * Constructs a Rule Engine from a configuration object. The configuration object contains all the settings required by the
	 * Rule Engine to perform its duties and uses the default Rule Repository (RuleRepositoryImpl)
	 * 
	 * @param configuration Rule Engine configuration settings.
	 * @see Configuration
	 */
	public RuleEngineImpl(Configuration configuration)
	{
		_configuration = configuration;
		try
		{
			// Any failure building the default repository is logged and rethrown unchecked, so
			// this constructor never returns an engine without a repository.
			init(new RuleRepositoryImpl(_configuration));
		}
		catch (Exception e)
		{
			if (logger.isEnabled(Severity.FATAL))
			{
				logger.log(Severity.FATAL, "RuleRepository initialisation failed ", e);
			}
			throw new RuntimeException("Failed to configure the RuleRepository due to exception " + e.getMessage(), e);
		}
	}

	/**
	 * Constructs a Rule Engine by with a RuleRepository object.
	 * 
	 * @param ruleRepository Rule Repository object
	 * @see RuleRepository
	 */
	public RuleEngineImpl(RuleRepository ruleRepository)
	{
		init(ruleRepository);
	}

	/**
	 * Helper method that configures the Rule Engine, initiates audit manager.
	 * 
	 * @param ruleRepository
	 */
	private void init(RuleRepository ruleRepository)
	{
		_ruleRepository = ruleRepository;
		// parseBoolean yields false for a missing value or for anything other than "true" in any
		// case, so audit and publishing default to off.
		_ruleAudit = Boolean.parseBoolean(ruleRepository.getConfiguration().getRuleEngineProperty(RuleEngineProperties.RULE_AUDIT));
		_publishAudit = Boolean.parseBoolean(ruleRepository.getConfiguration().getRuleEngineProperty(RuleEngineProperties.PUBLISH_AUDIT));
		if (logger.isEnabled(Severity.DEBUG))
		{
			logger.log(Severity.DEBUG, "Rule audit : " + _ruleAudit + "   Publish audit information : " + _publishAudit);
		}

		// The pool must be fetched before the audit manager below is built on it.
		_connectionPool = _ruleRepository.getConnectionPool();
		
		actionHandlers = new Hashtable<String, Constructor>();

		// With audit off at start, no audit manager exists until enableRuleAudit creates one.
		if (isRuleAuditEnabled())
		{
			_auditManager = new RuleAuditManager(_connectionPool);
		}
	}

	/**
	 * Returns the Rule Repository object used by this Rule Engine.
	 * 
	 * @return Rule Repository.
	 */
	@Override
	public RuleRepository getRuleRepository()
	{
		return _ruleRepository;
	}

	/**
	 * Returns a new session for the Rule Engine.
	 * 
	 * @param ruleType Rule Type.
	 * @param uriBinding Session object type.
	 * @param triggerEvent Trigger Event. For possible values of trigger event @see RuleTrigger.
	 * 
	 * @return RuleSession Rule session.
	 * @see RuleSession 
	 * @see RuleTrigger
	 */
	@Override
	public RuleSession createRuleSession(String ruleType, String uriBinding, int triggerEvent)
	{
		return new RuleSessionImpl(uriBinding, ruleType, DataConvertor.convertIntToTriggerEvent(triggerEvent), this);
	}
	
	/**
	 * Returns a new session for the Rule Engine.
	 * 
	 * @param ruleType Rule Type.
	 * @param uriBinding Session object type.
	 * @param triggerEvent Trigger Event. For possible values of trigger event @see TriggerEvents
	 * 
	 * @return RuleSession Rule session.
	 * @see RuleSession 
	 * @see TriggerEvents
	 */
	@Override
	public RuleSession createRuleSession(String ruleType, String uriBinding, TriggerEvents triggerEvent)
	{
		RuleSessionImpl ruleSession = new RuleSessionImpl(uriBinding, ruleType, triggerEvent, this);
		if (logger.isEnabled(Severity.DEBUG))
		{
			logger.log(Severity.DEBUG," Rule session crated. uriBinding : "
					+ uriBinding + " ruleType" + ruleType + "  triggerEvent" + triggerEvent);
		}
		return ruleSession;
	}

	/**
	 * Returns a new session for the Rule Engine.
	 * 
	 * @param rules Array of rules (@see IRule)
	 * 
	 * @return RuleSession Rule session.
	 */
	@Override
	public RuleSession createRuleSession(IRule[] rules)
	{
		// Create a session initialized with a Ruleset, and without URIBinding, type of rule and trigger event
		return new RuleSessionImpl(new Ruleset(rules), this);
	}
	
	/**
	 * Sets the precondition processor.
	 * 
	 * @param preProcessor Processor that checks if the rule engine can initiate.
	 */
	@Override
	public void setPreconditionProcessor(PreconditionProcessor preProcessor)
	{
		_preProcessor = preProcessor;
		if (logger.isEnabled(Severity.DEBUG))
		{
			logger.log(Severity.DEBUG, "PreconditionProcessor : " + _preProcessor);
		}

	}

	/**
	 * Returns the precondition processor.
	 * 
	 * @return the precondition processor.
	 */
	@Override
	public PreconditionProcessor getPreconditionProcessor()
	{
		return _preProcessor;
	}

	/**
	 * This method enables the rule audit.
	 */
	@Override
	public void enableRuleAudit()
	{
	    // The manager is created on the first enable only. Later calls reuse it.
	    if (_auditManager == null)
	    {
	    	_connectionPool = _ruleRepository.getConnectionPool();
	    	_auditManager = new RuleAuditManager(_connectionPool);
	    }

	    _ruleAudit = true;
	}

	/**
	 * This method disables the rule audit.
	 */
	@Override
	public void disableRuleAudit()
	{
	    // The manager is kept, so enabling audit again does not rebuild it.
	    _ruleAudit = false;
	}

	/**
	 * This method returns whether the audit is enabled or not.
	 * @return true if rule audit is enabled, false otherwise.
	 */
	@Override
	public boolean isRuleAuditEnabled()
	{
	    return _ruleAudit;
	}

	/**
	 * This method enables publish audit information
	 * 
	 */
	@Override
	public void enablePublishAudit()
	{
	    _publishAudit = true;
	}

	/**
	 * This method disables publish audit information
	 */
	@Override
	public void disablePublishAudit()
	{
	    _publishAudit = false;
	}

	/**
	 * Method to check if publish audit information is enabled or not.
	 * 
	 * @return true, if publish audit is enabled. false, otherwise.
	 */
	@Override
	public boolean isPublishAuditEnabled()
	{
	    return _publishAudit;
	}
	
	/**
	 * This method return the audit manager.
	 * 
	 * @return RuleAuditManager
	 */
	protected RuleAuditManager getAuditManager()
	{
	    return _auditManager;
	}

	/**
	 * @param hostIndentifier The hostIndentifier to set.
	 */
	@Override
	public void setHostIdentifier(String hostIndentifier)
	{
		this.hostIdentifier = hostIndentifier;
	}

	/**
	 * @return Returns the hostIndentifier.
	 */
	@Override
	public String getHostIdentifier()
	{
		return hostIdentifier;
	}


	/**
	 * @param _auditListner The _auditListner to set.
	 */
	@Override
	public void setAuditListner(AuditListner _auditListner)
	{
		this._auditListner = _auditListner;
	}

	/**
	 * @return Returns the _auditListner.
	 */
	@Override
	public AuditListner getAuditListner()
	{
		return _auditListner;
	}
	
	/**
	 * Method to register and action handler implementation against an action name.
	 * @param actionName Name of action for which handler is being registered
	 * @param clazz The implementation class to register
	 * @throws NoSuchMethodException
	 */
	@Override
	public void registerActionHandlerClass(String actionName, Class clazz) throws NoSuchMethodException {
		
		// The expected handler constructor is (RuleSession, IRule, int), in the order
		// getActionHandlerInstance passes them. Integer.TYPE means the parameter must be a
		// primitive int, not Integer.
		Class[] argumentTypes = new Class[3];
	    argumentTypes[0] = RuleSession.class;
	    argumentTypes[1] = IRule.class;
	    argumentTypes[2] = Integer.TYPE;
		
	    /* Find constructor for class which accepts argumantTypes*/
		Constructor constructor;
		try {
			constructor = clazz.getConstructor(argumentTypes);
			/* store constructor if class has one */
			this.actionHandlers.put(actionName, constructor);
		} catch (NoSuchMethodException e1) {
			
			// The no-argument constructor is stored under the same action name as a fallback.
			try {
				/* if does not have ruleactionnode,rule and rulesession as constructor argument then lookup for empty argument constructor */
				constructor = clazz.getConstructor();
				this.actionHandlers.put(actionName, constructor);
			} catch (NoSuchMethodException e2){
				 /* Neither has empty argument constructor nor constructor 
				 * which accepts ruleactionode, rule and rulesession throw given exception */
				throw e2;
			}
		}
		
		
	}

	/**
	 * Method to unregister action handler against action tag
	 * @param actionName - tag name of action against which handler is to be unregistered
	 */
	@Override
	public void unregisterActionHandlerClass(String actionName){
		// Removing a name that is not registered does nothing. A null name throws
		// NullPointerException, because Hashtable does not accept null keys.
		actionHandlers.remove(actionName);
	}
	
	/**
	 * Method returns instance of action handler implementation registered against given action name
	 * @param actionName 
	 * @param ruleActionNode
	 * @param rule
	 * @param ruleSession
	 * @return - instance of action handler against action name if one is registered else null
	 * @throws Exception
	 */
	@Override
	public Action getActionHandlerInstance(String actionName, int ruleActionNode,IRule rule, RuleSession ruleSession) throws Exception{
		Constructor constructor;
		/* lookup arguments prepared for constructor */
		Object[] formalArguments = new Object[3];
		formalArguments[0] = ruleSession;
		formalArguments[1] = rule;
		// The value is boxed here, and reflection unwraps it for the primitive int parameter.
		formalArguments[2] = new Integer(ruleActionNode);
		
		/* fetch constructor from hashtable by actionname */
		constructor = actionHandlers.get(actionName);
		// Null means no handler is registered for this name. Exceptions from the constructor
		// propagate to the caller.
		if(constructor != null){
			/* a constructor of action handler is registered against this action name */
			if(constructor.getParameterCount() == 0){
				/* the empty argument constructor gets the arguments through the setters */
				Action action = (Action)constructor.newInstance();
				action.setRuleSession(ruleSession);
				action.setRule(rule);
				action.setActionNode(ruleActionNode);
				return action;
			}
			return (Action)constructor.newInstance(formalArguments);
		}
		
		return null;
	}
}
