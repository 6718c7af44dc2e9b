package com.melvirel.bre.base;

import com.melvirel.bre.persistence.xqy.XQYTable;
import com.melvirel.bre.repository.Configuration;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * RuleGroup bean corresponding to the table "RULEGROUP" in the database This helper bean
 * maintains the mapping of XQY nodes to this bean, xml repersentation of this object, and can
 * create its own XQY node
 * 
 */
public class RuleGroup
{
	/**
	 * The id is kept as a String and is written and read back as text; xqyToObject supplies "-1"
	 * when the element is absent.
	 */
	private String lRuleGroupID;
	private long lOrgID;
	private String sOrgContext;
	private String sRuleGroupName;
	private String sRuleGroupOwner;

	private String sRuleGroupDescription = "";
	/**
	 * Default priority; the setter keeps every stored value within 1 to 10.
	 */
	private int iRuleGroupPriority = 5;

	// XML node representation of this object
	private int iRuleGroupNode = 0;

	// the XQY table object built by the last toXQYNode call
	private XQYTable _oXQYTable = null;

	public static final String TABLENAME = "RULEGROUP";
	public static final String RULEGROUP = "rulegroup";

	public static final String RULEGROUPID = "rulegroupid";
	public static final String ORGCONTEXT = "orgcontext";
	public static final String RULEGROUPNAME = "rulegroupname";
	public static final String RULEGROUPOWNER = "rulegroupowner";
	public static final String RULEGROUPDESCRIPTION = "rulegroupdescription";
	public static final String RULEGROUPPRIORITY = "rulegrouppriority";

	public static final String[] RULEGROUPCOLUMNS = {
		RULEGROUPID,
		ORGCONTEXT, RULEGROUPNAME, RULEGROUPOWNER, RULEGROUPDESCRIPTION, RULEGROUPPRIORITY
	};

	public static final String[] XML_COLUMNS = null;

	/**
	 * Upper-cased to match the upper-case element names that xqyToObject reads from XQY nodes.
	 */
	public static final String[] OLC_COLUMNS = {
		RULEGROUPOWNER.toUpperCase(),
		ORGCONTEXT.toUpperCase()
	};

	public static final String[] RESTRICTED_COLUMNS = {
		RULEGROUPID.toUpperCase(),
		RULEGROUPOWNER.toUpperCase(),
		ORGCONTEXT.toUpperCase()
	};

	public RuleGroup()
	{

	}

	/**
	 * The org context and org id are not set here; the org context stays null, which toXMLString
	 * writes as an empty element.
	 */
	public RuleGroup(String lRuleGroupID, String sRuleGroupName, String sRuleGroupOwner,
		String sRuleGroupDescription, int iRuleGroupPriority) throws IllegalArgumentException
	{
		this.setRuleGroupID(lRuleGroupID);
		this.setRuleGroupName(sRuleGroupName);
		this.setRuleGroupOwner(sRuleGroupOwner);
		this.setRuleGroupDescription(sRuleGroupDescription);
		this.setRuleGroupPriority(iRuleGroupPriority);// this will throw an exception in case
														// priority is not valid
	}

	public void setNomNode(int iRuleGroupNode)
	{
		this.iRuleGroupNode = iRuleGroupNode;
	}

	public void setRuleGroupID(String lRuleGroupID)
	{
		this.lRuleGroupID = lRuleGroupID;
	}

	public void setOrgID(long lOrgID)
	{
		this.lOrgID = lOrgID;
	}

	public void setOrgContext(String sOrgContext)
	{
		this.sOrgContext = sOrgContext;
	}

	public void setRuleGroupName(String sRuleGroupName)
	{
		this.sRuleGroupName = sRuleGroupName;
	}

	public void setRuleGroupOwner(String sRuleGroupOwner)
	{
		this.sRuleGroupOwner = sRuleGroupOwner;
	}

	public void setRuleGroupDescription(String sRuleGroupDescription)
	{
		this.sRuleGroupDescription = sRuleGroupDescription;
	}

	/**
	 * The range is 1 to 10 inclusive. On rejection the previous value, 5 by default, is kept.
	 */
	public void setRuleGroupPriority(int iRuleGroupPriority) throws IllegalArgumentException
	{
		if (iRuleGroupPriority < 1 || iRuleGroupPriority > 10)
		{
			throw new IllegalArgumentException("Priority out of range.");
		}
		this.iRuleGroupPriority = iRuleGroupPriority;
	}

	/**
	 * Sets the rule's priority to default i.e. 5
	 */
	public void setRuleGroupPriority()
	{
		this.iRuleGroupPriority = 5;
	}

	public String getRuleGroupID()
	{
		return this.lRuleGroupID;
	}

	public long getOrgID()
	{
		return lOrgID;
	}

	public String getRuleGroupName()
	{
		return this.sRuleGroupName;
	}

	public String getRuleGroupOwner()
	{
		return this.sRuleGroupOwner;
	}

	public String getOrgContext()
	{
		return this.sOrgContext;
	}

	public int getRuleGroupPriority()
	{
		return this.iRuleGroupPriority;
	}

	public String getRuleGroupDescription()
	{
		return this.sRuleGroupDescription;
	}

	/**
	 * Returns the handle given to setNomNode, or 0 if it was never set.
	 */
	public int getRuleGroup()
	{
		return iRuleGroupNode;
	}

	/**
	 * Converts the RuleGroup to an XML string
	 * 
	 * @return String
	 */
	public String toXMLString()
	{
		// Elements are written in the same order as RULEGROUPCOLUMNS. Null text fields become
		// empty elements, but the id has no null guard.
		StringBuffer sbRuleGroup = new StringBuffer();
		sbRuleGroup.append("<" + RULEGROUP + ">");

		sbRuleGroup.append("<" + RULEGROUPID + ">");
		sbRuleGroup.append(this.lRuleGroupID);
		sbRuleGroup.append("</" + RULEGROUPID + ">");

		sbRuleGroup.append("<" + ORGCONTEXT + ">");
		sbRuleGroup.append(this.sOrgContext == null ? "" : Configuration.escapeAttribute(this.sOrgContext));
		sbRuleGroup.append("</" + ORGCONTEXT + ">");

		sbRuleGroup.append("<" + RULEGROUPNAME + ">");
		sbRuleGroup.append(this.sRuleGroupName == null ? "" : Configuration.escapeAttribute(this.sRuleGroupName));
		sbRuleGroup.append("</" + RULEGROUPNAME + ">");

		sbRuleGroup.append("<" + RULEGROUPOWNER + ">");
		sbRuleGroup.append(this.sRuleGroupOwner == null ? "" : Configuration.escapeAttribute(this.sRuleGroupOwner));
		sbRuleGroup.append("</" + RULEGROUPOWNER + ">");

		sbRuleGroup.append("<" + RULEGROUPDESCRIPTION + ">");
		sbRuleGroup.append(this.sRuleGroupDescription == null ? "" : Configuration.escapeAttribute(this.sRuleGroupDescription));
		sbRuleGroup.append("</" + RULEGROUPDESCRIPTION + ">");

		sbRuleGroup.append("<" + RULEGROUPPRIORITY + ">");
		sbRuleGroup.append(this.iRuleGroupPriority);
		sbRuleGroup.append("</" + RULEGROUPPRIORITY + ">");

		sbRuleGroup.append("</" + RULEGROUP + ">");
		return sbRuleGroup.toString();
	}

	/**
	 * Returns an instance of RuleGroup object that corresponds to the ruleGroup XML node supplied.
	 * Only the priority is validated; an out-of-range priority throws IllegalArgumentException.
	 * 
	 * @param xqyNode
	 * @return the RuleGroup
	 */
	public static RuleGroup xqyToObject(int xqyNode)
	{

		RuleGroup ruleGroup = new RuleGroup();
		String id = "0";
		String owner, organization, name, description;
		int priority;

		owner = Node.getDataElementNS(xqyNode, RULEGROUPOWNER.toUpperCase(), "*", "");
		organization = Node.getDataElementNS(xqyNode, ORGCONTEXT.toUpperCase(), "*", "");
		name = Node.getDataElementNS(xqyNode, RULEGROUPNAME.toUpperCase(), "*", "");
		description = Node.getDataElementNS(xqyNode, RULEGROUPDESCRIPTION.toUpperCase(), "*", "");
		priority = 5;

		id = Node.getDataElementNS(xqyNode, RULEGROUPID.toUpperCase(), "*", "-1");

		// Only a non-numeric priority falls back to 5. A numeric value outside 1 to 10, such as
		// "12", parses and then makes setRuleGroupPriority throw IllegalArgumentException.
		try
		{
			priority =
				Integer.parseInt(Node
					.getDataElementNS(xqyNode, RULEGROUPPRIORITY.toUpperCase(), "*", "5"));
		}
		catch (NumberFormatException nfe)
		{
			priority = 5;
		}

		ruleGroup.setRuleGroupID(id);
		ruleGroup.setRuleGroupName(name);
		ruleGroup.setRuleGroupOwner(owner);
		ruleGroup.setOrgContext(organization);
		ruleGroup.setRuleGroupPriority(priority);
		ruleGroup.setRuleGroupDescription(description);

		return ruleGroup;
	}

	/**
	 * Creates the XQYTable object from this object
	 * 
	 * @param dbConnection
	 * @param document
	 * @return the cached XQYTable
	 */
	private XQYTable toXQYTable(WCPDBConnection dbConnection, Document document)
	{

		// toXQYNode clears the cached table first, so every call builds it anew.
		if (_oXQYTable != null)
			return _oXQYTable;

		_oXQYTable = new XQYTable(TABLENAME, document);

		_oXQYTable.setColumn(RULEGROUPID, lRuleGroupID);
		_oXQYTable.setColumn(RULEGROUPNAME, sRuleGroupName);
		_oXQYTable.setColumn(RULEGROUPOWNER, sRuleGroupOwner);
		_oXQYTable.setColumn(ORGCONTEXT, sOrgContext);
		_oXQYTable.setColumn(RULEGROUPDESCRIPTION, sRuleGroupDescription);
		_oXQYTable.setColumn(RULEGROUPPRIORITY, iRuleGroupPriority);

		return _oXQYTable;
	}

	/**
	 * Returns the XQY node of this object, created in the given document
	 * 
	 * @param dbConnection
	 * @param document
	 * 
	 * @return the XQY node
	 */
	public int toXQYNode(WCPDBConnection dbConnection, Document document)
	{
		// Each call builds a new node from the current fields in the given document; the caller
		// deletes it after use.
		_oXQYTable = null;
		return (this.toXQYTable(dbConnection, document)).getNode();
	}
}
