/*
 * Removes previously deployed content in a fixed order: rules, then decision cases, then rule
 * groups, then rule libraries. Each kind is handed to its own component deployer, which is stored
 * in the inherited oDeployer field. Every deployer gets the same inherited user context and the
 * shared write connection. A shared report is initialised before the first stage and saved after
 * the last one. A stage that fails only suppresses its success log line, so later stages still
 * run.
 */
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
 * Responsible to perform unload operations for Rules, Decision Cases, Rule Groups and Rule Libraries.
 */
public final class UnLoadManager extends DeploymentManager
{
    /**
     * Obtained from ReportHandler.getReporter() at the start of every unLoad call;
     * DecisionCaseDeployer also calls getReporter() to append its entries.
     */
    private ReportHandler reporter;
    
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(UnLoadManager.class);

    /**
     * Only forwards its arguments to DeploymentManager; unLoad reads the item arrays and the
     * context strings (sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn) from inherited
     * fields, not from anything set here.
     */
    public UnLoadManager(int iRequest, int iResponse, BodyBlock oResponse, WCPDBConnection oWriteConnection, String sUserName)
    {
        super(iRequest, iResponse, oResponse, oWriteConnection, sUserName);
    }

    /**
     * Each of the four arrays is dereferenced with .length, so none may be null; an empty array
     * only logs a no-content message for that kind. A false result from one deployer affects only
     * logging, and the response is set to UNLOADED whatever the stages returned.
     */
    public boolean unLoad()
    {
        reporter = ReportHandler.getReporter();
        // The reporter is initialised before any deployer runs so that entries appended during the
        // stages go into the report saved at the end.
        reporter.initReporter(this.sIsvName, false);
        if (iRules.length > 0)
        {
            if ( logger.isEnabled(Severity.INFO) )
            {
                logger.log(Severity.INFO, "Invoking RuleDeployer to unload Rules");
            }
            /*
             * Create a RuleDeployer instance, which handles Rule Unload specific things
             */
            oDeployer = new RuleDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);
            // The deployer's boolean result is used only to decide whether the success message is
            // logged.
            boolean isRuleUnloaded = oDeployer.unLoad(iRules, oWriteConnection);

            if (isRuleUnloaded && logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, "RULES unloaded successfully");
            }
        }
        else
        {
            // The label passed here matches the type name that the deployers use for report
            // entries, for example "DECISIONCASE".
            logNoContentMessage("RULE");
        }

        // Decision cases are handled after plain rules and before rule groups and libraries; the
        // log text names RuleDeployer although a DecisionCaseDeployer is created.
        if (iDecisionCases.length > 0)
        {
            if (logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, "Invoking RuleDeployer to unload Decision Cases");
            }
            /*
             * Create a DecisionCaseDeployer instance, which handles DecisionCases Unload specific things
             */
            oDeployer = new DecisionCaseDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);
            boolean isDecisionCaseUnloaded = oDeployer.unLoad(iDecisionCases, oWriteConnection);

            if (isDecisionCaseUnloaded && logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, "Decisioncases unloaded successfully");
            }
        }
        else
        {
            logNoContentMessage("DECISIONCASE");
        }
              
        if (iRuleGroups.length > 0)
        {
            if (logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, "Invoking RuleGroupDeployer to unload RuleGroups");
            }
            /*
             * Create a RuleGroupDeployer instance, which handles RuleGroup Unload specific things
             */
            oDeployer = new RuleGroupDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);
            boolean isRuleGroupUnloaded = oDeployer.unLoad(iRuleGroups, oWriteConnection);

            if (isRuleGroupUnloaded && logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, "RULE GROUPS unloaded successfully");
            }
        }
        else
        {
            logNoContentMessage("RULEGROUP");
        }
        if (iRuleLibraries.length > 0)
        {
            if (logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, "Invoking RuleLibraryDeployer to unload RuleLibraries");
            }
            /*
             * Create a RuleLibraryDeployer instance, which handles RuleLibrary Unload specific things
             */
            oDeployer = new RuleLibraryDeployer(sOrgDn, sIsvName, sDns, sOwnerDn, sUserDn, isOverwriteOn);
            boolean isRuleLibraryUnloaded = oDeployer.unLoad(iRuleLibraries, oWriteConnection);

            if (isRuleLibraryUnloaded && logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, "RULE LIBRARIES unloaded successfully");
            }
        }
        else
        {
            logNoContentMessage("RULELIBRARY");
        }

        if (logger.isEnabled(Severity.INFO))
        {
            logger.log(Severity.INFO, "Deployment processing completed. Saving the Report file and committing the transaction");
        }

        /*
         * Save the Report file.
         */
        reporter.saveReport(false);

        // Set unconditionally, so the caller sees UNLOADED even when a stage logged a failure.
        setResponse("UNLOADED");

        return false;
    }
}
