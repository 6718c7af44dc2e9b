package com.melvirel.bre.deployment.components;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.deployment.Deployer;
import com.melvirel.bre.deployment.DeploymentManager;
import com.melvirel.bre.persistence.RuleMarshaller;
import com.melvirel.bre.persistence.xqy.RuleManager;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Is responsible to load rules from the deployment descriptor into the store.
 */
public class RuleDeployer implements Deployer
{

    /*
     * Parameters that the Deployer needs as user context
     */
    String sOrgDn;
    String sIsvName;
    String sDns;
    String sOwnerDn;
    String sUserdn = null;
    boolean isOverwriteOn;

    /*
     * Utility variables for Deployer
     */
    Document oDoc = DeploymentManager.getDocumentInstance();
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleDeployer.class);
    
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

    public RuleDeployer(String sOrgDn, String sIsvName, String sDns, String sOwnerDn, String sUserdn, boolean isOverwriteOn)
    {
        this.sOrgDn = sOrgDn;
        this.sIsvName = sIsvName;
        this.sDns = sDns;
        this.sOwnerDn = sOwnerDn;
        this.sUserdn = sUserdn;
        this.isOverwriteOn = isOverwriteOn;
    }

    /**
     * Is responsible to insert the passed rules into the system
     * 
     * @param iRules
     * @param oWriteConnection
     * @return boolean True if the inserts are successful
     */

    @Override
    public boolean deploy(int[] iRules, WCPDBConnection oWriteConnection)
    {
        // With overwrite on, the rules are deleted first and the outcome of that delete is
        // ignored. Every rule is then attempted even after a failure. The result is false if any
        // insert threw.
        boolean isSucess = true;

        if (this.isOverwriteOn)
        {
            logger.log(Severity.ERROR, "Deleting the existing Rules for Overwriting");
            this.unLoad(iRules, oWriteConnection);
        }

        for (int i = 0; i < iRules.length; i++)
        {
            if (!this.insertRule(iRules[i], oWriteConnection))
            {
                isSucess = false;
            }
        }
        return isSucess;
    }

    /**
     * Inserts the given rule into the system using save operation
     * 
     * @param ruleNode
     * @param oWriteConnection
     */

    private boolean insertRule(int ruleNode, WCPDBConnection oWriteConnection)
    {
        // ruleId and ruleName are read before the try so the catch can log them. They are null
        // when the element is missing.
        Rule oRule = null;
        /*
         * Get rule id and rulename from the given input document.
         */
        String ruleId = Node.getDataElementNS(ruleNode, "ruleid", "*", null);
        String ruleName = Node.getDataElementNS(ruleNode, "rulename", "*", null);
        try
        {
            // Defaults to "" when modifiedon is absent. The descriptor's value is kept, while
            // owner and modifier become the deploying user.
            String sModifiedOn = Node.getDataElementNS(ruleNode, "modifiedon", "*", "");

            /**
             * Note : created on,Modified by,Modified on and modified attributes are newly created and handled here
             */
            oRule = RuleMarshaller.xmlToObject(ruleNode, RuleMarshaller.INSERT, sUserdn);
            oRule.setOrgContext(sOrgDn);
            oRule.setModifiedBy(sUserdn);
            oRule.setRuleOwner(sUserdn);
            oRule.setModifiedOn(sModifiedOn);
            oRule.setSpace("isv");
            // The insert count only affects logging. Once no exception is thrown, the method
            // returns true.
            if (RuleManager.insert(oRule, sUserdn, oWriteConnection, false, Node.getDocument(ruleNode), "Rule Deployed from ISV") < 1)
            {
                logger.log(Severity.ERROR, "Failed to deploy Rule, ruleId :" + oRule.getRuleID());

            }
        }
        catch (Exception e)
        {
            logger.log(Severity.ERROR, "Exception during deploying the rule:" + ruleId + " - " + ruleName);
            logger.log(Severity.ERROR, e);
            return false;
        }
        finally
        {
            // Runs on both the success and the exception path, but only once a Rule has been
            // built.
            if (oRule != null)
            {
                oRule.cleanUp();
            }
        }
        return true;
    }

    /**
     * Is responsible to unLoad the passed rules into the system
     * 
     * @param iRules
     * @param oWriteConnection
     * @return boolean True if the UnLoads are successful
     */

    @Override
    public boolean unLoad(int[] iRules, WCPDBConnection oWriteConnection)
    {
        // Keeps going after a failed delete. The result is false if any delete threw.
        boolean isSucess = true;

        for (int i = 0; i < iRules.length; i++)
        {
            if (!this.deleteRule(iRules[i], oWriteConnection))
            {
                isSucess = false;
            }
        }
        return isSucess;
    }

    /**
     * Deletes the given rule into the system using delete operation
     * 
     * @param ruleNode
     * @param oWriteConnection
     */

    private boolean deleteRule(int ruleNode, WCPDBConnection oWriteConnection)
    {
        // Returns false only on an exception. When no Rule is built from the node, nothing is
        // deleted and true is returned. A delete count of 0 is logged but still returns true.
        Rule oRule = null;
        /*
         * Get rule id and rulename from the given input document.
         */
        String ruleId = Node.getDataElementNS(ruleNode, "ruleid", "*", null);
        String ruleName = Node.getDataElementNS(ruleNode, "rulename", "*", null);
        try
        {
            oRule = RuleMarshaller.oldXmlToObject(ruleNode, sUserdn, oWriteConnection);
            if (oRule != null)
            {
                oRule.setOrgContext(sOrgDn);
                oRule.setSpace("isv");
                if (RuleManager.delete(oRule, sUserdn, oWriteConnection, Node.getDocument(ruleNode), "Rule undeployed") == 0)
                {
                    logger.log(Severity.ERROR, "Failed unload the Rule,It is modified by other user, ruleId :" + oRule.getRuleID());
                }
            }

        }
        catch (Exception e)
        {
            logger.log(Severity.ERROR, "Exception during unloading the rule:" + ruleId + " - " + ruleName);
            logger.log(Severity.ERROR, e);
            return false;
        }
        finally
        {
            if (oRule != null)
            {
                oRule.cleanUp();
            }
        }
        return true;
    }
}
