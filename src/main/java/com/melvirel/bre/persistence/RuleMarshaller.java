package com.melvirel.bre.persistence;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleTrigger;
import com.melvirel.bre.exceptions.ConstraintViolationException;
import com.melvirel.bre.exceptions.InvalidDateFormat;
import com.melvirel.bre.persistence.xqy.RuleManager;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Node;

import java.util.Date;

/**
 * 
 * This class is used to marshall rule data into the XML form and
 * vice-versa. It provides support for marshalling data representing a single
 * rule.
 * 
 *  
 */
public class RuleMarshaller
{
    /**
     * Operation codes for xmlToObject's iOperationType. The code here only compares them for
     * equality, never as combined bit flags.
     */
    public static final int READ = 0;

    public static final int INSERT = 1;

    public static final int UPDATE = 2;

    public static final int DELETE = 4;

    /**
     * The logger for this class.
     */
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleMarshaller.class);

    /**
     * This method is used to extract the rule id and version from the XML
     * object passed in the argument. It loads the matching rule and sets the
     * modifiedon and ruletype values from the XML on it.
     * 
     * @param iXmlObject
     *            The XML object representing the rule
     * @param sUserName
     *            unused argument
     * @param connection
     *            The database connection used to load the rule
     * @return The rule loaded for the id and version, or null if none is found
     * @exception IllegalArgumentException
     *                If the rule id or version is missing
     * @exception InvalidDateFormat
     *                If there is a format error in the XML object during parsing
     *                of date tags
     * @throws SOAPFault
     */
    public static synchronized Rule oldXmlToObject(
        int iXmlObject,
        String sUserName,
        WCPDBConnection connection)
        throws IllegalArgumentException, InvalidDateFormat, SOAPFault
    {

        String lRuleId = Node.getDataElementNS(iXmlObject, "ruleid", "*", null);
        if ((lRuleId == null) || (lRuleId.equals("")))
        {
            throw new IllegalArgumentException("Missing rule id");
        }

        // When the version element is absent the default "1.0" applies, so only an explicitly
        // empty version is rejected.
        String version = Node.getDataElementNS(iXmlObject, "version", "*", "1.0");
        if ((version == null) || (version.equals("")))
        {
            throw new IllegalArgumentException("Missing rule version");
        }

        // Float.parseFloat throws an unchecked NumberFormatException for a non-numeric version
        // such as "1.x".
        Rule[] rules = RuleManager.getRuleByIdAndVersion(
            lRuleId,
            Float.parseFloat(version),
            connection);
        // No match yields null. Otherwise the first returned rule is used, and only its modifiedon
        // and, when given, ruletype are overwritten from the XML.
        if (rules == null)
        {
            return null;
        }

        Rule oRule = rules[0];

        String sModifiedOn = Node.getDataElementNS(iXmlObject, "modifiedon", "*", "");
        oRule.setModifiedOn(sModifiedOn);

        String sRuleType = Node.getDataElementNS(iXmlObject, "ruletype", "*", oRule.getRuleType());
        oRule.setRuleType(sRuleType);

        return oRule;
    }

    /**
     * This method is used to extract information from the XML object passed in
     * the argument. It creates a rule object from the extracted information and
     * returns the same. This method parses the <rule> tag in the XML passed in
     * the argument "iXmlObject"
     * 
     * @param iXmlObject
     *            The XML object representing the rule
     * @param iOperationType
     *            The type of operation. Possible values are READ, INSERT,
     *            UPDATE and DELETE
     * @param sUserName
     *            The rule owner used on insert when no owner is given
     * @return The rule object created from the information embedded within the
     *         XML object
     * @exception IllegalArgumentException
     *                If the XML object is malformed
     * @exception InvalidDateFormat
     *                If there is a format error in the XML object during parsing
     *                of date tags
     * @exception ConstraintViolationException
     *                If predetermined parsing/format constraints appear to be
     *                violated by the XML message
     */
    public static synchronized Rule xmlToObject(
        int iXmlObject,
        int iOperationType,
        String sUserName)
        throws IllegalArgumentException, ConstraintViolationException, InvalidDateFormat
    {

        Rule oRule = null;
        String lRuleId = "0l";
        String lRuleGroupID = "0l";
        String sRuleName = null;
        String sRuleOwner = null;
        String sOrgContext = null;
        String sRuleDescription = null;
        int iRulePriority = 0;
        Date effectiveDate = null;
        Date expiryDate = null;
        Date modifiedDate = null;
        String sModifiedBy = null;
        boolean bEnabled = false;
        boolean bDebug = false;
        boolean bToggleType = false;
        boolean validateEffDate = true;

        String sRuleType = null;
        String lLink = null;
        String lRuleTemplateID = null;
        String sRuleDefinition = null;
        Rule[] mutex = null;
        Rule[] overrides = null;
        RuleTrigger[] triggers = null;

        // Extract the rule id and check whether Insert or not
        String stRuleId = Node.getDataElementNS(iXmlObject, "ruleid", "*", null);

        // For INSERT, a missing or empty ruleid is replaced by a new GUID. UPDATE, READ and DELETE
        // must supply one.
        if (iOperationType == INSERT)
        {
            // For Insert Operation, check whether supplied id or not
            // If not generate xml guid
            if ((stRuleId == null) || (stRuleId.equals("")))
            {
                lRuleId = Native.createGuid().toString();
            }
            else
            {
                // An INSERT that brings its own rule id skips the effective-date handling below.
                // Its date is stored as given, even if empty or in the past, with no defaulting.
                validateEffDate = false;
                lRuleId = stRuleId;
            }

            if ((lRuleId == null) || (lRuleId.equals("")))
            {
                throw new IllegalArgumentException("Missing RuleId");
            }

        }
        else
        { // Modify, Delete Operation
            lRuleId = stRuleId;
        }

        if ((lRuleId == null) || (lRuleId.equals("")))
        {
            throw new IllegalArgumentException("Missing RuleId");
        }

        // Extract version
        String version = Node.getDataElementNS(iXmlObject, "version", "*", "1.0");

        // extract other details
        lRuleGroupID = Node.getDataElementNS(iXmlObject, "rulegroupid", "*", null);
        if ((lRuleGroupID == null) || (lRuleGroupID.equals("")))
        {
            throw new IllegalArgumentException("Missing RuleGroupId");
        }

        sRuleName = Node.getDataElementNS(iXmlObject, "rulename", "*", null);

        if (sRuleName == null)
        {
            throw new IllegalArgumentException("Missing RuleName");
        }
        else if (sRuleName.equals(""))
        {
            throw new IllegalArgumentException("Invalid RuleName");
        }

        sRuleOwner = Node.getDataElementNS(iXmlObject, "ruleowner", "*", null);
        // The caller's user name stands in for a missing or empty owner only on INSERT. Other
        // operations reject both cases with different messages.
        if (sRuleOwner == null)
        {
            if (iOperationType != INSERT)
            {
                throw new IllegalArgumentException("Missing RuleOwner");
            }
            sRuleOwner = sUserName;
        }
        else if (sRuleOwner.equals(""))
        {
            if (iOperationType != INSERT)
            {
                throw new IllegalArgumentException("Invalid RuleOwner");
            }
            else
            {
                sRuleOwner = sUserName;
            }
        }

        sOrgContext = Node.getDataElementNS(iXmlObject, "orgcontext", "*", null);

        sRuleDescription = Node.getDataElementNS(iXmlObject, "ruledescription", "*", null);
        // A missing description element is an error, but an empty one is stored as null.
        if (sRuleDescription == null)
        {
            throw new IllegalArgumentException("Missing RuleDiscription");
        }
        else if (sRuleDescription.equals(""))
        {
            sRuleDescription = null;
        }

        String sRulePriority = Node.getDataElementNS(iXmlObject, "rulepriority", "*", null);

        try
        {
            // A missing rulepriority gives a null string, and Integer.parseInt(null) raises
            // NumberFormatException, so absence is handled like a malformed value: INSERT falls
            // back to priority 5 and every other operation is rejected. For example, "abc" on
            // UPDATE throws "Invalid RulePriority".
            iRulePriority = Integer.parseInt(sRulePriority);
        }
        catch (NumberFormatException oNumForEx)
        {
            if (iOperationType != INSERT)
            {
                throw new IllegalArgumentException("Invalid RulePriority");
            }
            else
            {
                iRulePriority = 5;
            }
        }
        catch (NullPointerException oNullPtEx)
        {
            /*
             * Don't throw exception, the priority keeps its default value
             */
        }

        String sEffectiveDate = Node.getDataElementNS(iXmlObject, "effectivedate", "*", "");
        // READ and DELETE require an effective date. INSERT and UPDATE may omit it and are handled
        // after the Rule is built.
        if (sEffectiveDate.equals(""))
        {
            if ((iOperationType != INSERT) && (iOperationType != UPDATE))
            {
                throw new IllegalArgumentException("Invalid EffectiveDate");
            }
        }

        String sExpiryDate = Node.getDataElementNS(iXmlObject, "expirydate", "*", null);

        String sEnabled = Node.getDataElementNS(iXmlObject, "enabled", "*", null);
        // A missing enabled element is always an error. An empty one is allowed only for INSERT
        // and UPDATE, where it means enabled.
        if (sEnabled == null)
        {
            throw new IllegalArgumentException("Missing Enabled");
        }
        else if (sEnabled.equals(""))
        {
            if ((iOperationType != INSERT) && (iOperationType != UPDATE))
            {
                throw new IllegalArgumentException("Invalid Enabled");
            }
            else
            {
                sEnabled = "true";
            }
        }
        // Anything other than "true", trimmed and ignoring case, becomes false. For example, "
        // TRUE " is true and "yes" is false.
        bEnabled = sEnabled.trim().equalsIgnoreCase("true");

        String sDebug = Node.getDataElementNS(iXmlObject, "debug", "*", null);
        // Same rule as enabled, but an empty debug element means false on INSERT and UPDATE.
        if (sDebug == null)
        {
            throw new IllegalArgumentException("Missing Debug");
        }
        else if (sDebug.equals(""))
        {
            if ((iOperationType != INSERT) && (iOperationType != UPDATE))
            {
                throw new IllegalArgumentException("Invalid Debug");
            }
            else
            {
                sDebug = "false";
            }
        }
        bDebug = sDebug.trim().equalsIgnoreCase("true");

        String sToggleType = Node.getDataElementNS(iXmlObject, "toggletype", "*", null);
        // Same rule again, and an empty toggletype means false on INSERT and UPDATE.
        if (sToggleType == null)
        {
            throw new IllegalArgumentException("Missing ToggleType");
        }
        else if (sToggleType.equals(""))
        {
            if ((iOperationType != INSERT) && (iOperationType != UPDATE))
            {
                throw new IllegalArgumentException("Invalid ToggleType");
            }
            else
            {
                sToggleType = "false";
            }
        }
        bToggleType = sToggleType.trim().equalsIgnoreCase("true");

        sRuleType = Node.getDataElementNS(iXmlObject, "ruletype", "*", null);
        // An empty ruletype becomes "business" on INSERT and UPDATE. A missing element is always
        // rejected.
        if (sRuleType == null)
        {
            throw new IllegalArgumentException("Missing RuleType");
        }
        else if (sRuleType.equals(""))
        {
            if ((iOperationType != INSERT) && (iOperationType != UPDATE))
            {
                throw new IllegalArgumentException("Invalid RuleType");
            }
            else
            {
                sRuleType = "business";
            }
        }

        String sLink = Node.getDataElementNS(iXmlObject, "link", "*", null);
        // A blank or whitespace-only link leaves the link null, while a non-blank one is stored
        // untrimmed.
        if (sLink != null && !sLink.trim().equals(""))
        {
            lLink = sLink;
        }

        // Get the rule
        int iRule = RuleXPathUtil.firstMatch(iXmlObject, "self::rule/ruledefinition/rule");
        // The definition must wrap a <rule> element. firstMatch returns 0 when nothing matches.
        if (iRule == 0)
        {
            throw new IllegalArgumentException("Missing RuleDefinition");
        }

        // The stored definition string is the serialized parent ruledefinition element, not the
        // inner rule. The inner <rule> node itself is passed to setRule below.
        sRuleDefinition = Node.writeToString(Node.getParent(iRule), false);
        if ((sRuleDefinition == null) || (sRuleDefinition.equals("")))
        {
            throw new IllegalArgumentException("Invalid RuleDefinition");
        }

        String sRuletemplateid = Node.getDataElementNS(iXmlObject, "ruletemplateid", "*", "");
        if (sRuletemplateid == null)
        {
            throw new IllegalArgumentException("Missing Ruletemplateid");
        }

        // The template id is trimmed, and a blank one leaves the template id null.
        sRuletemplateid = sRuletemplateid.trim();
        if (!sRuletemplateid.equals(""))
        {
            lRuleTemplateID = sRuletemplateid;
        }

        // Extract the Space
        String space = Node.getDataElementNS(iXmlObject, "space", "*", "");

        // Extract the parent rule (rule folder)
        String parentRuleId = Node.getDataElementNS(iXmlObject, "parentid", "*", "");
        String parentRuleVersion = Node.getDataElementNS(iXmlObject, "parentversion", "*", "");

        // Set the data and return
        oRule = new Rule(lRuleId, lRuleGroupID, version, sRuleName, sRuleOwner, sRuleDefinition);

        // optional parameters
        oRule.setRuleID(lRuleId);
        oRule.setRuleGroupID(lRuleGroupID);
        oRule.setVersion(version);
        oRule.setRuleName(sRuleName);
        oRule.setRuleOwner(sRuleOwner);
        oRule.setRuleDescription(sRuleDescription);
        oRule.setRulePriority(iRulePriority);

        // An empty space leaves the Rule's own value untouched.
        if (space.length() > 0)
        {
            oRule.setSpace(space);
        }

        // The parent folder is set only when both id and version are present. A lone parentid is
        // ignored.
        if ((parentRuleId.length() > 0) && (parentRuleVersion.length() > 0))
        {
            oRule.setParentRuleId(parentRuleId);
            oRule.setParentRuleVersion(parentRuleVersion);
        }

        // Case when Operation is of Insert and Modify
        if (validateEffDate && ((iOperationType == INSERT) || (iOperationType == UPDATE)))
        {
            if (sEffectiveDate.equals(""))
            {
                // An empty effective date on INSERT or UPDATE is left to the Rule's no-argument
                // setter rather than parsed.
                oRule.setEffectiveDate();
            }
            else
            {
                oRule.setEffectiveDate(sEffectiveDate);
                if (iOperationType == INSERT)
                {
                    // Only INSERT with a generated id rejects a past effective date. The check
                    // compares milliseconds against the moment of the call, so a date equal to
                    // "now" at parse time can already fail.
                    if (oRule.getEffectiveDate().getTime() < new Date().getTime())
                    {
                        throw new IllegalArgumentException(
                            "Effective date should be greater than current date");
                    }
                }
            }
        }
        else
        {
            oRule.setEffectiveDate(sEffectiveDate);
        }

        oRule.setOrgContext(sOrgContext);

        oRule.setExpiryDate(sExpiryDate);
        oRule.setEnabled(bEnabled);
        oRule.setDebug(bDebug);
        oRule.setToggleType(bToggleType);

        oRule.setRuleType(sRuleType);

        oRule.setLink(lLink);

        oRule.setRuleDefinition(sRuleDefinition);
        oRule.setRuleTemplateID(lRuleTemplateID);

        // setRule receives the matched inner <rule> element, while setRuleDefinition above holds
        // the serialized wrapper.
        oRule.setRule(Node.duplicate(iRule));

        String sModifiedOn = Node.getDataElementNS(iXmlObject, "modifiedon", "*", "");

        // The modified date is only required and set for a delete operation
        if (iOperationType == DELETE)
        {
            if (sModifiedOn == null)
            {
                throw new IllegalArgumentException("Missing modifiedon");
            }
            else if (sModifiedOn.equals(""))
            {
                throw new IllegalArgumentException("Invalid modifiedon");
            }
            oRule.setModifiedOn(sModifiedOn);
        }

        // Prepare the Mutex Rules.
        mutex = getMutexRules(RuleXPathUtil.firstMatch(iXmlObject, "self::rd:rule/mutex_rules"));

        // Prepare the Overrides rules.
        overrides =
            getOverridesRules(RuleXPathUtil.firstMatch(
                iXmlObject,
                "self::rd:rule/overrides_rules"));

        // Prepare the triggers
        triggers = getTriggers(oRule, RuleXPathUtil.firstMatch(iXmlObject, "self::rd:rule/br_triggers"));

        // Set the Mutex rules.
        oRule.setMutex(mutex);

        // Now set the overrides rules.
        oRule.setOverrides(overrides);

        // getTriggers throws when br_triggers is absent or has no trigger children, so every rule
        // parsed here must carry at least one trigger. It reads the id and version from oRule, so
        // it must run after those are set.
        oRule.setTriggers(triggers);

        setDecisionCaseExtendedAttributes(oRule, iXmlObject);

        return oRule;
    }

    /**
     * Reads the decision-case attributes. ismultiple is true only for "true", model data is set
     * only when present, and openswith defaults to "ruleeditor".
     */
    static void setDecisionCaseExtendedAttributes(Rule oRule, int iXmlObject)
    {
        // To set Rule Multiple Attribute
        String sIsMultiple = Node.getDataElementNS(iXmlObject, "ismultiple", "*", "false");
        boolean isMultiple = sIsMultiple.trim().equalsIgnoreCase("true");
        
        oRule.setMultiple(isMultiple);

        // To set the Model Data
        int iModelData =
            RuleXPathUtil.firstMatch(iXmlObject, "self::rd:rule/rd:modeldata/model");
        if (iModelData != 0)
        {
            oRule.setRuleModelData(Node.writeToString(iModelData, false));
        }

        // set Rule Open With 
        String openswith = Node.getDataElementNS(iXmlObject, "openswith", "*", "ruleeditor");
        oRule.setOpenswith(openswith);
    }

    /**
     * This method parses the mutex elements and returns an array of mutex
     * rules.
     * 
     * @param mutexRules
     *            the xml node reference where mutex rules are found.
     * @return the mutex rules, or null if mutexRules is 0 or has no mutex
     *         elements
     */
    static Rule[] getMutexRules(int mutexRules)
    {
        // Returns null rather than an empty array both when the node is 0 and when it has no mutex
        // children.
        if (mutexRules == 0)
        {
            return null;
        }

        Rule[] mutex = null;
        String mutexPattern = new String("self::mutex_rules/mutex");
        int[] mutexNodes = RuleXPathUtil.match(mutexRules, mutexPattern);
        if (mutexNodes == null)
        {
            return null;
        }

        int noOfMutexRules = mutexNodes.length;
        mutex = new Rule[noOfMutexRules];

        int i = 0;
        try
        {
            for (i = 0; i < noOfMutexRules; i++)
            {
                // A mutex entry without a ruleid gets an empty id. Its version defaults to "1.0".
                String ruleId = Node.getAttribute(mutexNodes[i], "ruleid", "");
                String version = Node.getAttribute(mutexNodes[i], "version", "1.0");
                // TODO:Need to validate the each rule id. Not sure what would
                // be the best way to do this.
                Rule mutexRule = new Rule();
                mutexRule.setRuleID(ruleId);
                mutexRule.setVersion(version);
                mutex[i] = mutexRule;
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid values for mutex rule");
        }
        return mutex;
    }

    /**
     * This method parses the overrides elements and returns an array of
     * overridden rules.
     * 
     * @param overridesRules
     *            the xml node reference where overrides rules are found.
     * @return the overridden rules, or null if overridesRules is 0 or has no
     *         overrides elements
     */
    static Rule[] getOverridesRules(int overridesRules)
    {
        // Same contract as getMutexRules: null when absent or empty. The version defaults to
        // "1.0".
        if (overridesRules == 0)
        {
            return null;
        }

        Rule[] overrides = null;
        String overridesPattern = new String("self::overrides_rules/overrides");
        int[] overridesNodes = RuleXPathUtil.match(overridesRules, overridesPattern);
        if (overridesNodes == null)
        {
            return null;
        }

        int noOfOverridesRules = overridesNodes.length;
        overrides = new Rule[noOfOverridesRules];

        int i = 0;
        try
        {
            for (i = 0; i < noOfOverridesRules; i++)
            {
                String ruleId = Node.getAttribute(overridesNodes[i], "ruleid", "");
                String version = Node.getAttribute(overridesNodes[i], "version", "1.0");

                // TODO:Need to validate the each rule id. Not sure what would
                // be the best way to do this.
                Rule overridesRule = new Rule();
                overridesRule.setRuleID(ruleId);
                overridesRule.setVersion(version);
                overrides[i] = overridesRule;
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid values for overrides");
        }
        return overrides;
    }

    /**
     * This method parses the trigger elements and returns an array of
     * RuleTrigger object.
     * 
     * @param rule
     * @param brTriggerNode
     * @return
     * @throws IllegalArgumentException
     *             if brTriggerNode is 0 or has no trigger elements, or a
     *             trigger has no template_name.
     */
    public static RuleTrigger[] getTriggers(Rule rule, int brTriggerNode)
        throws IllegalArgumentException
    {
        // Unlike mutex and overrides, missing triggers are an error rather than null.
        if (brTriggerNode == 0)
        {
            throw new IllegalArgumentException("Triggers not specified");
        }

        RuleTrigger[] triggers = null;

        String triggerPattern = new String("self::br_triggers/trigger");
        int[] triggerNodes = RuleXPathUtil.match(brTriggerNode, triggerPattern);
        if (triggerNodes == null)
        {
            throw new IllegalArgumentException("Triggers not specified");
        }

        int noOfTriggers = triggerNodes.length;
        triggers = new RuleTrigger[noOfTriggers];
        // All triggers share the owning rule's id and version, read once before the loop.
        String ruleId = rule.getRuleID();
        String version = rule.getVersion();

        int i = 0;
        int triggerNode;
        RuleTrigger trigger = null;
        try
        {
            for (i = 0; i < noOfTriggers; i++)
            {
                trigger = null;
                triggerNode = triggerNodes[i];

                String templateId = Node.getDataElementNS(triggerNode, "template_id", "*", "");

                String templateName = "";
                templateName = Node.getDataElementNS(triggerNode, "template_name", "*", "");

                // template_name is mandatory for each trigger, while template_id may be empty.
                if ((null == templateName) || ("".equals(templateName)))
                {
                    throw new IllegalArgumentException("Invalid template_name");
                }

                // new Boolean(String) is true only for "true", ignoring case, so "yes" or "1"
                // disable the event. A missing tag defaults to "true", so a trigger fires on
                // insert, update and delete unless told otherwise.
                boolean onInsert =
                    new Boolean(Node.getDataElementNS(triggerNode, "on_insert", "*", "true"));
                boolean onUpdate =
                    new Boolean(Node.getDataElementNS(triggerNode, "on_update", "*", "true"));
                boolean onDelete =
                    new Boolean(Node.getDataElementNS(triggerNode, "on_delete", "*", "true"));
                String triggerId = null;
                String triggerIdData = Node.getDataElementNS(triggerNode, "trigger_id", "*", "");

                // Generate the _PK
                if ((null != triggerIdData) && (!"".equals(triggerIdData)))
                {
                    triggerId = triggerIdData;
                }
                else
                {
                    triggerId = Native.createGuid().toString();
                }

                trigger = new RuleTrigger(triggerId, ruleId, version, templateId);
                trigger.templateName = templateName;
                trigger.onInsert = onInsert;
                trigger.onUpdate = onUpdate;
                trigger.onDelete = onDelete;

                triggers[i] = trigger;
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid value for template_id");
        }
        return triggers;
    }

    /**
     * This method is used to extract information from the XQY object passed in
     * the argument. It creates a rule object from the extracted information and
     * returns the same.
     * 
     * @param iNode
     *            The XQY object representing the rule
     * @return The rule object created from the information embedded within the
     *         XQY object
     */
    public static Rule xqyToObject(int iNode)
    {

        // Similar to xmlToObject, but reads the upper case BIZRULE columns
        int iRule = RuleXPathUtil.firstMatch(iNode, "self::BIZRULE");

        Rule oRule = null;
        String lRuleId = null;
        String version = null;
        String lRuleGroupID = null;
        String sRuleName = null;
        String sRuleOwner = null;
        String sOrgContext = null;
        String sRuleDescription = null;
        int iRulePriority = 0;
        String sEffectiveDate = "";
        String sExpiryDate = "";
        String sModifiedOn = "";
        String sModifiedBy = null;
        boolean bEnabled = false;
        boolean bDebug = false;
        boolean bToggleType = false;

        String sRuleType = null;
        String lLink = null;
        String lRuleTemplateID = null;
        String sRuleDefinition = null;
        String revision = null;
        try
        {
            lRuleId = Node.getDataElementNS(iRule, "ruleid".toUpperCase(), "*", "");
            version = Node.getDataElementNS(iRule, "version".toUpperCase(), "*", "1.0");
            lRuleGroupID = Node.getDataElementNS(iRule, "rulegroupid".toUpperCase(), "*", "");
            sRuleName = Node.getDataElementNS(iRule, "rulename".toUpperCase(), "*", "");
            sRuleOwner = Node.getDataElementNS(iRule, "ruleowner".toUpperCase(), "*", "");

            sOrgContext = Node.getDataElementNS(iRule, "orgcontext".toUpperCase(), "*", "");

            sRuleDescription =
                Node.getDataElementNS(iRule, "ruledescription".toUpperCase(), "*", "");
            // An empty or absent RULEPRIORITY makes parseInt throw here, before the Rule is built
            // at the constructor below. The catch then logs the error and the method returns null,
            // not a partial rule.
            iRulePriority =
                Integer.parseInt(Node.getDataElementNS(
                    iRule,
                    "rulepriority".toUpperCase(),
                    "*",
                    ""));
            sEffectiveDate =
                Node.getDataElementNS(iRule, "effectivedate".toUpperCase(), "*", "");
            sExpiryDate = Node.getDataElementNS(iRule, "expirydate".toUpperCase(), "*", "");
            sModifiedOn = Node.getDataElementNS(iRule, "modifiedon".toUpperCase(), "*", "");
            sModifiedBy = Node.getDataElementNS(iRule, "modifiedby".toUpperCase(), "*", "");
            // Stored flags are "1" or "0". Enabled defaults to "1", debug and toggle type to "0".
            bEnabled =
                "1".equals(Node.getDataElementNS(iRule, "enabled".toUpperCase(), "*", "1"));
            bDebug = "1".equals(Node.getDataElementNS(iRule, "debug".toUpperCase(), "*", "0"));
            bToggleType =
                "1".equals(Node.getDataElementNS(iRule, "toggletype".toUpperCase(), "*", "0"));
            sRuleType = Node.getDataElementNS(iRule, "ruletype".toUpperCase(), "*", "");
            // The default "-1" applies when the element is absent. The empty check below covers an
            // element present with no text.
            String sLink = Node.getDataElementNS(iRule, "link".toUpperCase(), "*", "-1");
            if (sLink != null && !"".equals(sLink))
            {
                lLink = sLink.trim();
            }
            else
            {
                lLink = "-1";
            }

            String sRuleTemplateId =
                Node.getDataElementNS(iRule, "ruletemplateid".toUpperCase(), "*", "-1");
            // An absent RULETEMPLATEID gives "-1", which is stored. Only an empty element leaves
            // the template id unset.
            if (sRuleTemplateId == null || "".equals(sRuleTemplateId))
            {
                lRuleTemplateID = null;
            }
            else
            {
                lRuleTemplateID = sRuleTemplateId;
            }
            sRuleDefinition =
                Node.getDataElementNS(iRule, "ruledefinition".toUpperCase(), "*", "");
            revision = Node.getDataElementNS(iRule, "revision".toUpperCase(), "*", null);

            String space = Node.getDataElementNS(iRule, "space".toUpperCase(), "*", "");
            String parentRuleId =
                Node.getDataElementNS(iRule, "parentid".toUpperCase(), "*", "");
            String parentRuleVersion =
                Node.getDataElementNS(iRule, "parentversion".toUpperCase(), "*", "");

            oRule =
                new Rule(lRuleId, lRuleGroupID, version, sRuleName, sRuleOwner, sRuleDefinition);

            // optional parameters
            oRule.setRuleID(lRuleId);
            oRule.setRuleGroupID(lRuleGroupID);
            oRule.setVersion(version);
            oRule.setRuleName(sRuleName);
            oRule.setRuleOwner(sRuleOwner);
            oRule.setRuleDescription(sRuleDescription);
            oRule.setRulePriority(iRulePriority);

            oRule.setModifiedOn(sModifiedOn);
            oRule.setModifiedBy(sModifiedBy);

            // Prepare the Effective date
            oRule.setEffectiveDate(sEffectiveDate);
            oRule.setOrgContext(sOrgContext);

            oRule.setExpiryDate(sExpiryDate);
            oRule.setEnabled(bEnabled);
            oRule.setDebug(bDebug);
            oRule.setToggleType(bToggleType);
            oRule.setRuleType(sRuleType);

            // Space support
            oRule.setSpace(space);

            // Rule folder support
            oRule.setParentRuleId(parentRuleId);
            oRule.setParentRuleVersion(parentRuleVersion);

            // A LINK of "0" is not set on the rule, nor "-1", which stands for a missing or empty
            // link: a set link must be free, so a copied rule would claim "-1" for itself.
            if (!lLink.equals("0") && !lLink.equals("-1"))
            {
                oRule.setLink(lLink);
            }
            if (lRuleTemplateID != null)
            {
                oRule.setRuleTemplateID(lRuleTemplateID);
            }
            oRule.setRuleDefinition(sRuleDefinition);

            // Decision case
            oRule.setMultiple("1".equals(Node.getDataElement(iRule,
                                                             "ismultiple".toUpperCase(),
                                                             "0")));
            oRule.setRuleModelData(Node.getDataElement(iRule, "modeldata".toUpperCase(), ""));
            oRule.setOpenswith(Node.getDataElement(iRule, "openswith".toUpperCase(), "ruleeditor"));
            
            oRule.setRevision(revision);

        }
        catch (Exception e)
        {
            if (logger.isEnabled(Severity.ERROR))
            {
                logger.log(Severity.ERROR, e.getLocalizedMessage());
            }
        }

        return oRule;
    }

    /**
     * This method is used to create an XML object from the Rule object passed in
     * the argument.
     * 
     * @param object
     *            The Rule object
     * @return A DOM representation of the rule, or 0 if it could not be created
     */
    public static int objectToXml(Object object)
    {
        try
        {
            // Any failure, including an argument that is not a Rule, yields 0, so callers must
            // check for 0 before using the node.
            return RuleRepositoryManager.getDocument().load(((Rule) object).toXMLString());
        }
        catch (Exception oEx)
        {
            return 0;
        }
    }

    /**
     * Does nothing.
     * 
     * @param e
     * @param message
     */
    static void log(Exception e, String message)
    {
    }

    /**
     * Builds the message with the node's XML but does not output it.
     * 
     * @param message
     * @param node
     */
    static void log(String message, int node)
    {
        String s = message + "\n" + Node.writeToString(node, false);
    }
}
