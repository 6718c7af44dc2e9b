/*
 * Stores business rules in the BIZRULE table and reads them back as Rule objects, using XQYSelect
 * queries whose results are native XML node handles that are deleted after use. insert and update
 * validate through the nested RuleValidator; all three writes queue an audit record when the RULE
 * recorder is enabled, send an XML update tuple, then let the trigger, mutex and override managers
 * update their tables. Reads bind parameters, execute, and pass the result to prepareArray, which
 * drops parent versions, builds each Rule with its mutex, override and trigger data, and deletes
 * the result. Ruleset lookups go through RulesetCache.
 */
package com.melvirel.bre.persistence.xqy;

import com.melvirel.audit.AuditException;
import com.melvirel.audit.AuditManager;
import com.melvirel.audit.AuditRecorder;
import com.melvirel.bre.audit.RuleAuditData;
import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.base.RuleTrigger;
import com.melvirel.bre.base.Ruleset;
import com.melvirel.bre.persistence.RuleGroupMarshaller;
import com.melvirel.bre.persistence.RuleMarshaller;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class RuleManager {
    private static MelvirelLogger logger =MelvirelLogger.getMelvirelLogger(RuleManager.class);

    /**
     * Instance created at class load; every public method shown is static, so callers need no
     * instance to use them.
     */
    public static final RuleManager SINGLETON		= new RuleManager();

    /**
     * Recorder looked up under RULE_AUDIT_RECORDER in the static block below. It stays null when
     * that lookup fails, and insert, update and delete check it for null and for isAuditEnabled
     * before building any audit data.
     */
    public static AuditRecorder ruleAuditRecorder = null;

    private static final String RULE_AUDIT_RECORDER = "RULE";

    /**
     * Event codes that getOperation turns into BR_TRIGGERS flag conditions; any other value, such
     * as 0, selects rules that fire on any of the three events.
     */
    private static final int INSERT	= 1;
    private static final int UPDATE	= 2;
    private static final int DELETE	= 3;


    static {
        // A failed recorder lookup is only logged at INFO and does not stop the class from
        // loading; the recorder then stays null and auditing is skipped.
        try {
            ruleAuditRecorder = AuditManager.getAuditRecorder(RULE_AUDIT_RECORDER);
        } catch (AuditException auditExcep) {
        	if(logger.isInfoEnabled())
				logger.log(Severity.INFO, auditExcep);
        } catch (Exception exception) {
        	if(logger.isInfoEnabled())
				logger.log(Severity.INFO, exception);
        }
    }

    /**
     * Retrieves the specified rule
     * @param oXQYSelect - the XQYSelect object
     * @param dbConnection Database Connection
     * @return Rule[] - rule list
     * @throws SOAPFault
     */
    private static Rule[] get(XQYSelect oXQYSelect, WCPDBConnection dbConnection)
    throws SOAPFault
    {
        // The result node goes straight to prepareArray, which deletes it on every path; a zero
        // result, or one without a BIZRULE tuple, yields null rather than an empty array.
        int iXQYResult = select(oXQYSelect, dbConnection);

        return prepareArray(iXQYResult, dbConnection);
    }

    /**
     * Retrieves the specified rule group
     * @param oXQYSelect - the XQYSelect object
     * @param dbConnection Database Connection
     * @return RuleGroup - rule group
     * @throws SOAPFault
     */
    private static RuleGroup get(XQYSelect oXQYSelect, WCPDBConnection dbConnection,
            boolean isRuleGroup)
    throws SOAPFault
    {
        // The boolean only selects this overload and is not read. Only the first RULEGROUP tuple
        // is converted, and prepareRuleGroupObject leaves the result node alone, so it is deleted
        // here after the conversion.
        int iXQYResult = select(oXQYSelect, dbConnection);
        RuleGroup ruleGroup = prepareRuleGroupObject(iXQYResult, dbConnection);
        if(iXQYResult != 0){
            Node.delete(iXQYResult);
            iXQYResult = 0;
        }
        return ruleGroup;
    }


    private static XQYSelect newXQYSelect(StringBuffer query){
        // Only the SQL text is set; each :NAME placeholder must then be bound with setParam before
        // select runs it.
        return new XQYSelect(query.toString());
    }


    private static int select(XQYSelect oXQYSelect, WCPDBConnection dbConnection)
    throws SOAPFault
    {
        // Returns the handle of a new result node; the caller owns it and must delete it, directly
        // or by passing it to prepareArray or cleanup.
        return oXQYSelect.execute(dbConnection);
    }

    /**
     *  Persists the rule in database
     *
     * @param oRule (Input) Rule object
     * @param dbConnection (Input) Database connection object
     * @return int
     * @throws SOAPFault
     *      Client.Error=Failed to set triggers
     */
    public static int insert(Rule oRule, String user, WCPDBConnection dbConnection,
                             boolean bValidateMutexOverrides, Document document,
                             String auditMessage)
        throws SOAPFault
    {
        // Validation runs before anything is written, so a rule with no triggers, or with a link
        // already held by another rule, fails without touching the database; the flag decides
        // whether the mutex and override rules must also exist.
        new RuleValidator(user).validate(oRule, dbConnection, bValidateMutexOverrides);

        RuleAuditData ruleAuditData = null;
        com.melvirel.bre.audit.AuditManager auditManger = null;
        if ((ruleAuditRecorder != null) && (ruleAuditRecorder.isAuditEnabled())) {
            // A fresh GUID revision is set before the audit data is built and before the rule is
            // serialized, so both see the same revision. The audit entry is queued before the
            // database write.
            oRule.setRevision(Native.createGuid());
            ruleAuditData = new RuleAuditData(oRule, user, AuditManager.OPERATIONS.CREATED, auditMessage);
            auditManger = com.melvirel.bre.audit.AuditManager.getInstance();
            auditManger.addToAudit(ruleAuditData);
        }
        // toXQYNode builds a BIZRULE node in the given document and getInsertTuple wraps it as an
        // insert tuple; both handles are deleted in the finally block whatever the outcome of the
        // write.
        int iRuleNode = oRule.toXQYNode(dbConnection, document);
        int updateNode = Converter.getInsertTuple(iRuleNode, document);

        int ret = 0;

        try{
            ret = dbConnection.update(updateNode, null);
            // A negative count means the connection reported an error inside the tuple, which
            // checkError turns into a fault; a count of 0 is treated as success and becomes 1.
            if (ret < 0) {
                XQYSelect.checkError(updateNode);
            } else if (ret == 0) {
                ret = 1;
            }
        } finally {
            cleanup(new int[] {iRuleNode, updateNode});
        }

        // ret is overwritten here, so the method returns the value from setTriggers, not the row
        // count; 0 from setTriggers raises a Client.Error fault.
        ret = new RuleTriggerManager().setTriggers(oRule.getTriggers(), dbConnection);
        if (ret == 0) {
            throw new SOAPFault("Client.Error", "Failed to set triggers");
        }

        // Mutex and override links are written last, only after the triggers were stored.
        new MutexManager().setMutex(oRule, dbConnection);
        new OverrideManager().setOverrides(oRule, dbConnection);
        return ret;
    }

    /**
     * Updates the rule in the database, provided it was not modified since
     * the given modification date.
     * @param oRuleNew (Input) data element that holds information of the rule to be updated
     * @param lastModified (Input) earlier modified on string
     * @param oldTriggers (Input) the set of triggers defined during rule creation
     * @param dbConnection (Input) Database connection object
     * @return int
     * @throws SOAPFault
     *      Client.Error=Tuple changed by other user
     *      Server.Error=Failed to reset the trigger(s)
     */
    public static int update(Rule oRuleNew, String lastModified, RuleTrigger[] oldTriggers,
                             String user, WCPDBConnection dbConnection,
                             Document document)
                 throws SOAPFault
    {
         // Unlike insert, update always validates the mutex and override sets.
         new RuleValidator(user).validate(oRuleNew, dbConnection, true);

        // Optimistic concurrency check: a row is found only when RULEID, VERSION and MODIFIEDON
        // all still match lastModified, so a row modified or deleted by someone else since the
        // caller read it yields 0 and the fault below.
        int iRuleOld = getRule(oRuleNew.getRuleID(), oRuleNew.getVersion(),
                               lastModified, dbConnection);
        RuleAuditData ruleAuditData = null;
        com.melvirel.bre.audit.AuditManager auditManger = null;

        if ((ruleAuditRecorder != null) && (ruleAuditRecorder.isAuditEnabled())) {
            oRuleNew.setRevision(Native.createGuid());
            // Same audit step as insert, with the operation UPDATED and a fixed message instead of
            // a caller-supplied one.
            ruleAuditData = new RuleAuditData(oRuleNew, user, AuditManager.OPERATIONS.UPDATED,
                                                        "Rule updated.");
            auditManger = com.melvirel.bre.audit.AuditManager.getInstance();
            auditManger.addToAudit(ruleAuditData);
        }

        if (iRuleOld == 0) {
            throw new SOAPFault("Client.Error", "Tuple changed by other user");
        }
        int iRuleNew = oRuleNew.toXQYNode(dbConnection, document);
        // Columns listed in Rule.RESTRICTED_COLUMNS are removed from the new node so they take no
        // part in the update tuple, which getUpdateTuple builds from the stored key row and the
        // new node.
        Converter.removeColumns(iRuleNew, Rule.RESTRICTED_COLUMNS);
        int updateNode = Converter.getUpdateTuple(iRuleOld, iRuleNew, document);

        // The whole tuple is serialized for the log only when DEBUG is enabled, so the string is
        // not built otherwise.
        if (logger.isEnabled(Severity.DEBUG))
			logger.log(Severity.DEBUG, "updatenode -- "+Node.writeToString(updateNode, true));
        int ret = 0;

        try {
            // Same result convention as insert: a negative count goes to checkError, and 0 counts
            // as success.
            ret = dbConnection.update(updateNode, null);
            if (ret < 0) {
                XQYSelect.checkError(updateNode);
            } else if (ret == 0) {
                ret = 1;
            }
        } catch (SOAPFault sf) {
            throw sf;
        } finally {
            if (updateNode != 0) {
                Node.delete(updateNode);
                updateNode = 0;
            }
        }

        // updateTriggers receives the rule together with the triggers the caller had before the
        // change; a result of 0 raises Server.Error rather than the Client.Error used by the other
        // faults here.
        int triggersReset = new RuleTriggerManager().updateTriggers(oRuleNew,
                                                                    oldTriggers,
                                                                    dbConnection);
        if (triggersReset == 0) {
            throw new SOAPFault("Server.Error",
                                "Failed to reset the trigger(s)");
        }
        new MutexManager().setMutex(oRuleNew, dbConnection);
        new OverrideManager().setOverrides(oRuleNew, dbConnection);
        // Returns 1 on every path that reaches here, whatever count the update reported.
        return 1;
    }

    public static int delete(Rule oRule, String user, WCPDBConnection dbConnection,
                             Document document, String auditMessage)
                 throws SOAPFault
    {
        // Ends as the count from the delete below, with 0 mapped to 1.
        int ret = 1;

        // The concurrency check uses the modified-on value carried by oRule itself, so the caller
        // must pass the rule as it was last read.
        int iRuleNode = getRule(oRule.getRuleID(), oRule.getVersion(),
                                oRule.getFormattedModifiedOn(), dbConnection);

        RuleAuditData ruleAuditData = null;
        com.melvirel.bre.audit.AuditManager auditManger = null;
        if ((ruleAuditRecorder != null) && (ruleAuditRecorder.isAuditEnabled())) {
            oRule.setRevision(Native.createGuid());
            ruleAuditData = new RuleAuditData(oRule, user, AuditManager.OPERATIONS.DELETED, auditMessage);
            auditManger = com.melvirel.bre.audit.AuditManager.getInstance();
            auditManger.addToAudit(ruleAuditData);
        }

        if (iRuleNode == 0) {
           throw new SOAPFault("Client.Error", "Tuple changed by other user");
        }

        log2C("Cascade deleting the associated br_triggers....");
        // Triggers are cleared before the BIZRULE row is removed; mutex links, override links and
        // links from other rules follow the delete.
        new RuleTriggerManager().clearTriggers(oRule.getRuleID(), oRule.getVersion(), dbConnection);

        // The delete tuple is built from the duplicated RULEID/VERSION row, which identifies
        // exactly the version being removed.
        int updateNode = Converter.getDeleteTuple(iRuleNode, document);

        try {
            ret = dbConnection.update(updateNode, null);
            if (ret < 0) {
                XQYSelect.checkError(updateNode);
            } else if (ret == 0) {
                ret = 1;
            }
        } catch (SOAPFault sf) {
            throw sf;
        } finally {
            if (updateNode != 0) {
                Node.delete(updateNode);
                updateNode = 0;
            }
        }

        if (logger.isEnabled(Severity.DEBUG))
			logger.log(Severity.DEBUG, "Decoupling associated mutex rules....");
        new MutexManager().deleteMutex(oRule, dbConnection);

        if (logger.isEnabled(Severity.DEBUG))
			logger.log(Severity.DEBUG, "Decoupling associated overridden rules....");
        new OverrideManager().deleteOverrides(oRule, dbConnection);


        // Clears LINK on rules pointing at this id, but only when no version of the id remains;
        // its return value is not used, and ret from the delete is returned.
        setLinksFree(oRule.getRuleID(), dbConnection);
        return ret;
    }

    /**
     * Retrieves the specified rule
     * @param lRuleId (Input) the rule id
     * @param fVersion (Input) the version of the rule
     * @param sModifiedOn (Input)
     * @param dbConnection (Input) Database connection object
     * @return int - a copy of the BIZRULE node, or 0 if not found
     * @throws SOAPFault
     */
    public static int getRule(String lRuleId, String fVersion, String sModifiedOn,
                           WCPDBConnection dbConnection)
                    throws SOAPFault
    {
        StringBuffer sbQuery = new StringBuffer();
        // Only RULEID and VERSION are selected, so the returned node carries just the key columns
        // that update and delete use as the old half of their tuples; MODIFIEDON appears only in
        // the filter.
        sbQuery.append("SELECT RULEID,VERSION FROM BIZRULE WHERE BIZRULE.RULEID = :RULEID");
        sbQuery.append(" AND BIZRULE.VERSION = :VERSION AND MODIFIEDON = :MODIFIEDON");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("RULEID", "BIZRULE.RULEID", lRuleId);
        oXQYSelect.setParam("VERSION", "BIZRULE.VERSION", fVersion);
        oXQYSelect.setParam("MODIFIEDON", "BIZRULE.MODIFIEDON", sModifiedOn);
        int iBizRule = 0;
         int iXQYResult = select(oXQYSelect, dbConnection);
             // The first matching BIZRULE is duplicated so it survives the cleanup of the result
             // below; the caller owns the copy, and update and delete treat 0 as no matching row.
             iBizRule = Node.duplicate(RuleXPathUtil.firstMatch(iXQYResult,
                                                            "self::dataset/tuple/old/BIZRULE"));
        cleanup(new int[]{iXQYResult});
        return iBizRule;
    }

    /**
     * Private instance helper returning the stored MODIFIEDON text for one id and version.
     */
    private String getModifiedOn(long lRuleId, float fVersion, WCPDBConnection dbConnection)
                    throws SOAPFault
    {
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT MODIFIEDON FROM BIZRULE WHERE BIZRULE.RULEID = :RULEID");
        sbQuery.append(" AND BIZRULE.VERSION = :VERSION");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("RULEID", "BIZRULE.RULEID", lRuleId);
        oXQYSelect.setParam("VERSION", "BIZRULE.VERSION", fVersion);

        int iBizRule = 0;
        int iXQYResult = select(oXQYSelect, dbConnection);
        // iBizRule points into the result rather than being a copy, so MODIFIEDON must be read
        // before the result is deleted below; a missing element gives an empty string.
        iBizRule = RuleXPathUtil.firstMatch(iXQYResult, "self::dataset/tuple/old/BIZRULE");
        String sModifiedOn = Node.getDataElementNS(iBizRule,
                                            "MODIFIEDON", "*", "");
        if(iXQYResult != 0) {
            Node.delete(iXQYResult);
            iXQYResult = 0;
        }
        return sModifiedOn;
    }

    /**
     * Builds a minimal Rule from a BIZRULE node: only id, version and modified-on are read, and
     * the other constructor arguments are fixed literals. A 0 node gives null.
     */
    private Rule xqyToRule(int iRule)
    {
        Rule oRule = null;
        if (iRule == 0) {
            return oRule;
        }
        // Starting values kept only if a read throws; missing elements otherwise default to an
        // empty id and modified-on and to version 1.0.
        String lRuleId = "0l", sModifiedOn = "";
        try {
            lRuleId = Node.getDataElementNS(iRule,
                                            "ruleid".toUpperCase(),
                                             "*", "");
            String fVersion =
                    Node.getDataElementNS(iRule, "version".toUpperCase(),
                                          "*", "1.0");
            sModifiedOn = Node.getDataElementNS(iRule,
                                                "modifiedon".toUpperCase(),
                                                "*", "");

            oRule = new Rule(lRuleId, "1L", fVersion, "PRIVATE", "PRIVATE", "PRIVATE");
            oRule.setRuleID(lRuleId);
            oRule.setVersion(fVersion);
            oRule.setModifiedOn(sModifiedOn);
        } catch (Exception e) {
            if (logger.isEnabled(Severity.ERROR)) {
                logger.log(Severity.ERROR,"Exception during deserializing Rule");
                logger.log(Severity.ERROR, e.getMessage());
            }
        }
        return oRule;
    }

    /**
     * Removes override and mutex links for the template first, then lets RuleTriggerManager delete
     * by template and returns its result; the cached ruleset is dropped in the finally block, so
     * it is dropped even when the delete throws.
     */
    public static int deleteRulesByTemplateId(String lTemplateId, String user,
                                              WCPDBConnection dbConnection)
                 throws SOAPFault
    {

        //delete mutex/overrrides
        new OverrideManager().deleteByTemplateId(lTemplateId, dbConnection);
        new MutexManager().deleteByTemplateId(lTemplateId, dbConnection);

        try {
            return new RuleTriggerManager().deleteByTemplateId(lTemplateId, user,
                                                               dbConnection);
        } finally {
            // The org context is the text after the second comma of user: for "cn=a,cn=b,o=org"
            // the commas sit at 4 and 9, giving "o=org". With fewer than two commas the start
            // index works out to 0 and the whole string is used; user must not be null.
            String orgContext = user.substring(user.indexOf(",", user.indexOf(",") + 1) + 1);
            RulesetCache.dropRuleset(lTemplateId, orgContext);
        }
    }

    /**
     * Returns the raw result handle of every BIZRULE version whose id has a trigger for the
     * template; the caller must delete it.
     */
    private int get4Delete(String templateId, WCPDBConnection dbConnection)
                 throws SOAPFault
    {
        StringBuffer sbQuery = new StringBuffer(400);
        sbQuery.append("SELECT BIZRULE.RULEID,BIZRULE.VERSION FROM BIZRULE ");
        sbQuery.append("WHERE BIZRULE.RULEID IN (SELECT RULE_ID ");
        sbQuery.append("FROM BR_TRIGGERS WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID)");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateId);

        return select(oXQYSelect, dbConnection);
    }


    /**
     * Selects every version with the given ORGCONTEXT; unlike getRulesByTemplateID, ISV-space
     * rules are not added.
     */
    public static Rule[] getByOrganization(String organization,
                                           WCPDBConnection dbConnection) throws SOAPFault {

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM BIZRULE WHERE ");
        sbQuery.append("BIZRULE.ORGCONTEXT = :ORGCONTEXT ");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("ORGCONTEXT", "BIZRULE.ORGCONTEXT", organization);
        return get(oXQYSelect, dbConnection);
    }

    /**
     * Returns null when no RULEGROUP row matches; only the first matching row is converted.
     */
    public static RuleGroup getRuleGroupInformation(String lRuleGroupID,
                                                    WCPDBConnection dbConnection) throws SOAPFault {

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM RULEGROUP WHERE ");
        sbQuery.append("RULEGROUP.RULEGROUPID = :RULEGROUPID ");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("RULEGROUPID", "RULEGROUP.RULEGROUPID",lRuleGroupID);
        return get(oXQYSelect, dbConnection,true);
    }

    /**
     * @param sOwner The rule owner
     * @param dbConnection The database connection
     * @return The related rules
     * @throws SOAPFault
     */
    public static Rule[] getRulesByOwner(String sOwner, WCPDBConnection dbConnection)
        throws SOAPFault
    {
        // Returns every version owned by sOwner, minus versions that another returned version
        // names as its parent.
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM BIZRULE WHERE BIZRULE.RULEOWNER = :RULEOWNER ");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("RULEOWNER", "BIZRULE.RULEOWNER", sOwner);
        return get(oXQYSelect, dbConnection);
    }

    /**
     * The version is bound via Float.toString, so 1.0f binds as "1.0" and 2.5f as "2.5"; only rows
     * whose VERSION equals that bound value match.
     */
    public static Rule[] getRuleByIdAndVersion(String lRuleId, float fVersion,
                                               WCPDBConnection dbConnection) throws SOAPFault {
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM BIZRULE WHERE BIZRULE.RULEID = :RULEID ");
        sbQuery.append("AND BIZRULE.VERSION = :VERSION");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("RULEID", "BIZRULE.RULEID",String.valueOf(lRuleId));
        oXQYSelect.setParam("VERSION", "BIZRULE.VERSION", Float.toString(fVersion));
        return get(oXQYSelect, dbConnection);
    }

    /**
     * Gets the rules bound to triggers of the specified template
     * that are of the specified rule type and currently effective.
     * @param ruleType the rule type
     * @param triggerSourceId the Trigger Source id
     * @param dbConnection The database connection
     * @throws SOAPFault
     * @return Rule[]
     */

    public static Rule[] getByTypeAndTemplate(String ruleType, String triggerSourceId, String sOwner,
                                              WCPDBConnection dbConnection) throws SOAPFault {
        // One current-date string bound to both date parameters selects rules already effective
        // and not yet expired: EFFECTIVEDATE no later than now, and EXPIRYDATE null or later than
        // now.
        String sysdate = Converter.sysdate();
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM BIZRULE WHERE ");
        sbQuery.append(" RULEID IN (SELECT RULE_ID FROM BR_TRIGGERS WHERE "+
          "BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID)");
        sbQuery.append(" AND BIZRULE.RULETYPE = :RULETYPE ");
        sbQuery.append("AND ( BIZRULE.EXPIRYDATE IS NULL OR BIZRULE.EXPIRYDATE > :EXPIRYDATE ) ");
        sbQuery.append("AND ( BIZRULE.EFFECTIVEDATE <= :EFFECTIVEDATE ) ");

        XQYSelect oXQYSelect = newXQYSelect(sbQuery);

        oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", triggerSourceId);
        oXQYSelect.setParam("RULETYPE", "BIZRULE.RULETYPE", ruleType);
        oXQYSelect.setParam("EXPIRYDATE", "BIZRULE.EXPIRYDATE", sysdate);
        oXQYSelect.setParam("EFFECTIVEDATE", "BIZRULE.EFFECTIVEDATE", sysdate);

        return get(oXQYSelect, dbConnection);
    }



    /**
     * Multiple instances of the same templates are related to the template name
     * @param sTemplateName the name of the template
     * @param dbConnection the database connection
     * @throws SOAPFault
     * @return Rule[]
     */
    public static Rule[] getRulesByRuleTemplateName(String sTemplateName, WCPDBConnection dbConnection)
    throws SOAPFault
    {
        StringBuffer sbQuery = new StringBuffer();
        // Rules of every template carrying this name are returned, since the subquery can yield
        // several template ids.
        sbQuery.append("SELECT * FROM BIZRULE WHERE BIZRULE.RULETEMPLATEID IN ");
        sbQuery.append("(SELECT RULETEMPLATEID FROM RULETEMPLATES WHERE RULETEMPLATES.RULETEMPLATENAME = :RULETEMPLATENAME)");
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(sbQuery.toString());
        oXQYSelect.setParam("RULETEMPLATENAME", "RULETEMPLATES.RULETEMPLATENAME", sTemplateName);
        return get(oXQYSelect, dbConnection);
    }

    /**
     * @param templateID The identifier of the template
     * @param orgContext The organization context
     * @param dbConnection The database connection
     * @return The related rules
     * @throws SOAPFault When the query cannot be executed
     */
    public static Rule[] getRulesByTemplateID(String templateID, String orgContext,
                                              WCPDBConnection dbConnection) throws SOAPFault {
        StringBuffer sbQuery = new StringBuffer();
        // Rules in the ISV space are returned whatever their ORGCONTEXT; all others must belong to
        // orgContext.
        sbQuery.append("SELECT * FROM BIZRULE WHERE (BIZRULE.ORGCONTEXT = :ORGCONTEXT OR SPACE = 'ISV') AND BIZRULE.RULEID IN");
        sbQuery.append("(SELECT RULE_ID FROM BR_TRIGGERS WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID)");
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(sbQuery.toString());
        oXQYSelect.setParam("ORGCONTEXT", "BIZRULE.ORGCONTEXT", orgContext);
        oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateID);
        return get(oXQYSelect, dbConnection);
    }

    /**
     * @param templateID The identifier of the templates
     * @param attributeName The attribute name
     * @param dbConnection The database connection
     * @return The related rules
     * @throws SOAPFault
     */
    public static Rule[] getRulesByAttribute(String templateID, String attributeName,
                                             WCPDBConnection dbConnection) throws SOAPFault {
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM BIZRULE WHERE BIZRULE.RULEID IN ");
        sbQuery.append("(SELECT RULE_ID FROM BR_TRIGGERS WHERE TEMPLATE_ID = :TEMPLATE_ID)");
        sbQuery.append(" and RULEDEFINITION like :ATTRIBUTE_NAME");
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(sbQuery.toString());
        oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateID);
        // The name is wrapped in % wildcards, so "price" becomes "%price%" and matches any
        // RULEDEFINITION containing that text; a % or _ inside the name also acts as a wildcard.
        oXQYSelect.setParam("ATTRIBUTE_NAME", "BIZRULE.RULEDEFINITION", "%" + attributeName + "%");
        return get(oXQYSelect, dbConnection);
    }

    public static Rule[] getByRuleGroupId(String ruleGroupId, WCPDBConnection dbConnection)
    throws SOAPFault
    {

        StringBuffer query = new StringBuffer("SELECT * FROM BIZRULE WHERE ");
        query.append("BIZRULE.RULEGROUPID = :RULEGROUPID");
        XQYSelect oXQYSelect = newXQYSelect(query);
        oXQYSelect.setParam("RULEGROUPID", "BIZRULE.RULEGROUPID", ruleGroupId);
        return get(oXQYSelect, dbConnection);
    }

    public static Rule[] getSharedRules(String user, String[] userRoles,
                                        WCPDBConnection dbConnection) throws SOAPFault {
        return null;
    }

    public static Rule[] getRulesByUser(String sUserDN, String[] sUserRoles, WCPDBConnection dbManager)
        throws SOAPFault
    {
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM BIZRULE WHERE");
        // Selects by RULEOWNER equal to the given DN.
        sbQuery.append(" BIZRULE.RULEOWNER = :RULEOWNER");
        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("RULEOWNER", "BIZRULE.RULEOWNER", sUserDN);
        return get(oXQYSelect, dbManager);
    }

    public static int setLinksFree(String lRuleID, WCPDBConnection dbConnection)
                          throws SOAPFault
    {
        log2C("Setting the links free...");
        // If any version of the id still exists, links to it are kept and 0 is returned; links are
        // cleared only once no row with that id remains.
        if(inferedRuleExists(lRuleID, dbConnection)){
            return 0;
        }

        StringBuffer sbQuery = new StringBuffer("SELECT RULEID,VERSION FROM BIZRULE WHERE LINK = :LINK ");
        int iXQYResult = 0;
        int iTuple = 0;

        try {
            XQYSelect oXQYSelect = newXQYSelect(sbQuery);
            oXQYSelect.setParam("LINK", "BIZRULE.LINK", "" + lRuleID);

            iXQYResult = select(oXQYSelect, dbConnection);
            // getNoOfRows yields one BIZRULE node per row found; null or none means no rule links
            // here, and 0 is returned.
            int[] iRules = Converter.getNoOfRows(iXQYResult, "BIZRULE");

            if (iRules == null || iRules.length == 0) {
                return 0;
            }
            StringBuffer sbUpdate = new StringBuffer();

            // All rows go into a single update/tuple element as consecutive old and new pairs, one
            // pair per linking row, and each new half is a BIZRULE whose LINK is marked null.
            sbUpdate.append("<update><tuple>");

            for (int i = 0; i < iRules.length; i++) {
                sbUpdate.append("<old>");
                sbUpdate.append(Converter.toString(iRules[i]));
                sbUpdate.append("</old>");
                sbUpdate.append("<new>");
                sbUpdate.append("<BIZRULE><LINK null=\"true\"/></BIZRULE>");
                sbUpdate.append("</new>");
            }

            sbUpdate.append("</tuple></update>");
            // The text is parsed into a node because the connection takes node handles; that node
            // is deleted in the finally block.
            iTuple = Converter.getNode(sbUpdate.toString());

            // Returns the connection's update count; the finally block deletes the result and the
            // parsed tuple after the return value is computed.
            return dbConnection.update(iTuple, null);
        } catch (SOAPFault sf) {
            throw sf;
        } finally {
            cleanup(new int[] {iXQYResult, iTuple});
        }

    }

    /**
     * Same pattern as setLinksFree, but it nulls RULETEMPLATEID on every version using the
     * template. It is synchronized on the class, so concurrent calls within one JVM run one at a
     * time.
     */
    public synchronized static int setBizRuleTemplateFree(long lRuleTemplateId, WCPDBConnection dbConnection)
                          throws SOAPFault
    {
        log2C("Detaching the RuleTemplate:"+lRuleTemplateId);

        StringBuffer sbQuery = new StringBuffer("SELECT RULEID,VERSION FROM BIZRULE WHERE BIZRULE.RULETEMPLATEID = :RULETEMPLATEID ");
        int iXQYResult = 0;
        int iTuple = 0;

        try {
            XQYSelect oXQYSelect = newXQYSelect(sbQuery);
            oXQYSelect.setParam("RULETEMPLATEID",
                                "BIZRULE.RULETEMPLATEID",
                                "" + lRuleTemplateId);

            iXQYResult = select(oXQYSelect, dbConnection);
            int[] iRules = Converter.getNoOfRows(iXQYResult, "BIZRULE");

            if (iRules == null || iRules.length == 0) {
                return 0;
            }
            StringBuffer sbUpdate = new StringBuffer();

            sbUpdate.append("<update><tuple>");

            for (int i = 0; i < iRules.length; i++) {
                sbUpdate.append("<old>");
                sbUpdate.append(Converter.toString(iRules[i]));
                sbUpdate.append("</old>");

                sbUpdate.append("<new>");
                sbUpdate.append("<BIZRULE><RULETEMPLATEID null=\"true\"/></BIZRULE>");
                sbUpdate.append("</new>");

            }

            sbUpdate.append("</tuple></update>");
            iTuple = Converter.getNode(sbUpdate.toString());
            return dbConnection.update(iTuple, null);
        } catch (SOAPFault sf) {
            throw sf;
        } finally {
            cleanup(new int[] {iXQYResult, iTuple});
        }

    }

    /**
     * Returns true exactly when some row of the same id has a VERSION greater than fVersion, bound
     * as text (1.5f as "1.5"), and false when none does.
     */
    public static boolean isLatestRule(String lRuleId, float fVersion,
                                 WCPDBConnection dbConnection) throws SOAPFault
    {
        boolean bIsLatest = false;

        StringBuffer sbQuery = new StringBuffer("SELECT RULEID FROM BIZRULE WHERE BIZRULE.RULEID = :RULEID AND BIZRULE.VERSION > :VERSION");
        int iXQYResult = 0;

        try {
            XQYSelect oXQYSelect = newXQYSelect(sbQuery);
            oXQYSelect.setParam("RULEID", "BIZRULE.RULEID", "" + lRuleId);
            oXQYSelect.setParam("VERSION", "BIZRULE.VERSION", "" + fVersion);

            iXQYResult = select(oXQYSelect, dbConnection);

            int[] iRules = Converter.getNoOfRows(iXQYResult, "BIZRULE");

            if (iRules == null || iRules.length == 0) {
                bIsLatest = false;
            } else
              bIsLatest = true;
        } catch (SOAPFault sf) {
            throw sf;
        } finally {
            cleanup(new int[] {iXQYResult});
        }

        return bIsLatest;
    }

    /**
     * True when at least one version of the id exists in BIZRULE, whatever its version.
     */
    public static boolean inferedRuleExists(String lRuleId, WCPDBConnection dbConnection)
    throws SOAPFault
    {
        boolean bRuleExists = false;

        StringBuffer sbQuery = new StringBuffer("SELECT RULEID FROM BIZRULE WHERE RULEID = :RULEID");
        int iXQYResult = 0;

        try {
            XQYSelect oXQYSelect = newXQYSelect(sbQuery);
            oXQYSelect.setParam("RULEID", "BIZRULE.RULEID", "" + lRuleId);
            iXQYResult = select(oXQYSelect, dbConnection);

            int[] iRules = Converter.getNoOfRows(iXQYResult, "BIZRULE");

            if (iRules == null || iRules.length == 0) {
                bRuleExists = false;
            } else
              bRuleExists = true;
        } catch (SOAPFault sf) {
            throw sf;
        } finally {
            cleanup(new int[] {iXQYResult});
        }

        return bRuleExists;
    }

    /**
     * True when no rule with a different id has LINK equal to lLink; rows of the same id are
     * excluded, so a rule saved again with its own link passes.
     */
    public static boolean isLinkFree(String lRuleId, String lLink,
                                     WCPDBConnection dbConnection) throws SOAPFault
    {
        boolean bIsLinkFree = false;
        StringBuffer sbQuery = new StringBuffer("SELECT RULEID FROM BIZRULE WHERE LINK = :LINK AND RULEID != :RULEID");
        int iXQYResult = 0;

        try {
            XQYSelect oXQYSelect = newXQYSelect(sbQuery);
            oXQYSelect.setParam("LINK", "BIZRULE.LINK", "" + lLink);
            oXQYSelect.setParam("RULEID", "BIZRULE.RULEID", "" + lRuleId);

            iXQYResult = select(oXQYSelect, dbConnection);


            int[] iRules = Converter.getNoOfRows(iXQYResult, "BIZRULE");

            if (iRules == null || iRules.length == 0) {
                bIsLinkFree = true;
            } else
              bIsLinkFree = false;
        } catch (SOAPFault sf) {
            throw sf;
        } finally {
            cleanup(new int[] {iXQYResult});
        }

        return bIsLinkFree;
    }

    /**
     * Determines whether there are rule instances present for
     * the Rule Template specified
     *
     * @param lRuleTemplateId (Input) a RuleTemplate id
     * @param dbConnection (Input) DBConnection object
     * @return boolean.. TRUE or FALSE
     * @throws SOAPFault
     *
     */
    public static boolean isRuleInstancePresent(long lRuleTemplateId,
                                                WCPDBConnection dbConnection)
                          throws SOAPFault
    {
        // True when any BIZRULE row uses the template id; the query result is deleted in the
        // finally block on every path.
        boolean bInstanceExists = false;

        String sQuery = "SELECT RULEID,VERSION FROM BIZRULE WHERE RULETEMPLATEID = :RULETEMPLATEID";
        int iXQYResult = 0;

        try {
            XQYSelect oXQYSelect = new XQYSelect(sQuery);
              oXQYSelect.setParam("RULETEMPLATEID", "BIZRULE.RULETEMPLATEID",
                                "" + lRuleTemplateId);

            iXQYResult = oXQYSelect.execute(dbConnection);


            int[] iRules = Converter.getNoOfRows(iXQYResult, "BIZRULE");

            if (iRules == null || iRules.length == 0)
              bInstanceExists = false;
            else
                bInstanceExists = true;
        } catch (SOAPFault sf) {
            throw sf;
        }

        finally {
            cleanup(new int[] {iXQYResult});
        }

        return bInstanceExists;
    }

    /**
     * Null or empty input gives 0; null entries are skipped, so an all-null array still parses to
     * an empty result element. The caller owns the returned node.
     */
    public static int prepareTuples(Rule[] rules) {
        int resultSet = 0;
        if (rules == null || rules.length == 0)
            return resultSet;

        StringBuffer sb = new StringBuffer("<result>");
        Rule rule = null;

        for (int i = 0; i < rules.length; i++) {
            rule = rules[i];
            if (rule != null) {
                sb.append("<tuple><old>");
                sb.append(rule.toXMLString());
                sb.append("</old></tuple>");
            }
        }
        sb.append("</result>");

        try {

            // Parsed into the shared repository document; a parse error is ignored and an encoding
            // error only logged, both leaving 0.
            resultSet = RuleRepositoryManager.getDocument().parseString(sb.toString(), "UTF-8");
        } catch (XMLException e) {
        } catch (UnsupportedEncodingException uee) {
            if (logger.isEnabled(Severity.ERROR))
				logger.log(Severity.ERROR, uee);
        }

        return resultSet;
    }

    /**
     * Converts the rules of a query result to tuples and deletes the query result
     *
     * @param xqyResult
     * @param dbManager
     * @return
     * @throws SOAPFault
     */
    public static int prepareTuples(int xqyResult, WCPDBConnection dbManager)
        throws SOAPFault
    {
        // The input node is deleted in the finally block on every path, including the early return
        // when no BIZRULE is found, so callers must not use it afterwards.
        log2C("Preparing tuples...");
        int resultSet = 0;
        if (xqyResult == 0)
            return 0;
        try {
            // The path requires the root element to be named result, unlike prepareArray, which
            // uses whatever the root is called.
            int[] rules = RuleXPathUtil.match(xqyResult, "self::result/tuple/old/BIZRULE");
            if (rules == null || rules.length == 0)
                return 0;
            StringBuffer sb = new StringBuffer("<result>");
            Rule rule = null;

            for (int i = 0; i < rules.length; i++) {
                rule = RuleMarshaller.xqyToObject(rules[i]);
                if (rule != null) {
                    // Each converted rule gets its mutex, override and trigger data before
                    // serialization, which costs four lookups per rule.
                    populateRule(rule, dbManager);
                    sb.append("<tuple><old>");
                    sb.append(rule.toXMLString());
                    sb.append("</old></tuple>");
                }
            }
            sb.append("</result>");

            resultSet = RuleRepositoryManager.getDocument().parseString(sb.toString(),
                                                                        "UTF-8");
        } catch (XMLException e) {
        }
        catch (UnsupportedEncodingException uee) {
           if (logger.isEnabled(Severity.ERROR))
				logger.log(Severity.ERROR, uee);
        }
        finally {
            if(xqyResult != 0){
                Node.delete(xqyResult);
                xqyResult = 0;
            }
        }
        return resultSet;
    }

    /**
     * Gets the set of subscription rulesets for the
     * template, rule and event specified
     *
     * @param templateId
     * @param ruleId
     * @param operationType
     * @param dbManager
     * @return
     * @throws SOAPFault
     */
    public static Ruleset getSubscriptionRuleset(long templateId, long ruleId,
                                                 int operationType,
                                                 WCPDBConnection dbManager) throws
        SOAPFault {
        Rule[] rules = null;
        String sysdate = Converter.sysdate();
        // The operation condition is spliced into the SQL as text; it comes only from the fixed
        // strings in getOperation, never from caller input.
        String onOperation = getOperation(operationType);
        XQYSelect oXQYSelect = new XQYSelect();

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT BIZRULE.* FROM BIZRULE ");
        sbQuery.append("WHERE BIZRULE.RULEID IN ( SELECT RULE_ID FROM BR_TRIGGERS ");
        sbQuery.append("WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID AND " +
                       " BR_TRIGGERS.RULE_ID = :RULE_ID AND "+onOperation +")");
        // The correlated subquery keeps only the BIZRULE version equal to the highest trigger
        // version recorded for that rule id.
        sbQuery.append(
            " AND BIZRULE.VERSION = (SELECT MAX(BR_TRIGGERS.VERSION)VERSION ");
        sbQuery.append(
            "FROM BR_TRIGGERS WHERE BR_TRIGGERS.RULE_ID = BIZRULE.RULEID ");
        sbQuery.append("GROUP BY BR_TRIGGERS.RULE_ID) ");
        // Only enabled subscription rules that are currently effective and not expired qualify.
        sbQuery.append("AND BIZRULE.ENABLED = 1 ");
        sbQuery.append("AND BIZRULE.RULETYPE = :RULETYPE ");
        sbQuery.append("AND ( BIZRULE.EXPIRYDATE IS NULL OR BIZRULE.EXPIRYDATE > :EXPIRYDATE ) ");
        sbQuery.append("AND ( BIZRULE.EFFECTIVEDATE <= :EFFECTIVEDATE ) ");

        oXQYSelect.setQuery(sbQuery.toString());

        oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID",
                            templateId);
        oXQYSelect.setParam("RULE_ID", "BR_TRIGGERS.RULE_ID",
                            ruleId);
        oXQYSelect.setParam("RULETYPE", "BIZRULE.RULETYPE", "subscription");
        oXQYSelect.setParam("EXPIRYDATE", "BIZRULE.EXPIRYDATE", sysdate);
        oXQYSelect.setParam("EFFECTIVEDATE", "BIZRULE.EFFECTIVEDATE", sysdate);

        // prepareArray deletes the result; when nothing matches, the Ruleset is built from null.
        rules = prepareArray(oXQYSelect.execute(dbManager), dbManager);

        return new Ruleset(rules);
    }

    /**
     * Maps an event code to a SQL condition on the BR_TRIGGERS flags; for example UPDATE (2) gives
     * ON_UPDATE = 1.
     */
    private static String getOperation(int operationType){
        switch(operationType){
        case INSERT: return " ON_INSERT = 1 " ;
        case UPDATE: return " ON_UPDATE = 1 " ;
        case DELETE: return " ON_DELETE = 1 ";
        default: return " (ON_INSERT = 1 OR ON_UPDATE = 1 OR ON_DELETE = 1) ";
        }
    }

    public static int getRuleset(String[] ruleTypes, String templateId,
                                 String orgContext, int operationType,
                                 boolean inTransaction,
                                 DBConnectionPool _connectionPool, Document doc) throws SOAPFault {

        // Delegates to the array form of get4Ruleset, which fetches each type through RulesetCache
        // and merges them into one node owned by the caller.
        return get4Ruleset(templateId, orgContext, ruleTypes,
                           operationType, _connectionPool);

    }

    public static Rule getRule(String lRuleId, String fVersion, WCPDBConnection dbManager)
        throws SOAPFault
    {
        StringBuffer sbQuery = new StringBuffer();
         // Only enabled rows match, so a disabled rule gives null; otherwise the first entry left
         // after prepareArray's parent filtering is returned.
         sbQuery.append("SELECT * FROM BIZRULE WHERE BIZRULE.RULEID = :RULEID ");
         sbQuery.append("AND BIZRULE.VERSION = :VERSION");
         sbQuery.append(" AND BIZRULE.ENABLED = 1 ");
         XQYSelect oXQYSelect = newXQYSelect(sbQuery);

         oXQYSelect.setParam("RULEID", "BIZRULE.RULEID", lRuleId);
         oXQYSelect.setParam("VERSION", "BIZRULE.VERSION", fVersion);
         Rule[] rules =  prepareArray(oXQYSelect.execute(dbManager), dbManager);

         if (rules == null || rules.length == 0) return null;
        return rules[0];
     }

    /**
     * Gets the passive rule
     *
     * @param lRuleId
     * @param fVersion
     * @param dbManager
     * @return
     * @throws SOAPFault
     */
    public static Rule getPassiveRule(String lRuleId, String fVersion,
                                      WCPDBConnection dbManager) throws
        SOAPFault {
        // Matches only an enabled passive rule that is already effective and not expired.
        StringBuffer sbQuery = new StringBuffer();

        sbQuery.append("SELECT * FROM BIZRULE WHERE RULEID = :RULEID ");
        sbQuery.append("AND VERSION = :VERSION ");
        sbQuery.append("AND ENABLED = 1 ");
        sbQuery.append("AND RULETYPE = :RULETYPE ");
        sbQuery.append("AND ( EXPIRYDATE IS NULL OR EXPIRYDATE > :EXPIRYDATE ) ");
        sbQuery.append("AND ( EFFECTIVEDATE <= :EFFECTIVEDATE ) ");

        XQYSelect oXQYSelect = newXQYSelect(sbQuery);
        oXQYSelect.setParam("RULEID", "BIZRULE.RULEID",
                            String.valueOf(lRuleId));
        oXQYSelect.setParam("VERSION", "BIZRULE.VERSION", fVersion);
        oXQYSelect.setParam("RULETYPE", "BIZRULE.RULETYPE", "passive");
        oXQYSelect.setParam("EXPIRYDATE", "BIZRULE.EXPIRYDATE", Converter.sysdate());
        oXQYSelect.setParam("EFFECTIVEDATE", "BIZRULE.EFFECTIVEDATE", Converter.sysdate());

        Rule[] rules = prepareArray(oXQYSelect.execute(dbManager), dbManager);
        if (rules == null || rules.length == 0) return null;
        return rules[0];
    }

    public static int get4Ruleset(String templateID, String orgContext,
                                  String[] ruleType, int event,
                                  DBConnectionPool _connectionPool) throws SOAPFault {
        // Stays 0 until a non-empty ruleset arrives, so a list of types that are all empty returns
        // 0.
        int rulesetNode = 0;
        Ruleset ruleset = null;
        for (int i = 0; i < ruleType.length; i++) {
            ruleset = get4Ruleset(templateID, orgContext, ruleType[i],
                                  event, _connectionPool);
            if (ruleset != null) {
                // A shallow clone of the first non-empty ruleset's root becomes the container, and
                // each ruleset's children, from first to last, are appended to it. For types a and
                // b with a empty, b's root is cloned and b's children appended.
                rulesetNode = (rulesetNode == 0) ? Node.clone(ruleset.getRulesetNode(), false) : rulesetNode;
                Node.appendToChildren(Node.getFirstChild(ruleset.getRulesetNode()),
                                      Node.getLastChild(ruleset.getRulesetNode()),
                                      rulesetNode);
                // Each fetched ruleset is cleaned up once its children have been appended.
                ruleset.cleanup();
            }
        }

        return rulesetNode;
    }

    public static Ruleset get4Ruleset(String templateID, String orgContext,
                                      String ruleType, int event,
                                      DBConnectionPool _connectionPool) throws SOAPFault {

        Ruleset oRuleset = null;
        try {
            if (logger.isEnabled(Severity.DEBUG))
				logger.log(Severity.DEBUG, "Trying to fetch Ruleset from cache for Template : " +
                        templateID + " type : " + ruleType);
            // templateID + "" turns a null id into the text null. If the cache returns null,
            // isEmpty throws and the catch below reports it as a Server.Error fault.
            oRuleset = RulesetCache.getRuleset(templateID+"", orgContext, ruleType, event,
                                               _connectionPool);
            // An empty ruleset is reported as null, so the merge above skips it. Any exception is
            // logged and passed on as a fault.
            if (oRuleset.isEmpty()){
                oRuleset = null;
            }
        } catch (Exception e) {
            // The stack trace also goes to standard error, whatever the logger level.
            e.printStackTrace();
            if (logger.isEnabled(Severity.ERROR)) {
                logger.log(Severity.ERROR, "Failed to get ruleset for" +
                                           " TemplateId=" + templateID +
                                           ";Ruletype=" + ruleType +
                                           ";CoBOC_Event=" + event);
                logger.log(Severity.ERROR, e);
            }
            // The fault message carries the original exception's toString text.
            throw new SOAPFault("Server.Error", "Failed to get ruleset: " + e);
        }
        return oRuleset;
    }

    public static Vector getRulesetVector(Rule[] rules) {
        // Returns null for null input and also when the array holds no non-null rule, never an
        // empty Vector; null entries are dropped.
        if (null == rules) {
            return null;
        }

        Vector vRuleset = null;
        for (int i = 0; i < rules.length; i++) {
            if (null != rules[i]){
                if (null == vRuleset){
                    vRuleset = new Vector();
                }
                vRuleset.add(rules[i]);
            }
        }
        return vRuleset;
    }

    public static Rule[] getRulesetArray(Vector vRuleset) {
        if (null == vRuleset) {
            return null;
        }

        // An empty Vector gives null, not a zero-length array, since rules is only created for a
        // positive size. Every element must be a Rule, or the cast throws.
        int iLength = vRuleset.size();
        Rule[] rules = null;
        if (0 != iLength)
            rules = new Rule[iLength];

        for (int i = 0; i < iLength; i++) {
            rules[i] = (Rule)vRuleset.elementAt(i);
        }

        return rules;
    }

    /**
     * @param templateId
     * @param orgContext
     * @param ruleType
     * @param event
     * @param dbManager
     * @return  a defined ruleset (prioritized) or null if there is no ruleset.
     */
    static Rule[] getRulesetFromDB(String templateId, String orgContext,
                                   String ruleType, int event, WCPDBConnection dbManager) throws
        SOAPFault {

        // RULEGROUP is joined so results sort by group priority, then rule priority, both highest
        // first; a rule without a matching RULEGROUP row drops out of the join.
        Rule[] rules = null;
        String onOperation = getOperation(event);
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT BIZRULE.* FROM BIZRULE,RULEGROUP ");
        sbQuery.append("WHERE BIZRULE.RULEGROUPID = RULEGROUP.RULEGROUPID ");
        sbQuery.append(" AND BIZRULE.RULEID IN ( SELECT RULE_ID FROM BR_TRIGGERS ");
        // Only rules triggered for this template on the given event, at their highest triggered
        // version, enabled, of this type, in orgContext or the ISV space, and not expired qualify.
        sbQuery.append("WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID AND "+onOperation +")");
        sbQuery.append(
            " AND BIZRULE.VERSION = (SELECT MAX(BR_TRIGGERS.VERSION)VERSION ");
        sbQuery.append(
            "FROM BR_TRIGGERS WHERE BR_TRIGGERS.RULE_ID = BIZRULE.RULEID ");
        sbQuery.append("GROUP BY BR_TRIGGERS.RULE_ID) ");
        sbQuery.append(" AND BIZRULE.ENABLED = 1 ");
        sbQuery.append(" AND BIZRULE.RULETYPE = :RULETYPE");
        sbQuery.append(" AND (BIZRULE.ORGCONTEXT = :ORGCONTEXT OR SPACE = 'ISV')");
        sbQuery.append(" AND ( BIZRULE.EXPIRYDATE IS NULL OR BIZRULE.EXPIRYDATE > :EXPIRYDATE ) ");
        sbQuery.append(" ORDER BY RULEGROUPPRIORITY DESC,BIZRULE.RULEPRIORITY DESC ");

        XQYSelect oXQYSelect = new XQYSelect(sbQuery.toString());

        oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateId);
        oXQYSelect.setParam("RULETYPE", "BIZRULE.RULETYPE", ruleType);
        oXQYSelect.setParam("ORGCONTEXT", "BIZRULE.ORGCONTEXT", orgContext);
        oXQYSelect.setParam("EXPIRYDATE", "BIZRULE.EXPIRYDATE", Converter.sysdate());
        oXQYSelect.setParam("EFFECTIVEDATE", "BIZRULE.EFFECTIVEDATE", Converter.sysdate());
        int xqyResult = oXQYSelect.execute(dbManager);
        // Marks the result so that prepareArray orders it by the rule links
        Node.setAttribute(xqyResult, "ruleset", "true");
        // prepareArray deletes the result node once the rules are built.
        rules = prepareArray(xqyResult, dbManager);
        return rules;
    }

    /**
     * Returns the earliest time, in epoch milliseconds, at which the set of active rules changes,
     * or MAX when nothing will. Rules not yet effective are set to null in the caller's array and
     * count with their effective date; effective ones count with their expiry, or MAX if none.
     * Example: now 1000, A effective 500 expiring 3000, B effective 2000: B is nulled and the
     * result is 2000.
     */
    public static long getRulesetExpiryDate(Rule[] rules) {
        int iLength = 0;
        if (null == rules || (iLength = rules.length) == 0) {
            return MAX;
        }
        long lExpTime = MAX;
        long lCurrTime = System.currentTimeMillis();
        long lRuleExpTime = 0;
        Date oExpiryDate = null;
        for (int i = 0; i < iLength; i++) {
            // Every element must be non-null with an effective date, or getTime throws.
            lRuleExpTime = rules[i].getEffectiveDate().getTime();
            oExpiryDate = rules[i].getExpiryDate();
            if (lRuleExpTime <= lCurrTime) {
                if (null != oExpiryDate) {
                    lRuleExpTime = oExpiryDate.getTime();
                } else {
                    lRuleExpTime = MAX;
                }
            } else {
                rules[i] = null;
            }

            if (lRuleExpTime < lExpTime) {
                lExpTime = lRuleExpTime;
            }
        }

        return lExpTime;
    }

    /**
     * Returns the Rules of the query result and deletes the query result
     *
     * @param xqyResult (Input)
     * @param dbManager (Input) Database connection object
     * @return Rule[]
     * @throws SOAPFault
     */
    private static Rule[] prepareArray(int xqyResult, WCPDBConnection dbManager)
        throws SOAPFault
    {
        Rule[] rules = null;

        if (xqyResult == 0)
            return rules;

        try {
            // setLinks reorders the tuples in place before the BIZRULE nodes are matched, so the
            // returned array follows that order; results from other queries keep the database
            // order.
            boolean bIsRuleSet = "true".equals(Node.getAttribute(xqyResult, "ruleset"));
            if(bIsRuleSet)
                setLinks(xqyResult);

            // The path is built from the root element's name, so results rooted in dataset, result
            // or any other element all work.
            String ruleXPath = "self::" + Node.getName(xqyResult) +
                               "/tuple/old/BIZRULE";
            int[] bizRuleNodes = RuleXPathUtil.match(xqyResult, ruleXPath);

            if (bizRuleNodes == null || bizRuleNodes.length == 0)
                return null;


            int noOfRules = bizRuleNodes.length;
            // Keys are "id version", for example "R7 1.0"; LinkedHashMap keeps tuple order, and a
            // repeated key keeps its first position but holds the later node.
            HashMap hm = new LinkedHashMap(noOfRules);
            Vector parentRuleIds = new Vector();

            for (int i = 0; i < noOfRules; i++) {
                String parentRuleId = Node.getDataElementNS(bizRuleNodes[i],
                                                            "parentid".toUpperCase(),
                                                            "*", null);
                String parentRuleVersion = Node.getDataElementNS(bizRuleNodes[i],
                                                                 "parentversion".toUpperCase(),
                                                                 "*", null);

                // A parent is recorded only when both PARENTID and PARENTVERSION are present.
                if (parentRuleId != null && parentRuleVersion != null) {
                    parentRuleIds.add(parentRuleId + " " + parentRuleVersion);
                }

                String ruleId = Node.getDataElementNS(bizRuleNodes[i],
                                                      "ruleid".toUpperCase(),
                                                      "*", null);
                String ruleVersion = Node.getDataElementNS(bizRuleNodes[i],
                                                           "version".toUpperCase(),
                                                           "*", null);
                hm.put(ruleId + " " + ruleVersion,new Integer(bizRuleNodes[i]));

            }
            // Rules that are the parent of another rule in the result are left out
            for (int i = 0; i < parentRuleIds.size(); i++) {
                // Removal uses the same "id version" key, so only the exact parent version is
                // dropped: a row with PARENTID R1 and PARENTVERSION 1.0 removes R1 1.0 but keeps
                // R1 2.0.
                hm.remove(parentRuleIds.get(i));
            }

            int revisedNoOfRules = hm.size();
            rules = new Rule[revisedNoOfRules];
            Iterator itr = hm.values().iterator();
            for (int i = 0; i < revisedNoOfRules; i++) {
                // A node that RuleMarshaller cannot convert leaves a null entry at its position;
                // the array length still counts it.
                Rule rule = RuleMarshaller.xqyToObject((((Integer)itr.next()).intValue()));
                if (rule != null) {
                    populateRule(rule, dbManager);
                }

                rules[i] = rule;

            }
        } catch (Exception ex) {
            // Any exception, SOAPFaults from populateRule included, is rewrapped with this text as
            // the fault code and the original's toString as the message.
            throw new SOAPFault("Exception in preparing rules array",ex.toString());
        } finally {
           // The result node is deleted on every path, including the null returns above.
           if(xqyResult != 0){
                Node.delete(xqyResult);
                xqyResult = 0;
            }
        }

        return rules;
    }
    
    /**
     * Converts only the first RULEGROUP tuple and does not delete the result; the caller does.
     */
    private static RuleGroup prepareRuleGroupObject(int xqyResult, WCPDBConnection dbManager) throws SOAPFault {
        RuleGroup obRuleGroup = null;

        if (xqyResult == 0) {
            return obRuleGroup;
        }

        String ruleGroupXPath = "self::" + Node.getName(xqyResult) +
                                  "/tuple/old/RULEGROUP";
        int ruleGroupNode = RuleXPathUtil.firstMatch(xqyResult, ruleGroupXPath);
        if(ruleGroupNode == 0) {
            return null;
        }

        obRuleGroup = RuleGroupMarshaller.xqyToObject(ruleGroupNode);
        return obRuleGroup;
    }

    /**
     * Orders the tuples of the result according to the links between the rules
     *
     * @param xqyResult (Input)
     */
    private static void setLinks(int xqyResult)
    {
        // Walks the tuples under the root in document order; a tuple marked next="1" has already
        // been handled and is skipped when reached again.
        int tupleNode = RuleXPathUtil.firstMatch(xqyResult,
                                                 "/node()/tuple");
        String next = null, linkId = null;
        int bizRuleNode = 0, linkedNode = 0;
        while (tupleNode > 0) {
            next = Node.getAttribute(tupleNode, "next", null);
            if ("1".equals(next)) {
                tupleNode = Node.getNextElement(tupleNode);
                continue;
            }
            // LINK holds the RULEID of another rule in the same result; a link value that matches
            // no tuple is ignored.
            bizRuleNode = Find.firstMatch(tupleNode, "<><old><BIZRULE>");
            linkId = Node.getDataElementNS(bizRuleNode,
                                           "LINK", "*", null);
            if (null != linkId && !"".equals(linkId)) {
                linkedNode =
                        Find.firstMatch(Node.getParent(tupleNode), "<><tuple><old><BIZRULE><RULEID>\"" +
                                        linkId + "\".parent.parent.parent.parent");
                if (linkedNode > 0) {
                    // When the linked tuple is itself marked, the current tuple joins that chain:
                    // the loop walks back from the current tuple over consecutive marked tuples
                    // and then steps forward once, so fromNode is the first tuple of that marked
                    // run, or 0 if the walk ran off the start.
                    if("1".equals(Node.getAttribute(linkedNode, "next"))){
                        Node.setAttribute(tupleNode, "next", "1");
                        int toNode = tupleNode;
                        int fromNode = toNode;
                        while(fromNode > 0)
                            if(!"1".equals(Node.getAttribute(fromNode, "next"))) {
                                fromNode = Node.getNextElement(fromNode);
                                break;
                            }
                            else
                                fromNode = Node.getPreviousElement(fromNode);
                        if(fromNode != linkedNode){
                            // Unless the run already begins at the linked tuple, Node.insert
                            // repositions the run, or just the current tuple when fromNode is 0,
                            // relative to the linked tuple.
                            Node.insert((fromNode == 0)?toNode:fromNode, toNode, linkedNode);
                        }
                    }else{
                          // Unmarked linked tuple: the current one is marked, and Node.add
                          // repositions the linked tuple relative to it unless it is the current
                          // tuple or already directly after it.
                          Node.setAttribute(tupleNode, "next", "1");
                          if(linkedNode != tupleNode && linkedNode != Node.getNextElement(tupleNode)){
                              Node.add(linkedNode, linkedNode, tupleNode);
                          }
                     }
                }
                tupleNode = Node.getNextElement(tupleNode);
            } else {
                tupleNode = Node.getNextElement(tupleNode);
            }

        }

    }


    /**
     * Populates the rule with other objects
     *
     * @param rule
     * @param dbManager
     * @throws SOAPFault
     */
    private static void populateRule(Rule rule, WCPDBConnection dbManager) throws SOAPFault {
        // A null rule is a no-op; otherwise four lookups run per rule: mutex, overridden,
        // overriding and triggers.
        if (rule == null)
            return;
        RuleTriggerManager triggerManager = new RuleTriggerManager();
        MutexManager mutexManager = new MutexManager();
        OverrideManager overridesManager = new OverrideManager();
        String ruleId = rule.getRuleID();
        String version = rule.getVersion();
        if (logger.isEnabled(Severity.DEBUG))
			logger.log(Severity.DEBUG, "Setting mutex ...");
        Rule[] mutexRules = mutexManager.getMutexRules(rule, dbManager);
        // Setters are called only for non-empty results, so a rule keeps whatever value it already
        // had when a lookup returns nothing.
        if (mutexRules != null && mutexRules.length != 0)
            rule.setMutex(mutexRules);
        if (logger.isEnabled(Severity.DEBUG))
			logger.log(Severity.DEBUG, "Setting overrides ...");
        Rule[] overridesRules = overridesManager.getOverridenRules(rule, dbManager);
        if (overridesRules != null && overridesRules.length != 0)
            rule.setOverrides(overridesRules);
        if (logger.isEnabled(Severity.DEBUG))
			logger.log(Severity.DEBUG, "Setting overriddenBy ...");
        Rule[] overriddingRules = overridesManager.getOverridingRules(rule, dbManager);
        if (overriddingRules != null && overriddingRules.length != 0)
            rule.setOverriddenBy(overriddingRules);
        if (logger.isEnabled(Severity.DEBUG))
			logger.log(Severity.DEBUG, "Setting triggers ...");
        // Triggers are looked up by id and version, while the other three lookups take the whole
        // rule.
        RuleTrigger[] triggers = triggerManager.getRuleTriggers(ruleId, version, dbManager);
        if (triggers != null && triggers.length != 0)
            rule.setTriggers(triggers);
    }

    /**
     * @param arNodes (Input) array of XMLNodes (iXQYResult and iTuple)
     */
    private static void cleanup(int[] arNodes)
    {

        // Null or empty arrays are a no-op, and zero handles are skipped.
        if (null == arNodes || arNodes.length == 0) {
            return;
        }

        for (int i = 0; i < arNodes.length; i++) {
            if (arNodes[i] != 0) {
                Node.delete(arNodes[i]);
                // Entries are zeroed only in this array; callers pass a fresh array, so their own
                // variables still hold the deleted handles and must not be reused.
                arNodes[i] = 0;
            }
        }
    }

    /**
     * Empty body: every progress message passed here is discarded.
     */
    static void log2C(String msg)
    {
    }

     private void log2F(int node, String file)
     {
     }

     /**
      * This class provides methods for validating a rule
      *
      */
     private static class RuleValidator
     {
         String user = null;
         RuleValidator(String user){
             this.user = user;
         }

        /**
         * Validates the rule being inserted (others too)
         *
         * @param rule
         * @param dbManager
         * @throws SOAPFault
         */
        void validate(Rule rule, WCPDBConnection dbManager,
                      boolean bValidateMutexOverrides) throws SOAPFault {
            // Checks run in order: triggers present, link not held by another rule, template,
            // then, only when requested, that the mutex and override rules exist.
            validateTriggers(rule, dbManager);
            /** Validate the rule - linkfree */
            validateLink(rule.getRuleID(), rule.getLink(), dbManager);
            validateRuleTemplate(rule.getRuleTemplateID(), dbManager);
            if(bValidateMutexOverrides){
                /** Validate Mutex RuleSet */
                Rule[] mtxRules = rule.getMutex();
                if(mtxRules != null && mtxRules.length != 0)
                    validate(rule, mtxRules, dbManager);
                /** Validate Overrides RuleSet */
                Rule[] ovrRules = rule.getOverrides();
                // With no override rules the method returns here; a missing mutex set only skips
                // that one check.
                if(ovrRules == null || ovrRules.length == 0)
                    return;
                validate(rule, ovrRules, dbManager);
            }
        }

        /**
         * Determines whether the link is free
         *
         * @param ruleId
         * @param linkId
         * @param dbManager
         * @throws SOAPFault
         */
        void validateLink(String ruleId, String linkId,
                          WCPDBConnection dbManager) throws SOAPFault {
            // A null link means the rule links to nothing, so there is nothing to check.
            if (linkId == null)
                return;
            if (!isLinkFree(ruleId, linkId, dbManager)) {
                throw new SOAPFault("client.Error",
                                    "Link rule " + linkId + " is not free");
            }
        }

        /**
         * Validates a rule template for linking; no checks are performed
         *
         * @param ruleTemplateId
         * @param dbManager
         * @throws SOAPFault
         */
        void validateRuleTemplate(String ruleTemplateId,
                                  WCPDBConnection dbManager) throws
            SOAPFault {
        }

        /**
         * @param rule
         * @param dbManager
         * @throws SOAPFault
         */
        void validateTriggers(Rule rule, WCPDBConnection dbManager) throws
            SOAPFault {
            RuleTrigger[] triggers = rule.getTriggers();
            // At least one trigger is required, so insert and update both fail without one.
            if (triggers == null || triggers.length == 0) {
                throw new SOAPFault("Client.Error",
                                    "Trigger template(s) not specified");
            }
            for (int i = 0; i < triggers.length; i++) {
                RuleTrigger trigger = triggers[i];
            }
        }

        /**
         * Validates the Rules passed as valid rules
         * existing members of mutex/overrides sets
         *
         * @param rule
         * @param rules
         * @param dbManager
         * @throws SOAPFault
         */
        void validate(Rule rule, Rule[] rules,
                      WCPDBConnection dbManager) throws SOAPFault {
            if (rules == null || rules.length == 0) {
                return;
            }

            StringBuffer sbQuery = new StringBuffer();
            sbQuery.append("SELECT * FROM BIZRULE WHERE ");
            // Builds one OR term per rule with indexed parameters; for two rules the text is
            // (RULEID = :RULEID0 AND VERSION = :VERSION0) OR (RULEID = :RULEID1 AND VERSION =
            // :VERSION1).
            for (int i = 0; i < rules.length; i++) {
                if (i > 0) {
                    sbQuery.append(" OR ");
                }

                sbQuery.append(" (RULEID = :RULEID" + i + " AND VERSION = :VERSION" +
                               i + ")");
            }

            XQYSelect oXQYSelect = newXQYSelect(sbQuery);
            for (int i = 0; i < rules.length; i++) {
                Rule relRule = rules[i];
                String ruleId = relRule.getRuleID();
                String version = relRule.getVersion();
                oXQYSelect.setParam("RULEID" + i, "BIZRULE.RULEID", ruleId);
                oXQYSelect.setParam("VERSION" + i, "BIZRULE.VERSION", version);
            }

            // Goes through prepareArray, so the found rules are populated and parents of other
            // found rules are dropped.
            Rule[] relatedRules = RuleManager.get(oXQYSelect, dbManager);
            if (relatedRules == null || relatedRules.length == 0) {
                throw new SOAPFault("Client.Error",
                                    "mutex/overrides rules do not exist");
            } else if (relatedRules.length != rules.length) {
                throw new SOAPFault("Client.Error",
                                    "One or more mutex/overrides rules do not exist");
            }

            for (int i = 0; i < relatedRules.length; i++) {
                if ((relatedRules[i] != null) &&
                    !validate4Ruleset(rule, relatedRules[i])) {
                    throw new SOAPFault("Rule:"+rule.getRuleName(),
                                        " and Rule:"+relatedRules[i].getRuleName()+" does not belong to the same ruleset of execution");
                }
            }
        }

        /**
         * Determines if both the rules constitute into the same ruleset;
         * always true
         *
         * @param rule1
         * @param rule2
         * @return
         */
        boolean validate4Ruleset(Rule rule1, Rule rule2) {
            return true;
        }

    }
    
    /**
     * Returns null when the recorder lookup failed at class load.
     */
    public static AuditRecorder getRuleAuditRecorder() {
		return ruleAuditRecorder;
	}
    
    /**
     * Value getRulesetExpiryDate returns when no rule sets an earlier change time.
     */
    static final long MAX = 9999999999999999L;
    public static final boolean DEBUG = false;

}
