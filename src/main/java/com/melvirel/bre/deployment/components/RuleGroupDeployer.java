/*
 * Writes rule groups from a deployment package into the RULEGROUP table and removes them again.
 * Each rule group arrives as an int handle to an XML node. deploy reads the group's id and name,
 * builds an XML update request with the group's columns, sends it through the write connection,
 * and stops at the first failure. With overwrite on, the existing row is first fetched by id and
 * its old element is combined into the same request, so one update replaces it. unLoad builds a
 * delete request per group and keeps going past failures, and each request handle is freed after
 * use.
 */
package com.melvirel.bre.deployment.components;

import com.melvirel.bre.deployment.Deployer;
import com.melvirel.bre.deployment.DeploymentManager;
import com.melvirel.bre.deployment.ReportHandler;
import com.melvirel.bre.deployment.util.Utility;
import com.melvirel.bre.persistence.xqy.XQYSelect;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

// RuleGroupDeployer Class used for Loading Rule Groups in the deployment package into
// Database

public class RuleGroupDeployer implements Deployer
{
    /**
     * Report sink, fetched anew from ReportHandler at the start of each deploy and unLoad call, so
     * it holds nothing before the first call.
     */
    ReportHandler reporter;
    String sOrgDn;
    String sIsvName;
    String sDns;
    String sOwnerDn;
    /**
     * Written as the RULEGROUPOWNER column of every row that deploy inserts.
     */
    String sUserdn = null;
    /**
     * Decides in deploy whether an existing row with the same id is fetched and replaced in the
     * same update, or a plain insert request is sent.
     */
    boolean isOverwriteOn;
    /**
     * Shared document from DeploymentManager that parses the request templates and creates their
     * child elements; every request built here is a node of it and is freed with Node.delete.
     */
    Document oDoc = DeploymentManager.getDocumentInstance();

    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleGroupDeployer.class);

    public RuleGroupDeployer(String sOrgDn, String sIsvName, String sDns, String sOwnerDn,
            String sUserdn, boolean isOverwriteOn)
    {
        this.sOrgDn = sOrgDn;
        this.sIsvName = sIsvName;
        this.sDns = sDns;
        this.sOwnerDn = sOwnerDn;
        this.sUserdn = sUserdn;
        this.isOverwriteOn = isOverwriteOn;
    }

    /** private constructor, deployer cannot be instanciated without
     * parameters. 
     */
    private RuleGroupDeployer()
    {
    }

    /**
     * @see Deployer#deploy
     */
    @Override
    public boolean deploy(int[] iRuleGroups, WCPDBConnection oWriteConnection)
    {
        // Stays false unless the loop finishes for every group, so an empty array gives true.
        boolean isRuleGroupDeployed = false;
        // Handle of the current group's request; 0 means none is held, and the inner finally
        // resets it to 0 after each group.
        int iXQYRequest = 0;
        try
        {
            reporter = ReportHandler.getReporter();

            for (int i = 0; i < iRuleGroups.length; i++)
            {

                // The name is used only for log and report text, while the id selects the existing
                // row when overwrite is on.
                String sRuleGroupName = RuleXPathUtil.firstDataWithDefault(iRuleGroups[i],
                        ".//rulegroupname/text()", null);
                String sRuleGroupId = RuleXPathUtil.firstDataWithDefault(iRuleGroups[i],
                        ".//rulegroupid/text()", null);
                try
                {
                    if (isOverwriteOn)
                    {
                        // A response handle comes back only when a row with this id was found,
                        // otherwise 0, so a missing row and a failed query both lead to a plain
                        // insert.
                        int iRespNode = getRuleGroup(sRuleGroupId, oWriteConnection);
                        if (iRespNode != 0)
                        {
                            // Places the fetched row's old element into the new request beside its
                            // new element, so one tuple carries both the existing values and the
                            // replacement; for example, id G1 found gives update/tuple holding old
                            // and new for G1.
                            int oldNode = RuleXPathUtil.firstMatch(iRespNode,
                                    "self::dataset/tuple/old");
                            iXQYRequest = getCreateRuleGroupQuery(iRuleGroups[i]);
                            Node.insert(oldNode, RuleXPathUtil.firstMatch(iXQYRequest,
                                    "self::update/tuple/new"));
                            // The rest of the lookup response is no longer needed once its old
                            // element has been taken into the request.
                            Node.delete(iRespNode);
                        }
                        else
                        {
                            iXQYRequest = getCreateRuleGroupQuery(iRuleGroups[i]);
                        }
                    }
                    else
                    {
                        iXQYRequest = getCreateRuleGroupQuery(iRuleGroups[i]);
                    }

                    // A return value of 0 is treated as success, and any other value marks the
                    // update as failed.
                    int iXQYResponse = oWriteConnection.update(iXQYRequest, null);
                    if (iXQYResponse != 0)
                    {
                        if (logger.isEnabled(Severity.ERROR))
                        {
                            logger.log(Severity.ERROR, "RuleGroup '" + sRuleGroupName
                                    + "' could not be inserted");
                        }
                        // After a failed update the request carries the error tag, from which the
                        // message for the report is taken.
                        String sErrorMessage = Utility.getErrorMessage(iXQYRequest);
                        if (logger.isEnabled(Severity.ERROR))
                        {
                            logger.log(Severity.ERROR, "XQY Request with Error tag :"
                                    + Node.writeToString(iXQYRequest, true));
                        }

                        // Only the failing group is reported; earlier groups stay written and
                        // later ones are not tried, because the method returns here.
                        reporter.appendToReportXml(sRuleGroupName, "RULEGROUP", "ERROR",
                                sErrorMessage, true);
                        isRuleGroupDeployed = false;
                        return isRuleGroupDeployed;
                    }
                    else
                    {
                        // A success is only logged, and no report entry is added for it.
                        if (logger.isEnabled(Severity.INFO))
                        {
                            logger.log(Severity.INFO, "Rule Group'" + sRuleGroupName
                                    + "' inserted successfully");
                        }
                    }
                }
                catch (Exception ruleGroupDeployException)
                {
                    // Any exception for one group, for example while building its request, ends
                    // the whole run with false after reporting that group.
                    if (logger.isEnabled(Severity.ERROR))
                    {
                        logger.log(Severity.ERROR, ruleGroupDeployException);
                    }
                    isRuleGroupDeployed = false;
                    if (logger.isEnabled(Severity.ERROR))
                    {
                        logger.log(Severity.ERROR,
                                "Exception encountered while trying to deploy Rule Group '"
                                        + sRuleGroupName + "'\nReason : "
                                        + ruleGroupDeployException);
                    }
                    reporter.appendToReportXml(sRuleGroupName, "RULEGROUP", "ERROR", 
                            ruleGroupDeployException.getMessage(), true);
                    return false;
                }
                finally
                {
                    // Runs after each group, including on the early returns, so that group's
                    // request is freed; resetting to 0 keeps the stale handle from being freed
                    // again.
                    Node.delete(iXQYRequest);
                    iXQYRequest = 0;
                }
            }
            isRuleGroupDeployed = true;
        }
        catch (Exception deployException)
        {
            // Reached when getting the reporter or reading group data fails outside the inner try,
            // and nothing is added to the report here.
            isRuleGroupDeployed = false;
            if(logger.isEnabled(Severity.ERROR))
            {
                logger.log(Severity.ERROR,deployException);
                logger.log(Severity.ERROR, "Exception encountered while Deploying RuleGroups : "
                        + deployException);
            }
            
        }
        return isRuleGroupDeployed;
    }

    private  int getRuleGroup(String rulegroupid, WCPDBConnection dbconnection)
    {
        // Looks up the existing row by id through a named parameter bound to the
        // RULEGROUP.RULEGROUPID column.
        String stDBQuery = "SELECT * FROM RULEGROUP WHERE RULEGROUPID = :RULEGROUPID";
        XQYSelect xqyselect = new XQYSelect();
        xqyselect.setQuery(stDBQuery);
        xqyselect.setParam("RULEGROUPID", "RULEGROUP.RULEGROUPID", rulegroupid);
        int iRes = 0;
        
        try
        {
            iRes = xqyselect.execute(dbconnection);
            // A response without any tuple means no row matched; it is freed and 0 is returned, so
            // the caller sees not found.
            int tupleNode = RuleXPathUtil.firstMatch(iRes, "descendant-or-self::tuple");
  
            if (tupleNode == 0)
            {
                if (iRes != 0)
                {
                    Node.delete(iRes);
                }
                return 0;
            }
            // The caller owns the returned handle and must free it.
            return iRes;
        }
        catch (Exception e)
        {
            // A failed query is logged only at INFO and yields 0, the same result as a missing
            // row.
            if(logger.isEnabled(Severity.INFO))
            {
                logger.log(Severity.INFO, 
                        "Execution of Query fails. Reading metadata of table.");
            }
            return 0;
        }
        
    }

    /**
     * Gets the database query to create or update a rule group
     * @return The query document
     * @throws Exception in case of an error creating the query
     */
    private int getCreateRuleGroupQuery(int iRuleGroup) throws Exception
    {
        int iRuleGroupQuery = 0;
        // Insert template: a tuple with only a new element, to which deploy may add an old element
        // to turn it into a replacement.
        String sStarter = "<update reply=\"no\"><tuple><new><RULEGROUP/></new></tuple></update>";
        iRuleGroupQuery = oDoc.parseString(sStarter);

        // Fill the RULEGROUP element with the rule group's columns.
        int iRuleGroupParent = RuleXPathUtil.firstMatch(iRuleGroupQuery, ".//RULEGROUP");
        // Each column is the text of the first matching descendant of the group node, or null when
        // absent; ORGCONTEXT and RULEGROUPOWNER come from the constructor instead.
        oDoc.createTextElement("RULEGROUPID", RuleXPathUtil.firstDataWithDefault(iRuleGroup,
                ".//rulegroupid/text()", null), iRuleGroupParent);
        oDoc.createTextElement("ORGCONTEXT", sOrgDn, iRuleGroupParent);
        oDoc.createTextElement("RULEGROUPNAME", RuleXPathUtil.firstDataWithDefault(iRuleGroup,
                ".//rulegroupname/text()", null), iRuleGroupParent);
        oDoc.createTextElement("RULEGROUPOWNER", sUserdn, iRuleGroupParent);
        oDoc.createTextElement("RULEGROUPDESCRIPTION", RuleXPathUtil.firstDataWithDefault(iRuleGroup,
                ".//rulegroupdescription/text()", null), iRuleGroupParent);
        oDoc.createTextElement("RULEGROUPPRIORITY", RuleXPathUtil.firstDataWithDefault(iRuleGroup,
                ".//rulegrouppriority/text()", null), iRuleGroupParent);

        return iRuleGroupQuery;
    }

    /**
     * @see Deployer#unLoad
     */
    @Override
    public boolean unLoad(int[] iRuleGroups, WCPDBConnection oWriteConnection)
    {
        // Starts true and turns false on the first failed group or exception, while the loop still
        // goes on through the remaining groups after a failed update.
        boolean isRuleGroupUnloaded = true;
        int iXQYRequest = 0;
        try
        {
            reporter = ReportHandler.getReporter();

            for (int i = 0; i < iRuleGroups.length; i++)
            {
                String sRuleGroupName = RuleXPathUtil.firstDataWithDefault(iRuleGroups[i],
                        ".//rulegroupname/text()", null);
                String sRuleGroupId = RuleXPathUtil.firstDataWithDefault(iRuleGroups[i],
                ".//rulegroupid/text()", null);
                // Frees the previous group's request before the next is built; the last one is
                // freed in the finally block.
                Node.delete(iXQYRequest);
                iXQYRequest = getDeleteRuleGroupQuery(sRuleGroupId);

                int iXQYResponse = oWriteConnection.update(iXQYRequest, null);
                if (iXQYResponse == 0)
                {
                    if (logger.isEnabled(Severity.INFO))
                    {
                        logger.log(Severity.INFO, "RuleGroup '" + sRuleGroupName
                                + "' unloaded successfully");
                    }
                    // Unlike deploy, a successful unload is reported as ok.
                    reporter.appendToReportXml(sRuleGroupName, "RULEGROUP", "ok", "", false);
                }
                else
                {
                    logger.log(Severity.ERROR, "RuleGroup '" + sRuleGroupName
                            + "' could not be unloaded");
                    String l_str_errorMessage = Utility.getErrorMessage(iXQYRequest);
                    if (logger.isEnabled(Severity.ERROR))
                    {
                        logger.log(Severity.ERROR, "XQY Request with Error tag :"
                                + Node.writeToString(iXQYRequest, true));
                    }
                    reporter.appendToReportXml(sRuleGroupName, "RULEGROUP", "ERROR",
                            l_str_errorMessage, false);
                    isRuleGroupUnloaded = false;
                }
            }
        }
        catch (Exception unloadException)
        {
            isRuleGroupUnloaded = false;
            if(logger.isEnabled(Severity.ERROR))
            {
                logger.log(Severity.ERROR, unloadException);
                logger.log(Severity.ERROR, "Exception encountered while unloading RuleGroup : " + unloadException);
            }
        }
        finally
        {
            if (iXQYRequest != 0)
            {
                Node.delete(iXQYRequest);
                iXQYRequest = 0;
            }
        }
        return isRuleGroupUnloaded;
    }

    /**
     * Gets the database query to delete a rule group.
     * 
     * @return The query document.
     * @throws Exception In case of an error creating the query.
     */
    private int getDeleteRuleGroupQuery(String sRuleGroupId) throws Exception
    {
        // Delete template: a tuple with only an old element, into which the group id is written as
        // the key of the row to remove.
        String sDeleteRuleGroupQuery = "<update reply=\"no\"><tuple><old><RULEGROUP/></old></tuple></update>";
        int iDeleteRuleGroupQuery = oDoc.parseString(sDeleteRuleGroupQuery);
        oDoc.createTextElement("RULEGROUPID", sRuleGroupId, RuleXPathUtil.firstMatch(
                iDeleteRuleGroupQuery, ".//RULEGROUP"));
        return iDeleteRuleGroupQuery;
    }
}
