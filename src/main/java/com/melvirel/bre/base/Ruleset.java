package com.melvirel.bre.base;

import com.melvirel.bre.engine.IRuleSet;
import com.melvirel.bre.repository.IRule;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Hashtable;

/**
 * <h1>Ruleset - concrete implementation of the IRuleSet interface</h1> <p>
 * 
 * A ruleset is a set of rules that have been loaded into the BRE engine. This class implements the
 * IRuleSet interface.
 */
public class Ruleset implements Cloneable, IRuleSet
{
	long			lExpiryTime		= 9999999999999999L;
	IRule[]			rules			= null;
	Hashtable<String, IRule>	_htRulesById	= new Hashtable<String, IRule>();
	private int		_noOfRules		= 0;
	private int		_rulesetNode	= 0;

	/**
	 * One static document is shared by every Ruleset, and all ruleset nodes are created in it.
	 */
	private static final Document	_document	= new Document();

	private final String			RULESET		= new String("ruleset");

	/**
	 * The logger object.
	 */
	private static final MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(Ruleset.class);

	long				transCtxId		= 0L;

	/**
	 * Whether this is the default empty ruleset
	 */
	private boolean _isEmpty = false;

	/**
	 * Gets a default instance of the empty ruleSet
	 */
	public Ruleset() {
		_isEmpty = true;
	}

	@Override
	public long getExpiryTime() 
	{
		return lExpiryTime;
	}
	
	public void setExpiryTime(long lExpTime)
	{
		this.lExpiryTime = lExpTime;
	}
	
	/**
	 * Creates a new Ruleset that corresponds to the input rules. If
	 * rules is null or of zero size, the ruleset is empty.
	 * 
	 * @param arRules
	 *            the collection of rules that make up the ruleset.
	 */
	public Ruleset(IRule[] arRules)
	{
		if (arRules == null || arRules.length == 0)
		{
			_isEmpty = true;
			return;
		}

		rules = arRules;
		_noOfRules = arRules.length;
		_rulesetNode = _document.createElement(RULESET);

		_htRulesById = new Hashtable<String, IRule>(_noOfRules);

		IRule rule;
		for (int i = 0; i < _noOfRules; i++)
		{
			rule = rules[i];
			int ruleNode = 0;
			ruleNode = rule.toCRML(_document);
			// For a multiple rule, each child's "ruleid" text becomes a key to the parent rule,
			// and the children, not the wrapper, are moved under the ruleset node. The rules array
			// and _noOfRules still count the parent once.
			if (rule.isMultiple())// in case of multiple rules we need to put the children of all
			// the rules
			{
				for (int iNode = Node.getFirstChildElement(ruleNode); iNode > 0; iNode = Node
					.getNextElement(iNode))
				{
					String lRuleId = Node.getDataElement(iNode, "ruleid", null);
					Rule ruleCreated =
						new Rule(rule.getRuleID(), rule.getRuleGroupID(), rule.getVersion(),
							"PRIVATE", "PRIVATE", "PRIVATE");
					ruleCreated.setRuleType(rule.getRuleType());
					this._htRulesById.put(lRuleId, rule);
				}
				Node.appendToChildren(Node.getFirstChild(ruleNode), Node.getLastChild(ruleNode),
					_rulesetNode);
				Node.delete(ruleNode);
			}
			else
			{
				Node.appendToChildren(ruleNode, ruleNode, _rulesetNode);
				this.add(rule);
			}
		}
	}

	/**
	 * Gets a clone of the rule set, which can then be used in a session
	 * 
	 * @return a clone of the rule set
	 */
	public Ruleset getClone()
	{
		Ruleset oRuleset = null;
		if (!_isEmpty)
		{
			try
			{
				// A shallow clone, so the rules array and id map are shared. Only the ruleset node
				// is deep-copied, so cleanup on the clone leaves the original's node intact.
				oRuleset = (Ruleset) this.clone();
	
				if (_rulesetNode > 0)
					oRuleset._rulesetNode = Node.clone(_rulesetNode, true);
			}
			catch (CloneNotSupportedException ce)
			{
				if (logger.isEnabled(Severity.ERROR)) {
					logger.log(Severity.ERROR, ce);
				}
				return null;
			}
		} else {
			return new Ruleset();
		}
		return oRuleset;
	}


	@Override
	public boolean isEmpty()
	{
		return this._isEmpty;
	}

	/**
	 * Does nothing.
	 */
	void log(String msg)
	{
	}

	/**
	 * Add a rule to the ruleset, keyed by its rule id. A rule with the same id already in the
	 * ruleset is replaced.
	 */
	@Override
	public void add(IRule rule)
	{
		if (rule != null)
		{
			// Appending "" turns the id into a string key; a null id becomes the key "null".
			_htRulesById.put(rule.getRuleID() + "", rule);
		}
	}

	/**
	 * Get a rule with a particular id from the ruleset
	 */
	@Override
	public IRule getRule(String ruleId)
	{
		return _htRulesById.get(ruleId);
	}

	/**
	 * Get a list of the rules that this ruleset contains.
	 * 
	 * @return array of Rule objects
	 */
	public IRule[] getRules()
	{
		return rules;
	}

	@Override
	public int getRulesetNode()
	{
		return _rulesetNode;
	}

	@Override
	public void setRulesetNode(int node)
	{
		// A 0 is ignored, so this method cannot clear the node.
		if (node != 0)
			_rulesetNode = node;
	}

	int getNumberOfRules()
	{
		return _noOfRules;
	}

	@Override
	public void cleanup()
	{
		if (!_isEmpty)
		{
			// The node is reset to 0 after deletion, so a repeated cleanup does nothing.
			if (_rulesetNode != 0)
			{
				Node.delete(_rulesetNode);
				_rulesetNode = 0;
			}
		}
	}
}
