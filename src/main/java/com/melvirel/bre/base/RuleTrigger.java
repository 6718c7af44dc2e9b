package com.melvirel.bre.base;

import java.util.Objects;

import com.melvirel.bre.repository.Configuration;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Node;

/**
 * A base classe for RuleTrigger
 *
 */
public class RuleTrigger
{
	protected String					triggerId;
	protected String					ruleId;
	/**
	 * Same default version that xqyToObject uses when the VERSION element is missing.
	 */
	protected String					ruleVersion		= "1.0";
	protected String					templateId;
	public String							templateName;
	/**
	 * All three flags default to true, which matches the "1" default that xqyToObject uses for
	 * missing flag elements.
	 */
	public boolean						onInsert		= true;
	public boolean						onUpdate		= true;
	public boolean						onDelete		= true;

	public static final String			TRIGGER_ID		= "TRIGGER_ID";
	public static final String			RULE_ID			= "RULE_ID";
	public static final String			VERSION			= "VERSION";
	public static final String			TEMPLATE_ID		= "TEMPLATE_ID";
	public static final String     TEMPLATE_NAME   = "TEMPLATE_NAME";
	public static final String			ON_INSERT		= "ON_INSERT";
	public static final String			ON_UPDATE		= "ON_UPDATE";

	public static final String			ON_DELETE		= "ON_DELETE";

	public static final int				INSERT			= 1;
	public static final int				UPDATE			= 2;
	public static final int				DELETE			= 3;


	/**
	 * Copy constructor
	 *
	 * @param oRuleTrigger
	 */
	RuleTrigger(RuleTrigger oRuleTrigger)
	{
		triggerId = oRuleTrigger.getTriggerId();
		ruleId = oRuleTrigger.getRuleId();
		ruleVersion = oRuleTrigger.getRuleVersion();
		templateId = oRuleTrigger.getTemplateId();
		templateName = oRuleTrigger.getTemplateName();
		onInsert = oRuleTrigger.onInsert();
		onUpdate = oRuleTrigger.onUpdate();
		onDelete = oRuleTrigger.onDelete();
	}

	RuleTrigger() {

	}

	public String getTemplateName() {
    return templateName;
  }

	/**
	 * @param triggerId
	 * @param ruleId
	 * @param ruleVersion
	 * @param templateId
	 */
	public RuleTrigger(String triggerId, String ruleId, String ruleVersion, String templateId)
	{
		this.triggerId = triggerId;
		this.ruleId = ruleId;
		this.ruleVersion = ruleVersion;
		this.templateId = templateId;
	}

	/**
	 * @param ruleId
	 * @param ruleVersion
	 * @param templateId
	 */
	public RuleTrigger(String ruleId, String ruleVersion, String templateId)
	{
		this.ruleId = ruleId;
		this.ruleVersion = ruleVersion;
		this.templateId = templateId;
	}


	/**
	 * Construct the RuleTrigger
	 *
	 * @param triggerId -
	 *           The Trigger Id
	 * @param ruleId -
	 *           The Rule Id
	 * @param ruleVersion -
	 *           The Rule Version
	 * @param templateId -
	 *           The template Uri this rule is bound to.
	 * @param onInsert -
	 *           Specifies whether the rule can be executed on insert.
	 * @param onUpdate -
	 *           Specifies whether the rule can be executed on update.
	 * @param onDelete -
	 *           Specifies whether the rule can be executed on delete.
	 */
	public RuleTrigger(String triggerId, String ruleId, String ruleVersion, String templateId,
		boolean onInsert, boolean onUpdate, boolean onDelete)
	{
		this.triggerId = triggerId;
		this.ruleId = ruleId;
		this.ruleVersion = ruleVersion;
		this.templateId = templateId;
		this.onInsert = onInsert;
		this.onUpdate = onUpdate;
		this.onDelete = onDelete;
	}

	/**
	 * @param ruleId
	 */
	public void setRuleId(String ruleId)
	{
		this.ruleId = ruleId;
	}

	/**
	 * @param triggerId
	 */
	public void setTriggerId(String triggerId)
	{
		this.triggerId = triggerId;
	}

	/**
	 * Sets a new TriggerId
	 *
	 * @return the new TriggerId
	 */
	public String setTriggerId()
	{
		// A new GUID is generated on every call, replacing any existing id.
		this.triggerId = Native.createGuid().toString();
		return this.triggerId;
	}

	/**
	 * get triggerId
	 *
	 * @return the triggerId
	 */
	public String getTriggerId()
	{
		return this.triggerId;
	}

	/**
	 * Get the Rule's RuleId
	 *
	 * @return String
	 */
	public String getRuleId()
	{
		return this.ruleId;
	}

	/**
	 * Gets the Rule Version
	 *
	 * @return String
	 */
	public String getRuleVersion()
	{
		return this.ruleVersion;
	}

	/**
	 * Gets the URIBinding of the rule
	 *
	 * @return String
	 */
	public String getTemplateId()
	{
		return this.templateId;
	}

	/**
	 * @param stUriBinding
	 */
	public void setUriBinding(String stUriBinding)
	{
		this.templateId = stUriBinding;
	}

	/**
	 * Returns a boolean value indicating whether this rule can be triggered for the SQL operation
	 * INSERT on the Bound Class
	 *
	 * @return boolean
	 */
	public boolean onInsert()
	{
		return onInsert;
	}

	/**
	 * Returns a boolean value indicating whether this rule can be triggered for the SQL operation
	 * UPDATE on the Bound Class
	 *
	 * @return boolean
	 */
	public boolean onUpdate()
	{

		return onUpdate;
	}

	/**
	 * Returns a boolean value indicating whether this rule can be triggered for the SQL operation
	 * DELETE on the Bound Class
	 *
	 * @return boolean
	 */
	public boolean onDelete()
	{
		return onDelete;
	}

	/**
	 * Get the XQY node of this RuleTrigger.
	 *
	 * @return String
	 */

	public String toXQY()
	{
		// The element names are the ones xqyToObject reads. Flags are written as 1 or 0 so they
		// read back through Integer.parseInt(...) != 0. A null field is concatenated as the text
		// null.
		StringBuffer sbXQY = new StringBuffer(250);
		sbXQY.append("<BR_TRIGGERS>");
		sbXQY.append("<" + TRIGGER_ID + ">" + triggerId + "</" + TRIGGER_ID + ">");
		sbXQY.append("<" + RULE_ID + ">" + Configuration.escapeAttribute(String.valueOf(ruleId)) + "</" + RULE_ID + ">");
		sbXQY.append("<" + VERSION + ">" + Configuration.escapeAttribute(String.valueOf(ruleVersion)) + "</" + VERSION + ">");
		sbXQY.append("<" + TEMPLATE_ID + ">" + templateId + "</" + TEMPLATE_ID + ">");
		sbXQY.append("<" + TEMPLATE_NAME + ">" + Configuration.escapeAttribute(String.valueOf(templateName)) + "</" + TEMPLATE_NAME + ">");
		sbXQY.append("<" + ON_INSERT + ">" + (onInsert ? 1 : 0) + "</" + ON_INSERT + ">");
		sbXQY.append("<" + ON_UPDATE + ">" + (onUpdate ? 1 : 0) + "</" + ON_UPDATE + ">");
		sbXQY.append("<" + ON_DELETE + ">" + (onDelete ? 1 : 0) + "</" + ON_DELETE + ">");
		sbXQY.append("</BR_TRIGGERS>");

		return sbXQY.toString();
	}

	/**
	 * This form uses lower-case names, true or false flags, and omits rule id and version, so
	 * xqyToObject cannot read it back.
	 */
	public String toXML() {
	  StringBuffer sbXml = new StringBuffer(250);
  	sbXml.append("<trigger>");
		sbXml.append("<trigger_id>" + triggerId + "</trigger_id>");
		sbXml.append("<template_id>" + templateId + "</template_id>");
		sbXml.append("<template_name>" + Configuration.escapeAttribute(String.valueOf(templateName)) + "</template_name>");
		sbXml.append("<on_insert>" + onInsert + "</on_insert>");
		sbXml.append("<on_update>" + onUpdate + "</on_update>");
		sbXml.append("<on_delete>" + onDelete + "</on_delete>");
	  sbXml.append("</trigger>");
		return sbXml.toString();
	}
	/**
	 * @return a description of this RuleTrigger
	 */
	@Override
	public String toString()
	{
		StringBuffer string = new StringBuffer("RuleTrigger[");
		string.append("triggerId=" + triggerId);
		string.append(",ruleId=" + ruleId);
		string.append(",ruleVersion=" + ruleVersion);
		string.append(",templateId=" + templateId);
		string.append(",templateName=" + templateName);
		string.append(",onInsert=" + onInsert);
		string.append(",onUpdate=" + onUpdate);
		string.append(",onDelete=" + onDelete + "]");
		return string.toString();
	}

	/**
	 * @param ruleTrigger
	 * @return true if all fields are equal
	 */
	public boolean equals(RuleTrigger ruleTrigger)
	{
		return Objects.equals(this.triggerId, ruleTrigger.triggerId)
				&& Objects.equals(this.ruleId, ruleTrigger.ruleId)
				&& Objects.equals(this.ruleVersion, ruleTrigger.ruleVersion)
				&& Objects.equals(this.templateId, ruleTrigger.templateId)
				&& Objects.equals(this.templateName, ruleTrigger.templateName)
				&& this.onInsert == ruleTrigger.onInsert
				&& this.onUpdate == ruleTrigger.onUpdate
				&& this.onDelete == ruleTrigger.onDelete;
	}

	/**
	 * Get the RuleTrigger Object from the XQY node that represent the RuleTrigger
	 *
	 * @param objectNode
	 * @return the RuleTrigger, or null if objectNode is 0
	 */

	public static RuleTrigger xqyToObject(int objectNode)
	{
		// A 0 handle means there is no node.
		if (objectNode == 0)
			return null;

		RuleTrigger ruleTrigger = null;
		String triggerId = null, ruleId, version, templateId = null , templateName = null;
		boolean onInsert = true, onUpdate = true, onDelete = true;

		// A missing TRIGGER_ID yields null, and a missing RULE_ID yields "-1".
		triggerId = Node.getDataElementNS(objectNode, TRIGGER_ID, "*", null);
		ruleId = Node.getDataElementNS(objectNode, RULE_ID, "*", "-1");
		version = Node.getDataElementNS(objectNode, VERSION, "*", "1.0");
		templateName = Node.getDataElementNS(objectNode, TEMPLATE_NAME, "*", "");
		templateId = Node.getDataElementNS(objectNode, TEMPLATE_ID, "*", "");

		// Any non-zero integer counts as true; for example "2" gives true. Because logException
		// does nothing, a non-numeric value silently keeps the default true.
		try
		{
			onInsert = Integer.parseInt(Node.getDataElementNS(objectNode, ON_INSERT, "*", "1")) != 0;
		}
		catch (NumberFormatException nfe)
		{
			logException(nfe, "INVALID ON_INSERT");
		}
		try
		{
			onUpdate = Integer.parseInt(Node.getDataElementNS(objectNode, ON_UPDATE, "*", "1")) != 0;
		}
		catch (NumberFormatException nfe)
		{
			logException(nfe, "INVALID ON_UPDATE");
		}
		try
		{
			onDelete = Integer.parseInt(Node.getDataElementNS(objectNode, ON_DELETE, "*", "1")) != 0;
		}
		catch (NumberFormatException nfe)
		{
			logException(nfe, "INVALID ON_DELETE");
		}
		ruleTrigger = new RuleTrigger(triggerId, ruleId, version, templateId, onInsert, onUpdate, onDelete);
		// No constructor takes templateName, so it is set afterwards.
		ruleTrigger.templateName = templateName;
		return ruleTrigger;
	}

	/**
	 * Does nothing.
	 *
	 * @param e
	 * @param message
	 */
	static void logException(Exception e, String message)
	{

	}

  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

  public void setOnDelete(boolean onDelete) {
    this.onDelete = onDelete;
  }

  public void setOnInsert(boolean onInsert) {
    this.onInsert = onInsert;
  }

  public void setOnUpdate(boolean onUpdate) {
    this.onUpdate = onUpdate;
  }

}
