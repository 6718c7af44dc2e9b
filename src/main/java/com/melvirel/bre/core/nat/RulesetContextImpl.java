package com.melvirel.bre.core.nat;

import com.melvirel.bre.audit.RuleInstanceData;
import com.melvirel.bre.audit.RuleTraceTransaction;
import com.melvirel.bre.base.Rule;
import com.melvirel.bre.core.RuleEngineImpl;
import com.melvirel.bre.core.actions.AbortAction;
import com.melvirel.bre.core.actions.RuleAction;
import com.melvirel.bre.core.actions.RuleActionFactory;
import com.melvirel.bre.engine.Action;
import com.melvirel.bre.engine.AuditListner;
import com.melvirel.bre.engine.PreconditionProcessor;
import com.melvirel.bre.engine.RuleEngineProperties;
import com.melvirel.bre.engine.RuleSession;
import com.melvirel.bre.engine.exception.RuleActionException;
import com.melvirel.bre.exceptions.FireRuleException;
import com.melvirel.bre.repository.IRule;
import com.melvirel.bre.repository.RuleRepository;
import com.valmeren.util.expression.RulesetContext;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Date;

/**
 * Implements the RulesetContext interface used by the rule engine as a
 * callback class during rule execution. This class handles actions, passive
 * rules and preconditions.
 */
public class RulesetContextImpl implements RulesetContext
{
	private static final MelvirelLogger _LOGGER = MelvirelLogger
			.getMelvirelLogger(RulesetContextImpl.class);

	/**
	 * Reference to the rule session
	 */
	private RuleSession _ruleSession = null;

	/**
	 * Reference to the rule repository
	 */
	private RuleRepository _ruleRepository = null;

	/**
	 * Shared by all instances. The first constructor creates it with that repository's dispatcher
	 * queue size, and later instances cannot change the queue size.
	 */
	private static ActionManager _actionManager = null;

	/**
	 * Data structures for rule-level auditing and activation auditing
	 */
	private RuleInstanceData _instanceData = null;
	
	private RuleTraceTransaction _auditTransaction = null;
	
	public RuleTraceTransaction get_auditTransaction() {
		return _auditTransaction;
	}

	public void set_auditTransaction(RuleTraceTransaction transaction) {
		_auditTransaction = transaction;
	}

	/**
	 * Constructs a rule context with the rule session. The shared action
	 * manager is created on first use and its thread pool size is updated
	 * from the repository configuration.
	 * 
	 * @param ruleSession
	 *            The active rule session
	 * @param ruleRepository The rule repository
	 * @param auditTransaction The transaction to which audit data is added
	 */
	public RulesetContextImpl(RuleSession ruleSession, RuleRepository ruleRepository, RuleTraceTransaction auditTransaction)
	{
		_ruleSession = ruleSession;
		_ruleRepository = ruleRepository;
		_auditTransaction = auditTransaction;
		if (_actionManager == null) {
			_actionManager = ActionManager.getInstance(_ruleRepository
					.getConfiguration().getDispatcherQueueSize());
		}
		// Every construction re-applies the thread pool size, so the most recently constructed
		// context decides it for all.
		_actionManager.setThreadPoolSize(_ruleRepository.getConfiguration()
				.getRuleEngineProperty(RuleEngineProperties.THREAD_POOL_SIZE));
	}

	public void publishStatus(int ruleNode, int result, int errorNode)
	{

	}

	/**
	 * Reports the execution of each action for auditing purpose.
	 * 
	 * @param rule
	 *            The rule for which this action is to be reported
	 * @param actionNode
	 *            The action node existing in the executable rule
	 * @param instanceId
	 *            The instance id of the action.
	 * @param ruleFactoryAction
	 *            Whether the action is dispatcher action or not.
	 */
	private void report(IRule rule, int actionNode, String instanceId,
			boolean ruleFactoryAction) {

		// Each report replaces _instanceData. rule and _auditTransaction must be non-null whenever
		// rule audit is enabled.
		_instanceData = new RuleInstanceData(instanceId, _ruleSession
				.getSessionId(), rule.getRuleID(), rule.getVersion(), new Date(),
				Node.writeToString(actionNode, false), ruleFactoryAction, rule.getRevision());

		_auditTransaction.addObject(_instanceData);

	}

	/**
	 * Handles an action by reading the action node & objects node & updating all
	 * objects in the rule session.
	 * 
	 * @return 0 on success. In case of an exception during execution -1 is
	 *         returned.
	 * 
	 * @see com.valmeren.util.expression.RulesetContext#handleAction(int, int, int)
	 */
	public int handleAction(int actionNode, int objectsNode, int errorNode)
	{
		if (_LOGGER.isEnabled(Severity.INFO))
		{
			_LOGGER.log(Severity.INFO, "ActionNode : "
					+ Node.writeToString(actionNode, true));
			_LOGGER.log(Severity.INFO, "objectsNode : "
					+ Node.writeToString(objectsNode, true));
		}

		// Initially set the return value to 0
		int ret = 0;

		/*
		 * Each operation that gets executed as part of a rule action, is tagged
		 * with this unique identifier. This way we will be able to group all
		 * operations under a rule activation.
		 */
		String actionAuditIdentifier = Native.createGuid().toString();

		/*
		 * Look up the rule this action belongs to in the session's ruleset.
		 */
		IRule rule = getRule(actionNode);

		Exception ex = null;
		
		String ationName = Node.getName(actionNode);
				
		boolean ruleFactoryAction = false;

		// "empty" and "assignment" actions only mark themselves as executed in the else branch
		// below.
		if((!"empty".equals(ationName)) && (!"assignment".equals(ationName)))
		{
			if ("abort".equals(ationName))
			{
				try
				{
					Action abortAction = new AbortAction(this._ruleSession,rule,actionNode);
					// Marked executed before running, so the mark stays even when the abort
					// throws.
					this._ruleSession.setActionExecuted(ationName);
					abortAction.execute();
				}
				catch(Exception e)
				{
					if (_LOGGER.isEnabled(Severity.DEBUG))
					{
						_LOGGER.log(Severity.DEBUG, e);
					}
					ex = e;
					appendError(ex, errorNode);
					// The abortaction flag lets callers tell an abort failure apart from other
					// action errors.
					Node.setAttribute(errorNode, "abortaction", "true");
					ret = -1;
				}
			}
			else
			{
				RuleActionFactory factory = RuleActionFactory.getInstance();
				RuleAction ruleAction = factory.createRuleAction(actionNode, objectsNode,
						_ruleSession.getUser());
				// A non-null factory action is a dispatcher action. Exceptions from dispatching
				// are not caught here and leave handleAction.
				if (ruleAction != null)
				{
					// Set the actionAuditIdentifier here.
					ruleAction.setActionAuditIdentifier(actionAuditIdentifier);
					ruleAction.setRuleSession(_ruleSession);
					_actionManager.execute(ruleAction);
					this._ruleSession.setActionExecuted(ationName);
					ruleFactoryAction = true;
				}
				else
				{
					// The action is a non-dispatcher action. Get the action
					// handler by
					// passing the action node (same action node available in
					// action XML
					// for which this handleAction callback is generated).
					try
					{
						Action actionHandler = _ruleSession.getRuleEngine()
								.getActionHandlerInstance(ationName,
										actionNode, rule, _ruleSession);
						// A missing handler is only logged, and ret stays 0.
						if (actionHandler == null)
						{
							if (_LOGGER.isEnabled(Severity.DEBUG))
							{
								_LOGGER
										.log(Severity.DEBUG,
												"RulesetContextImpl.handleAction() : ActionHandler is not set");
							}
						}
						else
						{
							// An action that embeds an assignment element also records
							// "assignment" as executed.
							if(Node.getElement(actionNode,"assignment") > 0)
							{
								this._ruleSession.setActionExecuted("assignment");
							}
							// Session objects are refreshed before the handler runs, so it sees
							// current values.
							_ruleSession.refreshXObjects();
							actionHandler.execute();
							this._ruleSession.setActionExecuted(ationName);
						}
					}
					catch (RuleActionException e)
					{
						if (_LOGGER.isEnabled(Severity.DEBUG))
						{
							_LOGGER.log(Severity.DEBUG, e);
						}
						ex = e;
						appendError(ex, errorNode);
						ret = -1;
					}
					catch (Exception e)
					{
						if (_LOGGER.isEnabled(Severity.ERROR))
						{
							_LOGGER.log(Severity.ERROR, e);
						}
						ex = e;
						appendError(ex, errorNode);
						ret = -1;
					}
				}
			}
		}
		else
		{
			this._ruleSession.setActionExecuted(ationName);
		}
		
		// The cast requires the session's engine to be a RuleEngineImpl.
		RuleEngineImpl ruleEngine = (RuleEngineImpl) _ruleSession.getRuleEngine();
		if (ruleEngine.isRuleAuditEnabled()) {
			if (ex != null) {
				// A copy of the error is attached to the action node before report serializes it,
				// so the audit record carries the failure.
				int errNode = Node.duplicate(errorNode);
				Node.appendToChildren(errNode, errNode, actionNode);
			}
			report(rule, actionNode, actionAuditIdentifier, ruleFactoryAction);
		}
		
		// Publish audit events
		AuditListner auditListner = ruleEngine.getAuditListner();
		if (auditListner != null && ruleEngine.isPublishAuditEnabled())
		{
			// 0 is published as "Open" and -1 as "Blocked".
			String status = ret == 0 ? "Open" : "Blocked";
			auditListner.publish(_ruleSession, rule, actionNode, status);
		}
		if (ex != null)
		{
			if(_LOGGER.isEnabled(Severity.DEBUG))
				_LOGGER.log(Severity.DEBUG, ex);
		}
		return ret;
	}

	/**
	 * This method will refer the passive rule and replace it on the XML Node
	 * under the actionNode.
	 * 
	 * @param actionNode
	 * @param errorNode
	 * @return the ruleset node appended to the action node, 0 if the rule is
	 *         not available, or -1 in case of an exception during execution.
	 * 
	 * @see com.valmeren.util.expression.RulesetContext#fireRule(int, int)
	 */
	public int fireRule(int actionNode, int errorNode)
	{
		if (_LOGGER.isEnabled(Severity.INFO))
		{
			_LOGGER.log(Severity.INFO, "Executing passive rule... actionNode : "
					+ Node.writeToString(actionNode, true));
		}

		int ret = 0;

		try
		{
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

	private int fireRule(int fireRuleNode) throws FireRuleException
	{
		Document doc = Node.getDocument(fireRuleNode);

		int rulesetNode = 0;

		IRule rule = null;

		// A missing ruleid becomes an empty string, and a missing version defaults to "1.0".
		String ruleId = Node.getDataElement(fireRuleNode, "ruleid", "");

		// Get the optional 'version' from the Axl <actionxml>
		String version = Node.getDataElement(fireRuleNode, "version", "1.0");

		try
		{
			// Try to fetch the rule from execution ruleset. If not found then
			// try
			// to get the executable rule from the repository based on the ruleid
			// and version
			rule = this._ruleSession.getRuleSet().getRule(ruleId);

			// The session's ruleset is checked first, and there the version is ignored. The
			// repository is consulted with the version only when the session has no rule with that
			// id.
			if (rule == null)
			{
				rule = _ruleRepository.getPassiveRule(ruleId, version);
			}

			if (rule == null)
			{
				if (_LOGGER.isEnabled(Severity.INFO))
				{
					_LOGGER.log(Severity.INFO,
							"Rule is either not available or not executable");
				}

				/*
				 * No exception is thrown when the rule is not found. Instead,
				 * enabled=false is set on the action node when it has a single
				 * child, so that the action is skipped.
				 */
				int actionNode = Node.getParent(fireRuleNode);
				int noOfActions = Node.getNumChildren(actionNode);
				if (noOfActions == 1)
				{
					Node.setAttribute(actionNode, "enabled", "false");
				}
				return 0;
			}

			// Create a new temporary ruleset.
			rulesetNode = doc.createElement("ruleset");

			// Get the rule in XML.
			int ruleNode = rule.toCRML(doc);
			// Move the rule content under the ruleset node.
			if (rule.isMultiple())
			{
				Node.appendToChildren(Node.getFirstChild(ruleNode), Node
						.getLastChild(ruleNode), rulesetNode);
			}
			else
			{
				Node.appendToChildren(ruleNode, ruleNode, rulesetNode);
			}

			// Append the rule XML to the fire rule node.
			Node.appendToChildren(rulesetNode, rulesetNode, fireRuleNode);

			// Add the fired rule to the session's ruleset.
			this._ruleSession.getRuleSet().add(rule);

			// The rule was added to the session's ruleset just before this return, so later
			// actions of the fired rule can be resolved by getRule.
			return rulesetNode;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (_LOGGER.isEnabled(Severity.ERROR))
			{
				_LOGGER.log(Severity.ERROR, e);
			}
			throw new FireRuleException(e.getMessage(), e);
		}
	}

	/**
	 * Processes the precondition through the rule engine's
	 * PreconditionProcessor.
	 * 
	 * @return 1 if the precondition is empty, -1 if processing failed,
	 *         otherwise 0.
	 * 
	 * @see com.valmeren.util.expression.RulesetContext#processPrecondition(int,
	 *      int, int)
	 */
	public int processPrecondition(int preconditionNode, int objectsNode, int errorNode)
	{
		if (_LOGGER.isEnabled(Severity.INFO))
		{
			_LOGGER.log(Severity.INFO, "processing Precondition...preconditionNode : "
					+ Node.writeToString(preconditionNode, true) + " objectsNode : "
					+ Node.writeToString(objectsNode, true));
		}

		// Initialize the return value to 0
		int ret = 0;

		// Data part of the precondition node
		String precondition = Node.getDataWithDefault(preconditionNode, "");

		// getDataWithDefault yields "" for no data, so an empty precondition returns 1 without
		// calling the processor.
		if ((precondition == null) || "".equals(precondition))
		{
			if (_LOGGER.isEnabled(Severity.INFO))
			{
				_LOGGER.log(Severity.INFO, "Either precondition is null or so will not do anything");
			}

			// Return 1 if the precondition is null or so we have nothing to do
			// here
			return 1;
		}

		// The processor always receives a null rule.
		Rule rule = null;

		// Get a reference to the PreconditionProcessor implementation
		PreconditionProcessor preProcessor = _ruleSession.getRuleEngine()
				.getPreconditionProcessor();

		if (_LOGGER.isEnabled(Severity.INFO))
		{
			_LOGGER.log(Severity.INFO, "PreconditionProcessor : " + preProcessor);
		}

		// A missing processor is logged but still returns 0, the same as success.
		if (preProcessor == null)
		{
			if (_LOGGER.isEnabled(Severity.ERROR))
			{
				_LOGGER.log(Severity.ERROR, "PreconditionProcessor is not set");
			}
		}
		else
		{
			try
			{
				preProcessor.processPrecondition(preconditionNode, rule,
						_ruleSession);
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
		}

		return ret;
	}

	/**
	 * Retrieves the active rule from the session's ruleset by reading the
	 * ruleid attribute of the parent node.
	 * 
	 * @param operationNode
	 *            XML as generated by the rule consumer.
	 * @return The active rule to which the operationNode belongs to
	 */
	private IRule getRule(int operationNode)
	{
		if (operationNode == 0)
		{
			return null;
		}

		// Parent since operations must have a action node as parent.
		int actionNode = Node.getParent(operationNode);
		// The ruleid comes from the attribute on the parent action node. A missing attribute looks
		// up an empty id and may yield null.
		return _ruleSession.getRuleSet().getRule(
				Node.getAttribute(actionNode, "ruleid", ""));
	}

	/**
	 * Retrieves the active rule from the session's ruleset by reading the
	 * ruleid element of the rule node.
	 * 
	 * @param ruleNode
	 *            XML as generated by the rule consumer.
	 * @return The active rule identified by the ruleNode
	 */
	private IRule getRuleForRuleXml(int ruleNode)
	{
		return _ruleSession.getRuleSet().getRule(
				Node.getDataElement(ruleNode, "ruleid", ""));
	}

	private void appendError(Exception e, int errorNode)
	{
		Node.getDocument(errorNode).createTextElement("elem", e.getMessage(), errorNode);
	}
}
