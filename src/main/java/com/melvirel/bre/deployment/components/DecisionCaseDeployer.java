/*
 * Turns deployment-descriptor entries for decision cases into rules in the store, or removes the
 * rules generated from them. deploy and unLoad walk an array of node handles and find the tuple in
 * each one. From that tuple they build a DecisionCase with getDecisionCaseObject, then call
 * unloadRule and/or convertToRule on it with the caller's write connection. deploy stops at the
 * first entry whose insertion faults, records an ERROR in the report and returns false. unLoad
 * treats delete faults as warnings and fails only on other exceptions.
 */
package com.melvirel.bre.deployment.components;

import com.melvirel.bre.deployment.Deployer;
import com.melvirel.bre.deployment.DeploymentManager;
import com.melvirel.bre.deployment.ReportHandler;
import com.melvirel.bre.migration.DecisionCase;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Is responsible to load DecisionCases from the deployment descriptor into the store as new rules.
 */
public class DecisionCaseDeployer implements Deployer
{
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(DecisionCaseDeployer.class);

    /**
     * Fetched at the start of deploy and unLoad; only deploy writes to it, to record a failed
     * insertion.
     */
    ReportHandler reporter;

    /*
     * Parameters that the Deployer needs as user context
     */
    String sOrgDn;
    String sIsvName;
    String sDns;
    String sUserdn;
    String sOwnerDn = null;
    /**
     * When true, deploy first deletes the rules already generated for each decision case before
     * converting it again.
     */
    boolean isOverwriteOn;

    /*
     * Utility variables for Deployer
     */
    Document oDoc = DeploymentManager.getDocumentInstance();

    /**
     * Constructor that takes in deployment specific information
     * 
     * @param sOrgDn
     * @param sIsvName
     * @param sDns
     * @param sOwnerDn
     * @param sUserdn
     * @param isOverwriteOn
     */
    public DecisionCaseDeployer(String sOrgDn, String sIsvName, String sDns, String sOwnerDn, String sUserdn, boolean isOverwriteOn)
    {
        this.sOrgDn = sOrgDn;
        this.sIsvName = sIsvName;
        this.sDns = sDns;
        this.sOwnerDn = sOwnerDn;
        this.sUserdn = sUserdn;
        this.isOverwriteOn = isOverwriteOn;
    }

    private DecisionCaseDeployer()
    {
    }

    /**
     * Returns true for an empty array. An overwrite delete that throws SOAPFault is only warned
     * about, because the rules may not exist yet. An insertion SOAPFault logs FATAL, appends an
     * ERROR entry and returns false, leaving later entries unprocessed. Any other exception goes
     * to the outer catch, which returns false without a report entry.
     */
    @Override
    public boolean deploy(int[] iDecisionCases, WCPDBConnection oWriteConnection)
    {
        boolean isDecisionCaseLoaded = false;
        int iXQYRequest = 0;
        try
        {
            reporter = ReportHandler.getReporter();
            
            /* Note: by default set the DecisionCase logger to null.
             */
            DecisionCase.setLogger(null);
            
            for (int i = 0; i < iDecisionCases.length; i++)
            {
                // Retrieve the tuple containing decisioncase specific information
                int iTupleNode = RuleXPathUtil.firstMatch(iDecisionCases[i], "descendant-or-self::tuple");
                
                String sDecisionName = RuleXPathUtil.getAttribute(iTupleNode, "@name");
                RuleXPathUtil.firstDataWithDefault(iTupleNode, "descendant-or-self::ENTITY_ID/text()", "");

                // A missing PARENT_ID yields an empty string, which becomes the folder_id of the
                // built object.
                String sParentId = RuleXPathUtil.firstDataWithDefault(iTupleNode, "descendant-or-self::PARENT_ID/text()", "");
                
                // build the DecisionCase object from the tuple
                DecisionCase decisionCaseObject = getDecisionCaseObject(iTupleNode, sDecisionName, sParentId);
                
                if (isOverwriteOn)
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.log(Severity.INFO, "Overwrite enabled. Preparing to delete rules generated for decision case:"
                                + sDecisionName);
                    }

                    // The transaction is attached before unloadRule so that the delete uses the
                    // same write connection as the insertion that follows.
                    decisionCaseObject.setTransaction(oWriteConnection);
                    
                    try
                    {
                        decisionCaseObject.unloadRule();
                        
                        if (logger.isInfoEnabled())
                        {
                            logger.log(Severity.INFO, "Existing rules for '" + sDecisionName + "' deleted successfully.");
                        }
                    }
                    catch (SOAPFault sf)
                    {
                        if ( logger.isWarningEnabled() )
                        {
                            logger.log(Severity.WARN, "Could not delete earlier rules for '" + sDecisionName
                                    + "'. Decision Case rules may not have existed in database.", sf);
                        }
                    }
                    
                    if (logger.isInfoEnabled())
                    {
                        logger.log(Severity.INFO, "Proceeding to deploy the rules for '" + sDecisionName);
                    }
                }
                try
                {
                    convertDecisionCaseToRule(decisionCaseObject, oWriteConnection);
                    if (logger.isInfoEnabled())
                    {
                        logger.log(Severity.INFO, "Decision Case '" + sDecisionName + "' inserted successfully");
                    }
                }
                catch (SOAPFault sf)
                {
                    logger.log(Severity.FATAL, "Decision Case '" + sDecisionName + "' could not be inserted");
                    // log the fault of the failed request
                    String sErrorMessage = sf.getMessage();
                    logger.log(Severity.FATAL, "Request failed with fault :", sf);
                    
                    // Append to report file the failure
                    reporter.appendToReportXml(sDecisionName, "DECISIONCASE", "ERROR", sErrorMessage, true);

                    isDecisionCaseLoaded = false;
                    // Returning here skips the remaining entries; rules inserted for earlier
                    // entries are not undone by this method.
                    return false;
                }
            }// end of for loop
            isDecisionCaseLoaded = true;
        }
        catch (Exception deployException)
        {
            isDecisionCaseLoaded = false;
            logger.log(Severity.FATAL, deployException);
        }
        finally
        {
            Node.delete(iXQYRequest);
            iXQYRequest = 0;
        }
        return isDecisionCaseLoaded;
    }
    
    /**
     * Converts the decisioncase to decision object.
     * @param iDecisionContent
     * @param sDecisionName
     * @param sParentId
     * @return decisioncase instance
     */
    private DecisionCase getDecisionCaseObject(int iDecisionContent, String sDecisionName, String sParentId) throws Exception
    {
        int decisionCase = oDoc.parseString("<data><metadata></metadata><object></object></data>");
        
        int metadata = Node.getFirstChildElement(decisionCase);
        
        Node.setDataElement(metadata, "object_id", RuleXPathUtil.firstDataWithDefault(iDecisionContent, "descendant-or-self::ENTITY_ID/text()", ""));
        Node.setDataElement(metadata, "folder_id", sParentId);
        Node.setDataElement(metadata, "objectname", sDecisionName);
        Node.setDataElement(metadata, "organization", sOrgDn);
        Node.setDataElement(metadata, "owner", sUserdn);
        Node.setDataElement(metadata, "description", RuleXPathUtil.firstDataWithDefault(iDecisionContent, "descendant-or-self::DESCRIPTION/text()", ""));
        
        //Decisioncase template id
        Node.setDataElement(metadata, "template_id", "1011");
        
        Node.setDataElement(metadata, "lastmodifieddate", RuleXPathUtil.getAttribute(iDecisionContent, "@lastModified"));
        //add the decisioncase data
        int objectData = RuleXPathUtil.firstMatch(iDecisionContent, "descendant-or-self::ENTITY/OBJECT/DecisionCase");
        
        // A handle of 0 means no ENTITY/OBJECT/DecisionCase element matched; the object element is
        // then left empty.
        if(objectData > 0)
        {
            // Copies the matched DecisionCase element under the skeleton's last child, which is
            // the object element.
            Node.duplicateAndAppendToChildren(objectData, objectData, Node.getLastChild(decisionCase));
        }
        
        return new DecisionCase(decisionCase);
    }
    
    /**
     * Converts the decisioncase into rules and inserts in the persistent store.
     * @param decisioncaseObject
     * @param wcpdbConnection
     */
    private void convertDecisionCaseToRule(DecisionCase decisioncaseObject, WCPDBConnection wcpdbConnection) throws SOAPFault
    {
        decisioncaseObject.setTransaction(wcpdbConnection);
        decisioncaseObject.mergeExistingRules(true);
        decisioncaseObject.setSpace("isv");
        decisioncaseObject.setUseTransaction(true);
        decisioncaseObject.convertToRule();
    }

    /**
     * Starts true, so an empty array or entries whose deletes only raise SOAPFault still return
     * true. Only an exception outside the inner try, such as a failure to build the DecisionCase,
     * sets false and stops the remaining entries.
     */
    @Override
    public boolean unLoad(int[] iDecisionCases, WCPDBConnection oWriteConnection)
    {
        boolean isDecisionCaseUnloaded = true;
        
        int iXQYRequest = 0;
        try
        {
            reporter = ReportHandler.getReporter();
            
            /* Note: by default set the DecisionCase logger to null.
             */
            DecisionCase.setLogger(null);
            
            for (int i = 0; i < iDecisionCases.length; i++)
            {
                // Retrieve the tuple containing decisioncase specific information
                int iTupleNode = RuleXPathUtil.firstMatch(iDecisionCases[i], "descendant-or-self::tuple");
                
                String sDecisionName = RuleXPathUtil.getAttribute(iTupleNode, "@name");

                String sParentId = RuleXPathUtil.firstDataWithDefault(iTupleNode, "descendant-or-self::PARENT_ID/text()", "");
                
                // The object is built exactly as in deploy, so an unload entry needs the same
                // tuple shape: a name attribute plus the ENTITY_ID and PARENT_ID data.
                DecisionCase decisionCaseObject = getDecisionCaseObject(iTupleNode, sDecisionName, sParentId);
                
                try
                {
                    // setTransaction is inside the try, so a SOAPFault from it is treated like a
                    // failed delete and only logged as a warning.
                    decisionCaseObject.setTransaction(oWriteConnection);
                    decisionCaseObject.unloadRule();
                    
                    if (logger.isInfoEnabled())
                    {
                        logger.log(Severity.INFO, "Existing rules for '" + sDecisionName + "' deleted successfully.");
                    }
                }
                catch (SOAPFault sf)
                {
                    if ( logger.isWarningEnabled() )
                    {
                        logger.log(Severity.WARN, "Could not delete earlier rules for '" + sDecisionName
                                + "'. Decision Case rules may not have existed in database.", sf);
                    }
                }
            }// end of for loop
        }
        catch (Exception unloadException)
        {
            isDecisionCaseUnloaded = false;
            logger.log(Severity.FATAL, unloadException);
        }
        finally
        {
            Node.delete(iXQYRequest);
            iXQYRequest = 0;
        }
        return isDecisionCaseUnloaded;
    }
}
