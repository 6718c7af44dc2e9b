package com.melvirel.bre.persistence.xqy;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.repository.Configuration;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * This class is responsible for handling the persistence of override rules.
 * 
 */
public class OverrideManager {
	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(OverrideManager.class);

	/**
	 * update the Override xml against db ensure to delete the node before return
	 * the function returns true even when there is no record to be updated
	 * 
	 * @param updateNode
	 *            the Override xml
	 * @return true if the update or delete was successful, otherwise a
	 *         SOAPFault is thrown
	 */
	private boolean update(int updateNode, WCPDBConnection dbConnection) throws SOAPFault {

		if (updateNode == 0) {
			return true;
		}

		boolean ret = true;

		Node.setName(updateNode, "update");

		int iNew = Find.firstMatch(updateNode, "<update><tuple><new>");

		String operation = iNew == 0 ? "update/insert" : "delete";

		try {
			if (dbConnection.update(updateNode, null) < 0) {
				System.out.println(
						"OverrideManager.update()" + Node.writeToString(updateNode, true));

				throw new SOAPFault("Server.Error", "Failed to perform " + operation
						+ " of override rules");
			}

		} catch (SOAPFault sf) {
			throw sf;
		} finally {
			if (updateNode != 0) {
				Node.delete(updateNode);
				updateNode = 0;
			}
		}

		return ret;
	}

	/**
	 * Gets all rules that the rule specified by sourceRule overrides
	 * 
	 * @return null if the rule does not override any rules otherwise a array of
	 *         rules is returned.
	 */
	synchronized Rule[] getOverridenRules(Rule sourceRule, WCPDBConnection dbConnection)
			throws SOAPFault {

		Rule[] overridden = null;

		if (sourceRule == null) {
			return null;
		}

		String sourceRuleId = sourceRule.getRuleID();
		String sourceRuleVersion = sourceRule.getVersion();

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT * FROM BR_OVERRIDES WHERE ");
		sbQuery.append("RULE_ID = :RULE_ID AND VERSION = :VERSION");

		String query = sbQuery.toString();

		int iXQYResult = 0;

		XQYSelect oXQYSelect = new XQYSelect(query);
		oXQYSelect.setParam("RULE_ID", "BR_OVERRIDES.RULE_ID", sourceRuleId);
		oXQYSelect.setParam("VERSION", "BR_OVERRIDES.VERSION", sourceRuleVersion);

		iXQYResult = oXQYSelect.execute(dbConnection);

		if (iXQYResult > 0) {

			int[] iOverrides = Find.match(iXQYResult, "<" + Node.getName(iXQYResult)
					+ "><tuple><old><BR_OVERRIDES>");

			if (iOverrides != null) {

				int totalPairs = iOverrides.length;
				overridden = new Rule[totalPairs];

				for (int i = 0; i < totalPairs; i++) {

					Override override = new Override(iOverrides[i]);

					Rule overriddenRule = new Rule();
					overriddenRule.setRuleID(override.overrideId);
					overriddenRule.setVersion(override.overrideVersion);

					overridden[i] = overriddenRule;
				}
			}
		}

		cleanup(iXQYResult);

		return overridden;
	}

	/**
	 * Gets all rules that override the rule specified by sourceRule
	 * 
	 * @return null if the rule is not overridden by any rules otherwise a array
	 *         of rules is returned.
	 */
	synchronized Rule[] getOverridingRules(Rule sourceRule, WCPDBConnection dbConnection)
			throws SOAPFault {

		Rule[] overriding = null;

		if (sourceRule == null) {
			return null;
		}

		String sourceRuleId = sourceRule.getRuleID();
		String sourceRuleVersion = sourceRule.getVersion();

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT * FROM BR_OVERRIDES WHERE ");
		sbQuery.append(" OVER_ID = :OVER_ID AND OVER_VERSION = :OVER_VERSION");

		String query = sbQuery.toString();

		int iXQYResult = 0;

		XQYSelect oXQYSelect = new XQYSelect(query);
		oXQYSelect.setParam("OVER_ID", "BR_OVERRIDES.OVER_ID", sourceRuleId);
		oXQYSelect.setParam("OVER_VERSION", "BR_OVERRIDES.OVER_VERSION", sourceRuleVersion);

		iXQYResult = oXQYSelect.execute(dbConnection);

		if (iXQYResult > 0) {

			int[] iOverrides = Find.match(iXQYResult, "<" + Node.getName(iXQYResult)
					+ "><tuple><old><BR_OVERRIDES>");

			if (iOverrides != null) {

				int totalPairs = iOverrides.length;
				overriding = new Rule[totalPairs];

				for (int i = 0; i < totalPairs; i++) {

					Override override = new Override(iOverrides[i]);

					Rule overridingRule = new Rule();
					overridingRule.setRuleID(override.ruleId);
					overridingRule.setVersion(override.version);

					overriding[i] = overridingRule;
				}
			}
		}

		cleanup(iXQYResult);

		return overriding;
	}

	/**
	 * this function set the Override rules for a the rule The sequence of
	 * posting the Override on the rule is important.
	 * 
	 * @param Rule
	 *            the rule objects contains the Override rules
	 */
	void setOverrides(Rule rule, WCPDBConnection dbConnection) throws SOAPFault {

		// delete the Override entries, before inserting them.
		deleteOverrides(rule, dbConnection);

		String ruleId = rule.getRuleID();
		String version = rule.getVersion();
		Rule[] overrideRules = rule.getOverrides();

		if (overrideRules == null) {
			return;
		}

		int noOfRules = overrideRules.length;

		if (noOfRules == 0) {
			return;
		}

		StringBuffer sb = new StringBuffer("<update>");

		for (int i = 0; i < noOfRules; i++) {

			Rule overriddenRule = overrideRules[i];

			String overrideId = overriddenRule.getRuleID();
			String overrideVersion = overriddenRule.getVersion();

			Override override = new Override(ruleId, version, overrideId, overrideVersion);

			sb.append("<tuple><new>");
			sb.append(override.toXQY());
			sb.append("</new></tuple>");
		}

		sb.append("</update>");

		int updateNode = 0;

		try {

			updateNode = RuleRepositoryManager.getDocument().parseString(sb.toString(), "UTF-8");
		} catch (Exception e) {
			throw new SOAPFault("Server.Error", "Failed to load xqy xml for override rules");
		}

		update(updateNode, dbConnection);
	}

	/**
	 * @param Rule
	 *            the rule objects contains the Override rules
	 */
	void updateOverrides(Rule rule, WCPDBConnection dbConnection) {
	}

	/**
	 * this function deletes the Override rules for a the rule specified by it
	 * 
	 * @param Rule
	 */
	void deleteOverrides(Rule rule, WCPDBConnection dbConnection) throws SOAPFault {

		String ruleId = rule.getRuleID();
		String version = rule.getVersion();

		int updateNode = get4Delete(ruleId, version, dbConnection);

		if (updateNode == 0) {
			return;
		}

		update(updateNode, dbConnection);
	}

	/**
	 * this function retrieves the resultset for the rows in which the rule
	 * specified by ruleId overrides or is overridden
	 * 
	 * @param ruleId
	 * @param version
	 * @return the resultset for rows that hold ruleId & version in RULE_ID &
	 *         VERSION or OVER_ID & OVER_VERSION columns
	 */
	private int get4Delete(String ruleId, String version, WCPDBConnection dbConnection)
			throws SOAPFault {

		String query = prepareQuery(ruleId, version);

		XQYSelect oXQYSelect = new XQYSelect(query);
		oXQYSelect.setParam("RULE_ID", "BR_OVERRIDES.RULE_ID", ruleId);
		oXQYSelect.setParam("VERSION", "BR_OVERRIDES.VERSION", version);
		oXQYSelect.setParam("OVER_ID", "BR_OVERRIDES.OVER_ID", ruleId);
		oXQYSelect.setParam("OVER_VERSION", "BR_OVERRIDES.OVER_VERSION", version);

		return oXQYSelect.execute(dbConnection);
	}

	/**
	 * Prepares the query to get all the rows that hold the ruleId and version
	 * in RULE_ID, VERSION or OVER_ID, OVER_VERSION columns
	 * 
	 * @param ruleId
	 *            ID for the rule
	 * @param version
	 *            Version for the rule
	 * @return The query to use to get the rows for deletion
	 */
	private String prepareQuery(String ruleId, String version) {

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT * FROM BR_OVERRIDES WHERE ");
		sbQuery.append("(RULE_ID = :RULE_ID AND VERSION = :VERSION)");
		sbQuery.append(" OR (OVER_ID = :OVER_ID AND OVER_VERSION = :OVER_VERSION)");

		return sbQuery.toString();
	}

	/**
	 * releases the Node
	 * 
	 * @param node
	 *            to be released
	 */
	private void cleanup(int node) {
		if (node != 0) {
			Node.delete(node);
			node = 0;
		}
	}

	/**
	 * releases the Nodes in the array
	 * 
	 * @param array
	 *            of nodes
	 */
	private void cleanup(int[] nodes) {
		if (nodes == null || nodes.length == 0)
			return;

		for (int i = 0; i < nodes.length; i++) {
			cleanup(nodes[i]);
		}
	}

	/**
	 * Deletes all override rules where the rule linked to the specified
	 * templateId overrides or are overriden.<br/>
	 * <b><u>Note:</b></u> This method does not check of there are rules linked
	 * to the specified templateId. It is the responsibility of the caller to
	 * ensure that there are no rules linked to the template.
	 * 
	 * @param templateId
	 *            The id of the template for which rules should be deleted.
	 */
	void deleteByTemplateId(String templateId, WCPDBConnection dbConnection) throws SOAPFault {
		/*
		 * DELETE FROM BR_OVERRIDES WHERE RULE_ID IN (SELECT RULE_ID FROM
		 * BR_TRIGGERS WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID) OR OVER_ID
		 * IN (SELECT RULE_ID FROM BR_TRIGGERS WHERE BR_TRIGGERS.TEMPLATE_ID =
		 * :TEMPLATE_ID)
		 */
		StringBuffer sbSubQuery = new StringBuffer(
				"(SELECT RULE_ID FROM BR_TRIGGERS WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID)");

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT BRO_ID FROM BR_OVERRIDES WHERE RULE_ID IN");
		sbQuery.append(sbSubQuery);
		sbQuery.append(" OR OVER_ID IN ");
		sbQuery.append(sbSubQuery);
		XQYSelect oXQYSelect = new XQYSelect(sbQuery.toString());
		oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateId);
		int xqyResultset = oXQYSelect.execute(dbConnection);

		if (xqyResultset == 0) {
			if (logger.isEnabled(Severity.DEBUG)) {
				logger.log(Severity.DEBUG, "No overrides pairs of rule for template " + templateId);
			}
			return;
		}

		// Use the result set for the SOAP delete call.
		update(xqyResultset, dbConnection);

		return;
	}

	/**
	 * inner class that represents the teh Override table in the repository.
	 * Since xqy and xml interconversion frequently 'happens this class reduces
	 * the dependencies by providing necessary functionality
	 */
	static class Override {

		private int overrideNode = 0;

		String tupleId;
		String ruleId;
		String version = "1.0";
		String overrideId;
		String overrideVersion = "1.0";

		// constants that represents the columns names of the BR_OVERRIDES table

		public static final String TUPLE_ID = "BRO_ID";
		public static final String RULE_ID = "RULE_ID";
		public static final String VERSION = "VERSION";
		public static final String OVR_ID = "OVER_ID";
		public static final String OVR_VERSION = "OVER_VERSION";

		/**
		 * main constructor that creates override entry in the XQY xml form by
		 * putting all the data into a contigrous string that will be used by
		 * the NOM parser later on.
		 * 
		 * @param ruleId
		 *            The ID for the rule that is overriding
		 * @param version
		 *            The version for the rule that is overriding
		 * @param overrideId
		 *            The ID of rule that is overriden
		 * @param overrideVersion
		 *            The version of rule that is overriden
		 */
		Override(String ruleId, String version, String overrideId, String overrideVersion) {

			tupleId = Native.createGuid().toString();
			this.ruleId = ruleId;
			this.version = version;
			this.overrideId = overrideId;
			this.overrideVersion = overrideVersion;
		}

		/**
		 * Gets the string representation of the Override object so that it can
		 * be used in an XQY call
		 * 
		 * @return the String representation of the Override object in XQY xml
		 *         format.
		 */
		public String toXQY() {

			StringBuffer sbOverrideXml = new StringBuffer(100);
			sbOverrideXml.append("<BR_OVERRIDES>");
			sbOverrideXml.append("<" + TUPLE_ID + ">" + tupleId + "</" + TUPLE_ID + ">");
			sbOverrideXml.append("<" + RULE_ID + ">" + Configuration.escapeAttribute(String.valueOf(ruleId)) + "</" + RULE_ID + ">");
			sbOverrideXml.append("<" + VERSION + ">" + Configuration.escapeAttribute(String.valueOf(version)) + "</" + VERSION + ">");
			sbOverrideXml.append("<" + OVR_ID + ">" + Configuration.escapeAttribute(String.valueOf(overrideId)) + "</" + OVR_ID + ">");
			sbOverrideXml.append("<" + OVR_VERSION + ">" + Configuration.escapeAttribute(String.valueOf(overrideVersion)) + "</" + OVR_VERSION
					+ ">");
			sbOverrideXml.append("</BR_OVERRIDES>");

			return sbOverrideXml.toString();
		}

		/**
		 * Constructor that creates an Override instance of the xml data
		 * 
		 * @param int the
		 *            node that holds the override xml
		 */
		Override(int overrideNode) {

			this.overrideNode = overrideNode;
			tupleId = Node.getDataElementNS(overrideNode, TUPLE_ID, "*", "");
			ruleId = Node.getDataElementNS(overrideNode, RULE_ID, "*", "");
			version = Node.getDataElementNS(overrideNode, VERSION, "*", "1.0");
			overrideId = Node.getDataElementNS(overrideNode, OVR_ID, "*", "");
			overrideVersion = Node.getDataElementNS(overrideNode, OVR_VERSION, "*", "1.0");
		}
	}
}
