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
 * This class is responsible for handling the persistence of mutex rules.
 * 
 */
public class MutexManager {

	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(MutexManager.class);

	private boolean _isReader = false;

	MutexManager() {
		this._isReader = false;
	}

	MutexManager(boolean readerMode) {
		this._isReader = readerMode;
	}

	/**
	 * update the mutex xml against db ensure to delete the node before return
	 * the function returns true even when ther is no record to be updated
	 * 
	 * @param updateNode
	 *            the mutex xml
	 * @return true if the update or delete was sucessful, otherwise a SOAPFault
	 *         is thrown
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
				throw new SOAPFault("Server.Error", "Failed to perform " + operation
						+ " of mutex rules");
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
	 * Gets all the mutex rules for the rule specified by the rule parameter
	 * 
	 * @return null if the rule does not have any mutex rules otherwise a array
	 *         of rules is returned.
	 */
	Rule[] getMutexRules(Rule sourceRule, WCPDBConnection dbConnection) throws SOAPFault {

		Rule[] mutex = null;

		if (sourceRule == null) {
			return null;
		}

		String ruleId = sourceRule.getRuleID();
		String version = sourceRule.getVersion();

		String query = prepareQuery(sourceRule);

		int iXQYResult = 0;

		XQYSelect oXQYSelect = new XQYSelect(query);
		setQueryParams(oXQYSelect, ruleId, version);

		iXQYResult = oXQYSelect.execute(dbConnection);

		if (iXQYResult > 0) {

			int[] iMutex_Rules = Find.match(iXQYResult, "<" + Node.getName(iXQYResult)
					+ "><tuple><old><BR_MUTEX>");

			if (iMutex_Rules != null) {
				int totalPairs = iMutex_Rules.length;
				mutex = new Rule[totalPairs];

				for (int i = 0; i < totalPairs; i++) {

					int iMutexRule = iMutex_Rules[i];

					// the actual XMLStructure of the mutex node

					/**
					 * <BR_MUTEX> <BRM_ID>a2387f50-ba7a-1705-98bb-be68a5f44dff</BRM_ID>
					 * <RULE_ID>01001</RULE_ID> <VERSION>1.0</VERSION>
					 * <MUTEX_ID>01002</MUTEX_ID>
					 * <MUTEX_VERSION>1.0</MUTEX_VERSION> </BR_MUTEX>
					 */

					try {
						// we are interested in only RULE_ID and VERSION
						// as MUTEX_ID and MUTEX_VERSION  will reduntant
						String mtxRuleId = Node.getDataElementNS(iMutexRule, "RULE_ID", "*", "");
						String mtxRuleVersion = Node
								.getDataElementNS(iMutexRule, "VERSION", "*", "");

						Rule oMutexRule = new Rule();

						oMutexRule.setRuleID(mtxRuleId);
						oMutexRule.setVersion(mtxRuleVersion);

						mutex[i] = oMutexRule;

					} catch (Exception e) {
						if (logger.isEnabled(Severity.ERROR)) {
							
							logger.log(Severity.ERROR, "Exception in creating MutexPair");
							logger.log(Severity.ERROR, e);
						}
					}
				}
			}
			cleanup(iXQYResult);
		}
		else{
			return null;
		}
		return mutex;
	}

	/**
	 * this function set the mutex rules for a the rule The sequence of
	 * posting the mutex on the rule is important.
	 * 
	 * @param Rule
	 *            the rule objects contains the mutex rules
	 */
	void setMutex(Rule rule, WCPDBConnection dbConnection) throws SOAPFault {

		// delete the mutex entries, before inserting them.
		deleteMutex(rule, dbConnection);

		String ruleId = rule.getRuleID();
		String version = rule.getVersion();
		Rule[] mutexRules = rule.getMutex();

		if (mutexRules == null) {
			return;
		}

		int noOfMutexRules = mutexRules.length;

		if (noOfMutexRules == 0) {
			return;
		}

		// create the mutex xml from the mutex rules passed for the rule.
		StringBuffer sb = new StringBuffer("<update>");

		for (int i = 0; i < noOfMutexRules; i++) {
			Rule mutexRule = mutexRules[i];
			String mutexId = mutexRule.getRuleID();
			String mtx_version = mutexRule.getVersion();
			Mutex mutex = new Mutex(ruleId, version, mutexId, mtx_version);
			sb.append("<tuple><new>");
			sb.append(mutex.toXQY());
			sb.append("</new></tuple>");
		}

		sb.append("</update>");

		int updateNode = 0;

		try {
			updateNode = RuleRepositoryManager.getDocument().parseString(sb.toString(), "UTF-8");
		} catch (Exception e) {
			throw new SOAPFault("Server.Error", "Failed to load xqy xml for mutex rules");
		}

		update(updateNode, dbConnection);
	}

	/**
	 * @param Rule
	 *            the rule objects contains the mutex rules
	 */
	void updateMutex(Rule rule, WCPDBConnection dbConnection) {
	}

	/**
	 * this function deletes the mutex rules for a the rule specified by it
	 * 
	 * @param Rule
	 */
	void deleteMutex(Rule rule, WCPDBConnection dbConnection) throws SOAPFault {

		String ruleId = rule.getRuleID();
		String version = rule.getVersion();

		int updateNode = get4Delete(ruleId, version, dbConnection);

		if (updateNode == 0) {
			return;
		}

		update(updateNode, dbConnection);

	}

	/**
	 * this function retrive the resultset using ruleId and version this
	 * result set is used for deleting the rows by the calling function
	 * ensure to cleanup the result Node
	 * 
	 * @param ruleId
	 * @param version
	 * @return the resultbset that will be used for deleting/updating the rows
	 */
	private int get4Delete(String ruleId, String version, WCPDBConnection dbConnection)
			throws SOAPFault {

		String query = prepareQuery(ruleId, version);

		XQYSelect oXQYSelect = new XQYSelect(query);
		setQueryParams(oXQYSelect, ruleId, version);

		return oXQYSelect.execute(dbConnection);
	}

	/**
	 * creates the query string using which the data will be get for the rule
	 * and all its mutex pairs.
	 * 
	 * @param ruleId
	 * @param version
	 * @return
	 */
	private String prepareQuery(String ruleId, String version) {

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT * FROM BR_MUTEX WHERE ");
		sbQuery.append("(RULE_ID = :RULE_ID AND VERSION = :VERSION)");
		sbQuery.append(" OR (MUTEX_ID = :MUTEX_ID AND MUTEX_VERSION = :MUTEX_VERSION)");
		return sbQuery.toString();
	}

	/**
	 * creates the query string using which the data will be get for the rule
	 * and all its mutex pairs.
	 * 
	 * @param rule
	 * @return
	 */
	private String prepareQuery(Rule rule) {

		String ruleId = rule.getRuleID();
		String version = rule.getVersion();

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT     RULE_ID RULE_ID, VERSION VERSION ");
		sbQuery.append("FROM       BR_MUTEX ");
		sbQuery.append("WHERE      (MUTEX_ID = :MUTEX_ID AND MUTEX_VERSION = :MUTEX_VERSION)");
		sbQuery.append(" UNION ");
		sbQuery.append("SELECT     MUTEX_ID RULE_ID, MUTEX_VERSION VERSION ");
		sbQuery.append("FROM       BR_MUTEX ");
		sbQuery.append("WHERE      (RULE_ID = :RULE_ID AND VERSION = :VERSION)");

		return sbQuery.toString();
	}

	/**
	 * binds the rule id and version to the parameters of the mutex queries
	 */
	private static void setQueryParams(XQYSelect select, String ruleId, String version)
			throws SOAPFault {
		select.setParam("RULE_ID", "BR_MUTEX.RULE_ID", ruleId);
		select.setParam("VERSION", "BR_MUTEX.VERSION", version);
		select.setParam("MUTEX_ID", "BR_MUTEX.MUTEX_ID", ruleId);
		select.setParam("MUTEX_VERSION", "BR_MUTEX.MUTEX_VERSION", version);
	}

	/**
	 * Deletes all the mutex rules specified by templateId. This function may
	 * used when a template is deleted from the repository and all its rules.
	 * 
	 * @param String
	 *            the id of the template for which the mutex rules has to be
	 *            deleted
	 */
	void deleteByTemplateId(String templateId, WCPDBConnection dbConnection) throws SOAPFault {

		StringBuffer sbSubQuery = new StringBuffer(
				"(SELECT RULE_ID FROM BR_TRIGGERS WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID )");
		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT BRM_ID FROM BR_MUTEX WHERE RULE_ID IN");
		sbQuery.append(sbSubQuery);
		sbQuery.append(" OR MUTEX_ID IN ");
		sbQuery.append(sbSubQuery);

		XQYSelect oXQYSelect = new XQYSelect(sbQuery.toString());
		oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateId);

		int xqyResultset = oXQYSelect.execute(dbConnection);

		if (xqyResultset == 0) {

			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "No mutex pairs of rule for template " + templateId);
			}

			return;
		}

		update(xqyResultset, dbConnection);

		return;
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
	 * This function is used by the exception logging
	 * 
	 * @param String
	 *            message to be logged
	 * @param int
	 *            the nodes whose string representation will be printed
	 */
	void log(String msg, int node) {
		if (logger.isEnabled(Severity.DEBUG)) {
			logger.log(Severity.DEBUG, msg + "\n" + Node.writeToString(node, false));
		}
	}

	/**
	 * inner class that represents the teh Mutext table in the repository. Since
	 * xqy and xml interconversion frequently happens this class reduces the
	 * dependencies by providing necessary funcationlity
	 */
	static class Mutex {

		// temporary node to keep a xml representation of the mutex tuple.
		private int mutexNode = 0;

		String tupleId;
		String ruleId;
		String version = "1.0";
		String mutexId;
		String mutexVersion = "1.0";

		// constants that represents the columns names of the BR_MUTEX table

		public static final String TUPLE_ID = "BRM_ID";
		public static final String RULE_ID = "RULE_ID";
		public static final String VERSION = "VERSION";
		public static final String MTX_ID = "MUTEX_ID";
		public static final String MTX_VERSION = "MUTEX_VERSION";

		/**
		 * main constructtor that creats mutex entry in the xml form by putting
		 * all the data into a contigrous string that will be used bt the NOM
		 * parser later on.
		 */
		Mutex(String ruleId, String version, String mutexId, String mutexVersion) {

			tupleId = Native.createGuid().toString();
			this.ruleId = ruleId;
			this.version = version;
			this.mutexId = mutexId;
			this.mutexVersion = mutexVersion;
		}

		/**
		 * Gets the string representation of the mutex object so that it can be
		 * used in an XQY call
		 * 
		 * @return the String representation of the mutex object in XQY xml
		 *         format.
		 */
		public String toXQY() {

			StringBuffer sbMutexXml = new StringBuffer(100);
			sbMutexXml.append("<BR_MUTEX>");
			sbMutexXml.append("<" + TUPLE_ID + ">" + tupleId + "</" + TUPLE_ID + ">");
			sbMutexXml.append("<" + RULE_ID + ">" + Configuration.escapeAttribute(String.valueOf(ruleId)) + "</" + RULE_ID + ">");
			sbMutexXml.append("<" + VERSION + ">" + Configuration.escapeAttribute(String.valueOf(version)) + "</" + VERSION + ">");
			sbMutexXml.append("<" + MTX_ID + ">" + Configuration.escapeAttribute(String.valueOf(mutexId)) + "</" + MTX_ID + ">");
			sbMutexXml.append("<" + MTX_VERSION + ">" + Configuration.escapeAttribute(String.valueOf(mutexVersion)) + "</" + MTX_VERSION + ">");
			sbMutexXml.append("</BR_MUTEX>");

			return sbMutexXml.toString();
		}

		/**
		 * Constructor that creates a mutex instance of the xml data
		 * 
		 * @param int the
		 *            node that holds the mutex tuple xml
		 */
		Mutex(int mutexNode) {

			this.mutexNode = mutexNode;
			tupleId = Node.getDataElementNS(mutexNode, TUPLE_ID, "*", "");
			ruleId = Node.getDataElementNS(mutexNode, RULE_ID, "*", "");
			version = Node.getDataElementNS(mutexNode, VERSION, "*", "1.0");
			mutexId = Node.getDataElementNS(mutexNode, MTX_ID, "*", "");
			mutexVersion = Node.getDataElementNS(mutexNode, MTX_VERSION, "*", "1.0");
		}
	}
}
