/*
 * Turns a decision case XML object into up to two rules (constraint and business), a rule group
 * and a rule trigger. The results are written either as tuple elements under an "update" node or,
 * when the transaction flag is set, through the rule and rule group managers on the database
 * connection. The constructor reads the name, source template and metadata. convertToRule then
 * transforms each Rule element with a stylesheet, builds an editor model of header columns and
 * per-rule rows, decides whether earlier generated rules are replaced, and emits the results.
 * Fields such as sRuleGroupID, ruleTrigger, effectiveDate and enableDecisionCase are set by
 * earlier steps and read by later ones, so the order of steps inside convertToRule matters.
 * unloadRule removes the generated rules and, when it is left empty, their group.
 */
package com.melvirel.bre.migration;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.base.RuleTrigger;
import com.melvirel.bre.persistence.xqy.RuleGroupManager;
import com.melvirel.bre.persistence.xqy.RuleManager;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.xpath.XSLT;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * DecisionCase migration class 
 *
 */

@SuppressWarnings("deprecation")
public class DecisionCase
{
	/**
	 * Parsed stylesheet cached in a static field, so every instance shares the one parsed on first
	 * use in getDecisionCaseToRuleXSL.
	 */
	private static XSLT decisionCaseToRule;	
	/**
	 * Node handle of the whole decision case object; its document is used to create every new
	 * element in this class.
	 */
	private int decisionCaseObject;
	/**
	 * Node handle of the DecisionCase element under data/object, from which the name, source, rule
	 * group and attribute list are read.
	 */
	private int decisicaseCaseDefinition;
	private static final String MELVIREL_INS_DIR = EIBProperties.getInstallDir();
	WCPDBConnection dbtransaction;
	String sRuleGroupID;
	String sRuleName;
	String owner;
	String orgContext;
	String sRuleDescription = "";
	int iRulePriority = 5;
	Date effectiveDate;
	Date expiryDate;
	Date modifiedOn;
	String sModifiedBy;
	/**
	 * Copied into every generated rule's enabled flag; convertToRule sets it to false when no
	 * RuleID was read or merging was turned off.
	 */
	boolean enableDecisionCase = true;
	String sRuleType = "business";
	String sRuleDefinition;
	RuleTrigger ruleTrigger;
	String dcName;
	String sourceTemplate;
	String sourceTemplateName;
	String ruleId;
	String triggerId;
	String decisioncaseId;
	/**
	 * Millisecond value from metadata lastmodifieddate; stays 0 when absent or not numeric, so any
	 * existing generated rule then counts as newer.
	 */
	long decisioncaseModifiedDate;
	/**
	 * Starts true; convertToRule clears it once an existing generated rule is at least as recent
	 * as the decision case.
	 */
	boolean mergeExisting = true;
	private static MelvirelLogger logger;
	/**
	 * Space written onto each generated rule by getRule; setSpace replaces it.
	 */
	String space = "organization";
	boolean useTransaction = false; // flag indicating whether rules and rule groups are changed 
			// through the rule managers instead of an update node
	

	public DecisionCase(int decisionCase)
	{
		this.decisionCaseObject = decisionCase;
		this.decisicaseCaseDefinition = Find.firstMatch(decisionCaseObject,
				"<data><object><DecisionCase>");
		this.dcName = Node.getDataElement(decisicaseCaseDefinition, "Name", "");
		
		int sourceNode = Node.getElement(decisicaseCaseDefinition,"Source");
		if(sourceNode > 0)
		{
			sourceTemplate = Node.getAttribute(sourceNode, "templateid");
			sourceTemplateName = Node.getData(sourceNode);
			// Keeps only the part after the last slash, e.g. "templates/orders/Order" gives
			// "Order"; with no slash lastIndexOf gives -1, so the whole string is kept.
			sourceTemplateName = sourceTemplateName.substring(sourceTemplateName.lastIndexOf('/') + 1);
		}		
		 orgContext = Find.firstDataWithDefault(decisionCaseObject, "<data><metadata><organization>",
				"");
		 owner = Find.firstDataWithDefault(decisionCaseObject, "<data><metadata><owner>", "");
		 decisioncaseId = Find.firstDataWithDefault(decisionCaseObject, 
				 "<data><metadata><object_id>", "");
		 // A null default lets the absent case skip parsing entirely.
		 String modifiedDate = Find.firstDataWithDefault(decisionCaseObject, "<data><metadata><lastmodifieddate>",
				null);
		 if(modifiedDate != null)
		 {
			 try
			 {
				 // A non-numeric value throws here and is ignored, leaving the date at 0.
				 decisioncaseModifiedDate = Long.parseLong(modifiedDate);
			 	}
			 catch(Exception ex){}
		 }
	}
	/**
	 * Set the database transaction
	 * @param dbConnection
	 */
	public void setTransaction(WCPDBConnection dbConnection)
	{
		this.dbtransaction = dbConnection;
	}
	
	/**
	 * Sets whether existing generated rules are replaced when the decision case
	 * was modified after them; otherwise the decision case is migrated as disabled
	 * @param flag
	 */
	public void mergeExistingRules(boolean flag)
	{
		mergeExisting = flag;
	}

	private XSLT getDecisionCaseToRuleXSL()
	{
		// Builds the path installdir/components/ruleengine/decisioncasetorule.xsl and parses it
		// only when the static cache is still empty.
		if (decisionCaseToRule != null)
			return decisionCaseToRule;
		StringBuffer xslFileSetup = new StringBuffer();
		xslFileSetup.append(MELVIREL_INS_DIR).append(File.separator).append("components");
		xslFileSetup.append(File.separator).append("ruleengine").append(
				File.separator).append("decisioncasetorule.xsl");
		decisionCaseToRule = XSLT.parseFromFile(xslFileSetup.toString());
		return decisionCaseToRule;
	}

	public int convertToRule() throws SOAPFault
	{
		// Every tuple produced in non-transaction mode goes under this node, which has reply="no";
		// in transaction mode the managers write directly, so it may stay empty.
		int updateNode = Node.getDocument(decisionCaseObject).createElement("update");
		Node.setAttribute(updateNode, "reply", "no");
		boolean metaInfoRead = false;

		int ruleGroup = Node.getElement(decisicaseCaseDefinition, "RuleGroup");
		int rules[] = Find.match(ruleGroup, "?<Rule>");
		int constraintRule = 0;
		int businessRule = 0;
		Vector<String> deleteRuleIds = null;
		// Each Rule is transformed and appended to one of two accumulating ruledefinition
		// elements; passing 0 makes getRuleDefinition create the element on the first call.
		for (int count = 0; count < rules.length; count++)
		{
			// A missing RuleType counts as business, so only an explicit "constraint" goes to the
			// constraint rule.
			String ruleType = Node.getDataElement(rules[count], "RuleType", "business");
			if(ruleType.equals("constraint"))
			{
				constraintRule = getRuleDefinition(rules[count], constraintRule);
			}
			else
			{
				businessRule = getRuleDefinition(rules[count], businessRule);	
			}
			String ruleId = Node.getDataElement(rules[count], "RuleID", null);
			if (ruleId != null)
			{
				// Only the first RuleID seen supplies the effective date, expiry date and trigger;
				// later ids are only checked for replacement.
				if (!metaInfoRead)
				{
					setMetaInfo(ruleId);
					metaInfoRead = true;
				}
				if (mergeExisting)
				{
					
					Rule deleteRule = getRuleById(ruleId);
					if(deleteRule != null)
					{
						
						// Example: decision case modified at 1000 and existing rule at 1200 gives
						// 1000 <= 1200, so merging stops and this id is not queued. The flag stays
						// false, so later rules skip this check and ids queued earlier are never
						// deleted, because the guard below tests the flag.
						if(decisioncaseModifiedDate <= deleteRule.getModifiedOn().getTime())
						{
							mergeExisting = false;						
							logMessage(Severity.INFO,"Last modified (" + 
									deleteRule.getModifiedOn().getTime() + 
									")for generated rule '" + ruleId + "' is > Decision case '" + decisioncaseId +
									"'modified date (" + decisioncaseModifiedDate + 
									" ) so decision case will be migrated as disabled ");
						}
						else
						{						
							if(deleteRuleIds == null)
							{
								deleteRuleIds = new Vector<String>();
							}
							deleteRuleIds.add(ruleId);
						}
					}				
					
				}
			}

		}
		// Deletion happens only if no existing generated rule was at least as recent as the
		// decision case.
		if (mergeExisting && deleteRuleIds != null)
		{
			Enumeration<String> e_deleteRuleIds = deleteRuleIds.elements();
			while(e_deleteRuleIds.hasMoreElements())
			{
				if(useTransaction)
				{
					addRuleForDelete(e_deleteRuleIds.nextElement(), 
							Node.getDocument(decisionCaseObject),"Rule deleted while migrating decision case");
				} 
				else				
				{
					addRuleForDelete(e_deleteRuleIds.nextElement(),updateNode);
				}
			}
		}

		// The rule group must be settled here because getRule later copies sRuleGroupID into each
		// rule.
		checkAndCreateRuleGroup(ruleGroup, updateNode);
		
		
		//Create new rule trigger in case if existing is not active
		if(!metaInfoRead || !mergeExisting)
		{
			this.enableDecisionCase = false;
			ruleTrigger = new RuleTrigger(triggerId, this.ruleId, "1.0",
            sourceTemplate, true,true,true);
		}
		
		if(constraintRule != 0)
		{
			// getRuleModelData deletes each conditionModel from the transformed rules, so it runs
			// before getRule serializes the definition, and the stored definition lacks those
			// elements.
			int constraintModelData = getRuleModelData(constraintRule);
			Rule dcRule = getRule(dcName, "constraint", constraintRule, constraintModelData);
			if(useTransaction)
			{
				createRule(dcRule,Node.getDocument(decisionCaseObject));
			}
			else
			{
				createRule(dcRule,updateNode);
			}
		}
		if(businessRule != 0)
		{
			int businessModelData = getRuleModelData(businessRule);
			// The business rule name gets a suffix; getRule gives the two rules the ids
			// decisioncaseId_constraint and decisioncaseId_business.
			Rule dcRule = getRule(dcName +"BusinessRule", "business", businessRule, businessModelData);
			if(useTransaction)
			{
				createRule(dcRule,Node.getDocument(decisionCaseObject));
			}
			else
			{
				createRule(dcRule,updateNode);
			}
		}

		

		return updateNode;
	}
	
	public void unloadRule() throws SOAPFault
	{
		// Default group id, replaced below by the group of whichever generated rule exists; if
		// both exist, the business rule's group wins.
		this.sRuleGroupID = decisioncaseId+"_rulegroup";
		
		// Deletion always goes through the rule manager here, whatever useTransaction is set to.
		Rule rule = addRuleForDelete(decisioncaseId+"_constraint", Node.getDocument(decisionCaseObject),"Rule undeployed for decision case");
		if(rule != null)
		{
			this.sRuleGroupID = rule.getRuleGroupID();
		}
		rule = addRuleForDelete(decisioncaseId+"_business", Node.getDocument(decisionCaseObject),"Rule undeployed for decision case");
		if(rule != null)
		{
			this.sRuleGroupID = rule.getRuleGroupID();
		}
		
		RuleGroup rulegroup = getRuleGroupById(sRuleGroupID);
		if(rulegroup != null)
		{
			Rule[] rulesForRuleGroupId = RuleManager.getByRuleGroupId(sRuleGroupID, dbtransaction);
			// The group is deleted only when the manager returns null for its rules.
			if(rulesForRuleGroupId == null)
			{
				addRuleGroupForDelete(rulegroup,Node.getDocument(decisionCaseObject));
			}
		}
	}

	public void checkAndCreateRuleGroup(int ruleGroup, int updateNode) throws SOAPFault
	{
		
		// If RuleGroupID names an existing group, that group is used as is. Otherwise the id falls
		// back to decisioncaseId + "_rulegroup", e.g. "DC1_rulegroup", and that group is created
		// with name dcName + "RuleGroup" and priority 5 unless it already exists.
		String ruleGroupId = Node.getDataElement(ruleGroup, "RuleGroupID", null);

		if (ruleGroupId != null)
		{
			RuleGroup existringRuleGroup = getRuleGroupById(ruleGroupId);
			sRuleGroupID = ruleGroupId;
			int ruleGroupPriorirty = 5;
			if (existringRuleGroup == null)
			{
				sRuleGroupID = decisioncaseId+"_rulegroup";
				if (getRuleGroupById(this.sRuleGroupID) == null)
				{
					if(useTransaction)
					{
						createRuleGroup(this.sRuleGroupID, this.dcName + "RuleGroup", this.orgContext, this.owner,
								ruleGroupPriorirty,Node.getDocument(updateNode));
					}
					else
					{
						createRuleGroup(this.sRuleGroupID, this.dcName + "RuleGroup", this.orgContext, this.owner,
								ruleGroupPriorirty,updateNode);
					}					
				}
			}
		}
		else
		{
			sRuleGroupID = decisioncaseId+"_rulegroup";
			if (getRuleGroupById(this.sRuleGroupID) == null)
			{
				if(useTransaction)
				{
					createRuleGroup(this.sRuleGroupID, this.dcName + "RuleGroup", this.orgContext, this.owner,
							5,Node.getDocument(updateNode));
				}
				else
				{
					createRuleGroup(this.sRuleGroupID, this.dcName + "RuleGroup", this.orgContext, this.owner,
							5,updateNode);
				}
			}

		}
	}

	public int getRuleDefinition(int rule, int parentNode) throws SOAPFault
	{
		// The first call for a rule type creates the container that later calls append to.
		if(parentNode == 0)
		{
			parentNode = Node.getDocument(decisionCaseObject).createElement("ruledefinition");			
		}
		XSLT xslt = getDecisionCaseToRuleXSL();
		try
		{
			// An attached rule is deep-cloned so the added owner element does not change the
			// decision case itself; the clone is deleted after the transform.
			if(Node.getParent(rule) > 0)
			{
				rule = Node.clone(rule, true);
				Node.createTextElement("owner", owner, rule);
				int ruleDefinition = xslt.xslTransform(rule,null);
				Node.appendToChildren(ruleDefinition, parentNode);
				Node.delete(rule);
			}
			else
			{
				Node.createTextElement("owner", owner, rule);
				int ruleDefinition = xslt.xslTransform(rule,null);
				Node.appendToChildren(ruleDefinition, parentNode);
			}
			
		}
		catch (Exception e)
		{
			// Any failure while transforming is reported as a SOAPFault that names the decision
			// case.
			throw new SOAPFault("Server.Error", "Failed to convert a rule of decision case " + dcName + ": " + e.getMessage());
		}
	
		return parentNode;
	}

	private int getRuleModelData(int ruleDefintionsNode)
	{
		// Builds model/header/rules: the header holds one condition column per attribute, and each
		// transformed rule becomes a row named "Rule 1", "Rule 2" and so on. Example: three rules
		// give ruleCount "3".
		int parentNode = Node.getDocument(decisionCaseObject).createElement("model");
		int headerNode = Node.createElement("header", parentNode);
		int rulesNode = Node.createElement("rules", parentNode);

		int attributeList = Node.getElement(decisicaseCaseDefinition, "AttributesList");
		getConditionsForAttribute(attributeList, headerNode);

		int ruleDefintionNode = Node.getFirstChildElement(ruleDefintionsNode);
		int k = 0;
		while (ruleDefintionNode > 0)
		{
			int ruleModelNode = getRuleModelNode(rulesNode, "Rule " + (++k));
			int conditionModel = Find.firstMatch(ruleDefintionNode,
					"<rule><if><conditionModel>");
			// Besides filling the row, this deletes the conditionModel from the transformed rule.
			getConditionsForExpression(conditionModel, headerNode, ruleModelNode);

			int actionNode = Find
					.firstMatch(ruleDefintionNode, "<rule><if><then><action>");
			getActionsForRule(actionNode, headerNode, ruleModelNode);
			// The counter k only counts element children, so ruleCount matches the number of rows.
			ruleDefintionNode = Node.getNextElement(ruleDefintionNode);
		}
		
		Node.setAttribute(parentNode, "ruleCount", k + "");
		return parentNode;

	}

	private void getConditionsForAttribute(int attributeList, int parentNode)
	{
		// Each attribute becomes a header column whose description is ChosenName and whose xpath
		// is Name; the null value gives valueType single.
		int attributeNode = Node.getFirstChild(attributeList);
		while (attributeNode > 0)
		{
			getConditionColumn(parentNode, Node.getAttribute(attributeNode, "ChosenName"), Node
					.getAttribute(attributeNode, "Name"), null);
			attributeNode = Node.getNextElement(attributeNode);
		}
	}

	private void getConditionsForExpression(int conditionModel, int headerNode,
			int ruleNode)
	{
		// Walks the header columns in order and consumes the next expression only when its xpath
		// attribute equals the current column's xpath. Example: columns a, b, c with expressions
		// for a and c gives values for a and c and an empty value for b. Expressions must appear
		// in header order to match.
		int expressionNode = Node.getFirstChildElement(conditionModel);

		int[] conditions = Find.match(headerNode, "<><condition>");

		for (int i = 0; i < conditions.length; i++)
		{
			String exp = Node.getAttribute(expressionNode, "xpath");
			String xpath = Node.getDataElement(conditions[i], "xpath", "");
			if (exp != null && exp.equals(xpath))
			{
				getConditionColumn(ruleNode, "", xpath, Node.getData(expressionNode));
				expressionNode = Node.getNextElement(expressionNode);
			}
			else
			{
				getConditionColumn(ruleNode, "", xpath, "");
			}
		}

		Node.delete(conditionModel);

	}

	private int getConditionColumn(int parentNode, String description, String xpath,
			String value)
	{
		// A null value means a header column with valueType single; any other value goes to
		// createValueTypeForCondition.
		int conditionNode = Node.createElement("condition", parentNode);

		int descriptionNode = Node.createTextElement("description", description, conditionNode);
		Node.setAttribute(descriptionNode, "editableProperty", "true");
		Node.createTextElement("xpath", xpath, conditionNode);
		if (value != null)
		{
			createValueTypeForCondition(xpath, value, conditionNode);
		}
		else
		{
			Node.createTextElement("valueType", "single", conditionNode);
		}

		return conditionNode;
	}

	private void createValueTypeForCondition(String xpath, String value, int conditionNode)
	{
		// An empty value gives valueType single with an empty values element. A non-empty value
		// gives complexexpression, and the value is also copied into values and into the
		// description's value attribute.
		Node.createTextElement("expression", value, conditionNode);
		int valuesNode = Node.createElement("values", conditionNode);
		if (value.isEmpty())
		{
			Node.createTextElement("valueType", "single", conditionNode);
			return;
		}

		Node.createTextElement("valueType", "complexexpression", conditionNode);
		Node.createTextElement("value", value, valuesNode);
		Node.setAttribute(Node.getElement(conditionNode, "description"), "value", value);

	}

	private int getRuleModelNode(int rulesNode, String ruleName)
	{
		int ruleNode = Node.createElement("rule", rulesNode);
		Node.createTextElement("description", ruleName, ruleNode);
		Node.createTextElement("name", ruleName, ruleNode);
		return ruleNode;
	}

	private void getActionsForRule(int actionNode, int headerNode, int ruleModelNode)
	{
		// headerAction is a cursor over the header action columns that persists across this rule's
		// actions, so columns are matched in order. Columns that do not match are copied into the
		// row unchanged, which keeps their disabled flag, so each row keeps the columns in
		// position. If the cursor runs out, a new header column is made from the action's tag.
		int headerAction = Node.getElement(headerNode, "action");
		for (int action = Node.getFirstChildElement(actionNode); action > 0; action = Node
				.getNextElement(action))
		{
			boolean actionMatched = false;
			while (headerAction != 0 && !actionMatched)
			{
				// A column matches on type. For an assignment it also needs either the generic
				// column (xpath actions/assignment) or, for a single-child assignment, a LHS equal
				// to the column's xpath.
				if (Node.getLocalName(action).equals(
						Node.getDataElement(headerAction, "type", "")))
				{
					if (!Node.getLocalName(action).equals("assignment"))
					{
						actionMatched = true;
					}
					else
					{
						String xpath = Node.getDataElement(headerAction, "xpath", "");
						if (xpath.equals("actions/assignment"))
						{
							actionMatched = true;
						}
						else
						{
							if (Node.getNumChildren(action) == 1)
							{
								String LHSData = Node.getDataElement(Node
										.getFirstChildElement(action), "LHS", "");
								if (LHSData.equals(xpath))
								{
									actionMatched = true;
								}
							}
						}
					}
				}
				if (!actionMatched)
				{					
					Node.duplicateAndAppendToChildren(headerAction, headerAction, ruleModelNode);
					headerAction = Node.getNextElement(headerAction);
				}
			}
			if (!actionMatched)
			{
				// No header column left for this action, add a new one
				int headerActionNode = getActionPropertiesNode(headerNode, action);
				createChildActionNode(headerActionNode, ruleModelNode, action);
			}
			else
			{
				createChildActionNode(headerAction, ruleModelNode, action);
				// Moves past the used column so the next action is matched against the following
				// one.
				headerAction = Node.getNextElement(headerAction);
			}
		}
	}

	private void createChildActionNode(int headerActionNode, int ruleModelNode, int action)
	{
		// The row copy of the column gets a copy of the action under ruleactionxml, and enabled is
		// set to true to mark it used in this row.
		int ruleActionNode = Node.duplicateAndAppendToChildren(headerActionNode,
				headerActionNode, ruleModelNode);
		int ruleActionXml = Node.getElement(ruleActionNode, "ruleactionxml");
		Node.duplicateAndAppendToChildren(action, action, ruleActionXml);
		Node.setDataElement(ruleActionNode, "enabled", "true");
		setActionDescription(action, ruleActionNode);
	}

	private void setActionDescription(int ruleActionXml, int ruleActionNode)
	{
		// A description attribute is preferred; otherwise the name after the first hyphen is used,
		// e.g. "12-Notify" gives "Notify". With no hyphen, indexOf gives -1 and the whole name is
		// kept.
		String description = Node.getAttribute(ruleActionXml, "description");
		if (description == null)
		{
			description = Node.getAttribute(ruleActionXml, "name");
			if (description != null)
			{
				description = description.substring(description.indexOf('-') + 1);
			}
		}
		if (description != null)
		{
			Node.setDataElement(ruleActionNode, "description", description);
		}
	}

	private int createtActionPropertiesNode(int parentNode, String description,
			String type, String propertiesUrl, String xpath)
	{
		// New columns start with enabled false; only row copies made by createChildActionNode are
		// switched on.
		int actionNode = Node.createElement("action", parentNode);
		int descriptionNode = Node.createTextElement("description", description, actionNode);
		Node.setAttribute(descriptionNode, "editableProperty", "true");
		if (xpath != null && !xpath.isEmpty())
		{
			Node.createTextElement("xpath", xpath, actionNode);
		}
		else
		{
			// With no xpath given, a hidden xpath "actions/<type>" is used, e.g. "actions/flow",
			// which is what getActionsForRule matches for generic assignments.
			int xpathNode = Node.createTextElement("xpath", "actions/" + type, actionNode);
			Node.setAttribute(xpathNode, "display", "none");
		}
		Node.createTextElement("propertiesPage", propertiesUrl, actionNode);
		Node.createTextElement("type", type, actionNode);
		Node.createElement("parameters", actionNode);
		Node.createElement("ruleactionxml", actionNode);
		Node.createTextElement("enabled", "false", actionNode);
		return actionNode;
	}

	private int getActionPropertiesNode(int parentNode, int actionDefintitionNode)
	{
		// Each known action tag maps to a fixed description, type and properties page; an unknown
		// tag returns 0.
		String tagName = Node.getLocalName(actionDefintitionNode);
		if (tagName.equals("inbox"))
		{
			return createtActionPropertiesNode(parentNode, "Orchestrator Inbox", "inbox",
					"/melvirel/cpc/workbench/ruleactiontypes/decisioncaseinbox.htm", null);
		}
		else if (tagName.equals("flow"))
		{
			return createtActionPropertiesNode(parentNode, "Trigger Business Process",
					"flow", "/melvirel/cpc/workbench/ruleactiontypes/flowengine.htm", null);
		}
		else if (tagName.equals("soaprpc"))
		{
			return createtActionPropertiesNode(parentNode, "Call Web Service", "soaprpc",
					"/melvirel/cpc/workbench/ruleactiontypes/soaprpc.htm", null);
		}
		else if (tagName.equals("abort"))
		{			
			return createtActionPropertiesNode(parentNode, "Abort Transaction", "abort",
					"/melvirel/cpc/workbench/ruleactiontypes/simpletextareaedit.htm", null);
		}
		else if (tagName.equals("assignment"))
		{
			// A single-child assignment gets a column keyed by its LHS, e.g. LHS "order/total"
			// gives "Set total" with xpath "order/total". A multi-child assignment uses the
			// generic column.
			if (Node.getNumChildren(actionDefintitionNode) == 1)
			{
				String LHSData = Node.getDataElement(Node.getFirstChildElement(actionDefintitionNode),
						"LHS", "");
				String description = "Set " + LHSData.substring(LHSData.lastIndexOf('/') + 1);

				return createtActionPropertiesNode(parentNode, description, "assignment",
						"/melvirel/cpc/workbench/ruleactiontypes/simpletextareaedit.htm", LHSData);
			}
			else
			{
				return createtActionPropertiesNode(parentNode, "Assignment", "assignment",
						"/melvirel/cpc/workbench/ruleactiontypes/assignment.htm", null);
			}
		}

		return 0;
	}

	private void setMetaInfo(String ruleId)
	{
		
		// Copies the dates and first trigger of the existing version 1.0 rule; if it is not found,
		// a new trigger is made for the given id.
		Rule rule = getRuleById(ruleId);		
		if(rule != null)
		{
			effectiveDate = rule.getEffectiveDate();
			expiryDate = rule.getExpiryDate();
			this.ruleTrigger = rule.getTriggers()[0];	
			
		}else
		{
			
			ruleTrigger = new RuleTrigger(triggerId, ruleId, "1.0",
                    sourceTemplate, true,true,true);

			
		}
	}

	/*
	 * Delete the rule with the given id through the rule manager
	 */
	private Rule addRuleForDelete(String ruleId, Document document, String auditMessage) throws SOAPFault
	{
		// Returns the rule found, or null, so unloadRule can read the deleted rule's group.
		Rule rule = getRuleById(ruleId);
		if(rule != null)
		{
			RuleManager.delete(rule,owner,dbtransaction,document,auditMessage);			
		}
		return rule;
	}
	
	private Rule addRuleForDelete(String ruleId, int updateNode)
	{
		Rule rule = getRuleById(ruleId);
		if(rule != null)
		{
			// Writes tuple/old/BIZRULE with RULEID and VERSION, then one old tuple per trigger,
			// and logs the dates for diagnostics.
			int ruleNode = Node.createElement("BIZRULE", Node.createElement("old",Node.createElement("tuple", updateNode)));
			Node.createTextElement("RULEID", rule.getRuleID(), ruleNode);
			Node.createTextElement("VERSION", rule.getVersion(), ruleNode);
			//Delete the triggers of the rule as well
			for(int i=0;i<rule.getTriggers().length;i++)
			{
				createObject(rule.getTriggers()[i].toXQY(), "old", updateNode);
			}
			// Add'l info for diagnostics
			if(logger != null)
			{
				if(logger.isEnabled(Severity.INFO))
				{
					logMessage(Severity.INFO,"Deleting rule'" + ruleId + "' with modified date (" + 
							rule.getModifiedOn().getTime() + 
							")generated from Decision case '" + decisioncaseId +
							"' with modified date (" + decisioncaseModifiedDate + 
							" )");
					logMessage(Severity.INFO,"Rule defintion " + rule.getRuleDefinition());				
				}
			}
			else
			{
				System.out.println("Deleting rule'" + ruleId + "' with modified date (" + 
						rule.getModifiedOn().getTime() + 
						")generated from Decision case '" + decisioncaseId +
						"' with modified date (" + decisioncaseModifiedDate + 
						" )");
				System.out.println("Rule defintion " + rule.getRuleDefinition());				
				
			}
		}
		return rule;
	}

	private void createRuleGroup(String lRuleGroupID,
			String sRuleGroupName, String orgContext, String sRuleGroupOwner, 
			int priority,Document document) throws SOAPFault
	{	
		// The group name doubles as its description.
		RuleGroup oRuleGroup = new RuleGroup(lRuleGroupID,sRuleGroupName, sRuleGroupOwner, sRuleGroupName, priority);
		oRuleGroup.setOrgContext(orgContext);
		RuleGroupManager.getInstance().insert(oRuleGroup, dbtransaction, document);
	}
	
	private void createRuleGroup(String ruleGroupId, String ruleGroupName,
			String orgContext, String user, int priority, int updateNode)
	{
		// Writes tuple/new/RULEGROUP with id, org context, name, description, priority and owner.
		int ruleGroupNode = Node.createElement("RULEGROUP", Node.createElement("new",Node.createElement("tuple", updateNode)));
		Node
				.createTextElement("RULEGROUPID", ruleGroupId + "", ruleGroupNode);
		Node.createTextElement("ORGCONTEXT", orgContext, ruleGroupNode);
		Node.createTextElement("RULEGROUPNAME", ruleGroupName, ruleGroupNode);
		Node.createTextElement("RULEGROUPDESCRIPTION", ruleGroupName, ruleGroupNode);
		Node.createTextElement("RULEGROUPPRIORITY", priority + "", ruleGroupNode);
		Node.createTextElement("RULEGROUPOWNER", user, ruleGroupNode);

	}

	private void createObject(String objectXQY, String newOrOld, int updateNode)
	{
		// Wraps the parsed XQY text in tuple/<newOrOld> under the update node.
		int newNode = Node.createElement(newOrOld, Node.createElement(
				"tuple", updateNode));
		try
		{
			int objectNode = Node.getDocument(updateNode).parseString(objectXQY);
			Node.appendToChildren(objectNode, newNode);
		}
		catch (Exception e)
		{
			
		}

	}
	
	private void createObject(int objectXQY, String newOrOld, int updateNode)
	{
		// Places the given node under a tuple/new element.
		int newNode = Node.createElement("new", Node.createElement("tuple", updateNode));		
		Node.appendToChildren(objectXQY, newNode);
	}

	private void createRule(Rule dcRule,int updateNode)
	{
		// The one shared ruleTrigger is retargeted to each rule created. Its XQY text is taken
		// right after setTriggerId runs, which follows the rule id and template name updates, so
		// each trigger tuple reflects the rule created just before it.
		createObject(dcRule.toXQYNode(dbtransaction, Node.getDocument(updateNode)), "new", updateNode);
		this.ruleTrigger.setRuleId(dcRule.getRuleID());
		this.ruleTrigger.setTemplateName(sourceTemplateName);
		this.ruleTrigger.setTriggerId();
		createObject(this.ruleTrigger.toXQY(), "new", updateNode);
		
	}
	
	private void createRule(Rule dcRule,Document document) throws SOAPFault
	{
		// Same trigger preparation as above, then the rule and its single trigger go to the rule
		// manager.
		this.ruleTrigger.setRuleId(dcRule.getRuleID());
		this.ruleTrigger.setTemplateName(sourceTemplateName);
		this.ruleTrigger.setTriggerId();
		dcRule.setTriggers(new RuleTrigger[]{this.ruleTrigger});
		RuleManager.insert(dcRule, owner, dbtransaction, false,document, "Rule migrated from decision case");	

		
	}

	private Rule getRule(String ruleName,String ruleType, int ruleDefinition, int modelData)
	{
		Rule dcRule = new Rule();
		dcRule.setOpenswith("decisioncaseeditor");
		dcRule.setMultiple(true);
		dcRule.setOrgContext(this.orgContext);
		dcRule.setRuleDescription(ruleName);

		dcRule.setRuleGroupID(sRuleGroupID);
		dcRule.setRuleName(ruleName);
		dcRule.setRuleOwner(this.owner);
		dcRule.setRuleModelData(Node.writeToString(modelData, false));
		dcRule.setRuleDefinition(Node.writeToString(ruleDefinition, false));
		dcRule.setModifiedOn(new Date());
		dcRule.setModifiedBy(owner);
		dcRule.setSpace(this.space);
		// Example: decisioncaseId "DC1" and type "business" give id "DC1_business".
		dcRule.setRuleID(decisioncaseId+"_"+ruleType);
		dcRule.setRuleType(ruleType);
		if(this.effectiveDate != null)
		{
			dcRule.setEffectiveDate(this.effectiveDate);
		}
		else
		{
			// With no effective date from an existing rule, the rule takes effect from its
			// modification time; expiry is set only when known.
			dcRule.setEffectiveDate(dcRule.getModifiedOn());
		}
		if(this.expiryDate != null)
		{
			dcRule.setExpiryDate(this.expiryDate);
		}
		dcRule.setEnabled(this.enableDecisionCase);
		
		return dcRule;
	}

	private Rule getRuleById(String sRuleId)
	{	
		Rule rule[];
		try
		{
			// Only version 1.0 is read. Errors are logged and turned into null, so callers treat a
			// failed read the same as a missing rule.
			rule = RuleManager.getRuleByIdAndVersion(sRuleId, 1.0f,dbtransaction);
			if(rule != null && rule.length > 0)
			{
				return rule[0];
			}
		}
		catch (SOAPFault soapfault)
		{
			DecisionCase.logMessage(Severity.ERROR, "Rule read failed for id " + sRuleId, soapfault);
		}
		catch(Exception ex)
		{
			DecisionCase.logMessage(Severity.ERROR, "Exception occured while reading rule for id " + sRuleId, ex);
		}
		return null;
	}
	
	private void addRuleGroupForDelete(String sRuleGroupId, int updateNode)
	{	
		// Writes tuple/old/RULEGROUP holding only the group id.
		int ruleNode = Node.createElement("RULEGROUP", Node.createElement("old",Node.createElement("tuple", updateNode)));
		Node.createTextElement("RULEGROUPID", sRuleGroupId, ruleNode);
		logMessage(Severity.INFO,"Adding rule group for delete "+sRuleGroupId);
	}
	
	
	private void addRuleGroupForDelete(RuleGroup rulegroup, Document document) throws SOAPFault
	{		
		RuleGroupManager.getInstance().delete(rulegroup, dbtransaction, document);
	}
	
	private RuleGroup getRuleGroupById(String sRuleGroupId)
	{	
		RuleGroup ruleGroup[];
		try
		{			
			// As with rules, a failed read is logged and reported as null.
			ruleGroup = RuleGroupManager.getInstance().getRuleGroup(sRuleGroupId, dbtransaction);
			if(ruleGroup != null && ruleGroup.length > 0)
			{
				return ruleGroup[0];
			}
		}
		catch (SOAPFault soapfault)
		{
			DecisionCase.logMessage(Severity.ERROR, "Rulegroup read failed for id " + sRuleGroupId, soapfault);
		}
		catch (Exception ex)
		{
			DecisionCase.logMessage(Severity.ERROR, "Exception on rulegroup read failed for id " + sRuleGroupId, ex);
		}
		return null;
	}
	
	public void setSpace(String space)
	{
		this.space = space;
	}
	public static void setLogger(MelvirelLogger logger)
	{
		// A null argument selects the class's own logger instead of leaving logging unset.
		if(logger != null)
		{
			DecisionCase.logger = logger;
		}
		else
		{
			DecisionCase.logger = MelvirelLogger.getMelvirelLogger(DecisionCase.class);
		}
	}
	
	public static void logMessage(Severity severity, String msg)
	{
		// With no logger set, messages go to standard output whatever their severity.
		if(logger != null)
		{
			if(logger.isEnabled(severity))
			{
				logger.log(severity, msg);
			}
		}
		else
		{
			System.out.println(msg);
		}
	}
	
	public static void logMessage(Severity severity, String msg, Throwable cause)
	{
		if(logger != null)
		{
			if(logger.isEnabled(severity))
			{
				logger.log(severity, msg, cause);
			}
		}
		else
		{
			// The fallback prints only the message, not the cause.
			System.out.println(msg);
		}
	}
	
	public void setUseTransaction(boolean useTransaction)
	{
		// Must be set before convertToRule, which checks it at each write to choose between
		// manager calls and update tuples.
		this.useTransaction = useTransaction;
	}
	
	public static void main(String args[])
	{
		Document doc = new Document();
		
		try
		{
			StringBuffer sbSetup = new StringBuffer();
			// Loads the sample decision case relative to the working directory and prints the
			// update node; no connection is set, so dbtransaction stays null.
			sbSetup.append(new File("").getAbsolutePath());
			sbSetup.append("/src/main/java/com/melvirel/bre/migration/sampledecisioncase.xml");
			String fileName = sbSetup.toString().replace("/", File.separator);
			int decisioncase = doc.load(fileName);
			DecisionCase dc = new DecisionCase(decisioncase);
			System.out.println(Node.writeToString(dc.convertToRule(), true));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	

}
