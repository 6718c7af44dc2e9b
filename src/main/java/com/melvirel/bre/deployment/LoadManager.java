package com.melvirel.bre.deployment;

import com.melvirel.bre.deployment.components.DecisionCaseDeployer;
import com.melvirel.bre.deployment.components.RuleDeployer;
import com.melvirel.bre.deployment.components.RuleGroupDeployer;
import com.melvirel.bre.deployment.components.RuleLibraryDeployer;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;

/**
 * Deploys the components split out of an ImportRuleContent request. Each load call starts a fresh
 * report, so one instance serves one request.
 */
public final class LoadManager extends DeploymentManager {

	/**
	 * The reporter for appending the deployment status and saving it to the
	 * XML store
	 */
	private ReportHandler reporter;

	/**
	 * The logger variable to log messages
	 */
	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(LoadManager.class);

	/**
	 * Constructor of class <code>LoadManager</code>.
  * @param iRequest
  *       SOAP request handle of the imported document.
  * @param iResponse
  *       SOAP response handle for the imported document.
  * @param oResponse
  *       The response where alerts and other deployment status messages
  *       will be stored.
  * @param oDBConnection
  *       Database connection to write into database.
	 * @param sUserName
	 *       User DN for Owner.
	 */
	public LoadManager(int iRequest, int iResponse, BodyBlock oResponse, WCPDBConnection oDBConnection, String sUserName) {
		super(iRequest, iResponse, oResponse, oDBConnection, sUserName);
	}

	/**
	 * Deploys the rule groups, rules, rule libraries and decision cases of the
	 * request in that order.
	 * @return <code>false</code> on success, <code>true</code> if the deployment failed
	 */
	public boolean load() {

		// The reporter is one per thread; initReporter with true replaces any report it held with
		// a new load section before the deployers append to it.
		reporter = ReportHandler.getReporter();
		reporter.initReporter(sIsvName, true);

		/*
    * Processing the rule groups with the captured rule group information.
    */
		if (iRuleGroups.length > 0) {
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "Invoking RuleGroupDeployer to deploy RuleGroups");
			}
			// Deployers run in the order groups, rules, libraries, decision cases, as the Deployer
			// contract requires. The first one that returns false stops the rest.
			oDeployer = new RuleGroupDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);

			// deploy returns true on success, the opposite sense of the result of load itself.
			boolean isRuleGroupLoaded = oDeployer.deploy(iRuleGroups, oWriteConnection);
			if (!isRuleGroupLoaded) {
				// Components deployed before the failure are not undone here; the true result is
				// what tells the caller to roll back.
				return abortDeployment(iSoapResponse);
			}
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "RULE GROUPS deployed successfully");
			}
		} else {
			logNoContentMessage("RULEGROUP");
		}

		/*
     * Processing the rules with the captured rule information.
     */
		if (iRules.length > 0) {
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "Invoking RuleDeployer to deploy Rules");
			}
			oDeployer = new RuleDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);

			boolean isRuleLoaded = oDeployer.deploy(iRules, oWriteConnection);
			if (!isRuleLoaded) {
				return abortDeployment(iSoapResponse);
			}
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "RULES deployed successfully");
			}
		} else {
			logNoContentMessage("RULE");
		}

		/*
     * Processing the rule library with the captured rule library information.
     */
		if (iRuleLibraries.length > 0) {
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "Invoking RuleLibraryDeployer to deploy RuleLibraries");
			}
			oDeployer = new RuleLibraryDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);

			boolean isRuleLibraryLoaded = oDeployer.deploy(iRuleLibraries, oWriteConnection);
			if (!isRuleLibraryLoaded) {
				return abortDeployment(iSoapResponse);
			}
			
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "RULE LIBRARIES deployed successfully");
			}
		} else {
			logNoContentMessage("RULELIBRARY");
		}

		/*
     * Processing the decision case with the captured decision case information.
     */
		if (iDecisionCases.length > 0) {
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "Invoking Decision case deployer to deploy decision case object");
			}

			oDeployer = new DecisionCaseDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);

			boolean isDecisionCaseLoaded = oDeployer.deploy(iDecisionCases, oWriteConnection);
			if (!isDecisionCaseLoaded) {
				return abortDeployment(iSoapResponse);
			}
			if (logger.isEnabled(Severity.INFO)) {
				logger.log(Severity.INFO, "Decision cases deployed successfully");
			}
		} else {
			logNoContentMessage("DECISIONCASE");
		}
		/*
     * Deployment successfully completed. Save the report into the XML Store and
     * commit the transaction.
     */
		if (logger.isEnabled(Severity.INFO)) {
			logger.log(Severity.INFO, "Deployment processing successfully completed. Saving the Report file and committing the "
					+ "transaction");
		}
		// The report is saved on success and on abort alike, both times under the load section.
		reporter.saveReport(true);
		setResponse("LOADED");
		// false means success.
		return false;

	}
	/**
   * Aborts the deployment by saving the report to the XML store and returning TRUE
   * indicating that the deployment process has failed and hence transaction
   * needs to be rolled back.
   * @param iResponse
   *       SOAP response handle (not used).
	 */
	private boolean abortDeployment(int iResponse) {
		// Saving before returning keeps the entries appended so far in the stored report.
		reporter.saveReport(true);
		setResponse("Loading ERROR");
		return true;
	}
}
