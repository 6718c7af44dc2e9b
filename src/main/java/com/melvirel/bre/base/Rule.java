package com.melvirel.bre.base;

import com.melvirel.bre.exceptions.ConstraintViolationException;
import com.melvirel.bre.exceptions.InvalidDateFormat;
import com.melvirel.bre.persistence.xqy.XQYTable;
import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.repository.IRule;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Rule implements IRule {

	/**
	 * Space categories
	 */
	public static final String SPACE_ISV = "isv";
	public static final String SPACE_ORGANIZATION = "organization";
	/**
	 * The unique identifier of the <code>Rule</code> <code>lRuleID</code> and
	 * the version of the Rule <code>version</code>.
	 */
	String lRuleID, version = "1.0"; // Initial default version will be 1.0

	/**
	 * The identifier of the rule group <code>lRuleGroupID</code>.
	 */
	String lRuleGroupID;

	/**
	 * Name of the Rule <code>sRuleName</code>.
	 */
	String sRuleName;

	/**
	 * Owner of the Rule i.e. Rule Owner <code>sRuleOwner</code>.
	 */
	String sRuleOwner, sOrgContext, sRuleDescription = ""; // Description defaults
															// to an empty string

	/**
	 * The priority of the Rule i.e. <code>iRulePriority</code> which
	 * determines the order of execution relative to other rules.
	 */
	int iRulePriority = 5;

	/**
	 * The effective date and time of the Rule <code>effectiveDate</code>.
	 */
	Date effectiveDate, expiryDate, modifiedOn;

	/**
	 * modified on date and time as text
	 */
	String formattedModifiedOn;

	/**
	 * String <code>sModifiedBy</code> contains info of the user who modified
	 * the rule for the last time.
	 */
	String sModifiedBy;

	/**
	 * Flag indicates whether a Rule is enabled or not <code>bEnabled</code>.
	 */
	boolean bEnabled = true;

	/**
	 * Flag indicates whether the debug model is enabled for the Rule execution
	 * or silent model is enabled <code>bDebug</code>
	 */
	boolean bDebug = false;
	
	/**
	 * Specifies the rule toggle type <code>bToggleType</code>.
	 */
	boolean bToggleType = false;

	/**
	 * Specifies the type of the Rule <code>sRuleType</code>.
	 */
	String sRuleType = "business";

	/**
	 * Contains a link to another Rule.
	 */
	String lLink, lRuleTemplateID;

	/**
	 * Rule definition in a format corresponding to the Rule type
	 * <code>sRuleDefinition</code>.
	 */
	String sRuleDefinition;

	/**
	 * Lists of rules that this rule overrides, that override this rule and
	 * that are mutually exclusive with this rule
	 */
	Rule overrides[], overriddenBy[], mutex[];

	/**
	 * List of rule triggers
	 */
	RuleTrigger triggers[];

	/**
	 * The XML node that contains the Rule definition.
	 */
	int iRule = 0;

	/**
	 * When true, toCRML treats each child element of the definition as a separate rule with a
	 * numbered id.
	 */
	boolean ismultiple = false;
	
	/**
	 * The model data
	 */
	String sRuleModelData;
	/*
	 * The openswith column
	 */
	String openswith;

	/*
	 * The project/revision in which this ruleset is to be used.
	 */
	private String revision;

	/**
	 * Written to XML only when parentRuleVersion is also set.
	 */
	String parentRuleId;
	String parentRuleVersion;

	/*
	 * space to which this rule set belongs
	 */
	String space = SPACE_ORGANIZATION;

	/**
	 * Cached XQY table of this rule.
	 */
	XQYTable _oXQYTable = null;

	/**
	 * Status flag set by validation.
	 */
	boolean status = false;

	// ////////////////////
	// The rule constants
	public static final String TABLENAME = "BIZRULE";

	public static final String RULE = "rule";

	public static final String RULEID = "ruleid";

	public static final String VERSION = "version";

	public static final String RULEGROUPID = "rulegroupid";

	public static final String RULENAME = "rulename";

	public static final String RULEOWNER = "ruleowner";

	public static final String ORGCONTEXT = "orgcontext";

	public static final String RULEDESCRIPTION = "ruledescription";

	public static final String RULEPRIORITY = "rulepriority";

	public static final String EFFECTIVEDATE = "effectivedate";

	public static final String EXPIRYDATE = "expirydate";

	public static final String ENABLED = "enabled";

	public static final String DEBUG = "debug";

	public static final String TOGGLETYPE = "toggletype";

	public static final String RULETYPE = "ruletype";

	public static final String MODIFIEDON = "modifiedon";

	public static final String MODIFIEDBY = "modifiedby";

	public static final String LINK = "link";

	public static final String RULETEMPLATEID = "ruletemplateid";

	public static final String RULEDEFINITION = "ruledefinition";

	public static final String ISMULTIPLE = "ismultiple";

	public static final String MODELDATA = "modeldata";

	public static final String OPENSWITH = "openswith";

	public static final String REVISION = "revision";

	public static final String SPACE = "space";

	public static final String PARENTID = "parentid";

	public static final String PARENTVERSION = "parentversion";

	public static final String RULEEDITOR = "ruleeditor";

	public static final String[] XML_COLUMNS = { RULEDEFINITION };

	public static final String[] DATE_COLUMNS = { "EFFECTIVEDATE", "EXPIRYDATE", "MODIFIEDON" };

	public static final String[] OLC_COLUMNS = { "RULEDEFINITION", "RULEOWNER", "ORGCONTEXT", "MODIFIEDBY",
			"EFFECTIVEDATE", "EXPIRYDATE", "MODIFIEDON" };

	public static final String[] RESTRICTED_COLUMNS = { "RULEID", "VERSION", "RULEOWNER", "ORGCONTEXT" };

	public static final String EFFECTIVE = "Effective date";

	public static final String EXPIRY = "Expiry date";

	public Rule(Rule oRule) {
		if (null != oRule) {
			lRuleID = oRule.lRuleID;
			this.version = oRule.version;
			lRuleGroupID = oRule.getRuleGroupID();
			sRuleName = oRule.sRuleName;
			sRuleOwner = oRule.sRuleOwner;
			sOrgContext = oRule.sOrgContext;
			sRuleDescription = oRule.sRuleDescription;
			iRulePriority = oRule.iRulePriority;
			effectiveDate = oRule.effectiveDate;
			expiryDate = oRule.expiryDate;
			modifiedOn = oRule.modifiedOn;
			formattedModifiedOn = oRule.formattedModifiedOn;
			sModifiedBy = oRule.sModifiedBy;
			bEnabled = oRule.bEnabled;
			bDebug = oRule.bDebug;
			bToggleType = oRule.bToggleType;
			sRuleType = oRule.sRuleType;
			lLink = oRule.lLink;
			lRuleTemplateID = oRule.lRuleTemplateID;
			sRuleDefinition = oRule.sRuleDefinition;
			// Relation arrays and triggers are copied deeply, each element through its own copy
			// constructor.
			overrides = getRuleArrayClone(oRule.overrides);
			overriddenBy = getRuleArrayClone(oRule.overriddenBy);
			mutex = getRuleArrayClone(oRule.mutex);
			triggers = getRuleTriggerArrayClone(oRule.triggers);
			// The copy gets its own duplicate of the native XML node, so each Rule must release
			// its node through cleanUp independently.
			iRule = Node.duplicate(oRule.iRule);
			// The cached table and the Date objects are shared with the source, not copied.
			// Mutating a shared Date changes both rules.
			_oXQYTable = oRule._oXQYTable;
			status = oRule.status;
			this.revision = oRule.getRevision();
			this.space = oRule.getSpace();
			this.ismultiple = oRule.ismultiple;
			this.sRuleModelData = oRule.sRuleModelData;
			this.openswith = oRule.openswith;
			this.parentRuleId = oRule.parentRuleId;
			this.parentRuleVersion = oRule.parentRuleVersion;
		}

	}

	private RuleTrigger[] getRuleTriggerArrayClone(RuleTrigger[] ruleTriggers) {
		if (null == ruleTriggers) {
			return null;
		}
		RuleTrigger[] cloneRuleTriggers;
		int iLength = ruleTriggers.length;
		cloneRuleTriggers = new RuleTrigger[iLength];
		for (int i = 0; i < iLength; i++) {
			cloneRuleTriggers[i] = new RuleTrigger(ruleTriggers[i]);
		}
		return cloneRuleTriggers;
	}

	private Rule[] getRuleArrayClone(Rule[] rule) {
		if (null == rule) {
			return null;
		}
		Rule[] cloneRules;
		int iLength = rule.length;
		cloneRules = new Rule[iLength];
		for (int i = 0; i < iLength; i++) {
			// A null entry becomes a Rule with default field values rather than null, because the
			// copy constructor ignores a null source.
			cloneRules[i] = new Rule(rule[i]);
		}

		return cloneRules;
	}

	/**
	 * Element 0 is the default type used by both setRuleType overloads, so it must stay first.
	 */
	public String RULETYPE_DEFAULTS[] = { "constraint", "business", "subscription", "timer", "template",
			"constraint-exception", "business-exception", "passive" };

	public static final String WRITE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.0";

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.S";

	/**
	 * This sets the date and time format that will be used for reading date &
	 * times while parsing XQY Table
	 */
	private final SimpleDateFormat SDF = new SimpleDateFormat(DATE_FORMAT);

	/**
	 * This sets the date and time format used while writing data into XQY
	 * Table. The only change used in this format is appending <b>".0"</b> to it
	 */
	private final SimpleDateFormat WSDF = new SimpleDateFormat(WRITE_DATE_FORMAT);

	/**
	 * SimpleDateFormat is not thread-safe, so each Rule holds its own formatters and one Rule must
	 * not parse or format dates from several threads at once. Every parse path also turns leniency
	 * off again before use.
	 */
	public Rule() {
		SDF.setLenient(false);
	}

	public Rule(String lRuleGroupID, String version, String sRuleName, String sRuleOwner, String sRuleDefinition) {
		super();
		SDF.setLenient(false);
		// A fresh GUID becomes the rule id, and the effective date is set to the current time.
		setRuleID(Native.createGuid().toString());
		setRuleGroupID(lRuleGroupID);
		setVersion(version);
		setRuleName(sRuleName);
		setRuleOwner(sRuleOwner);
		setEffectiveDate();
		setRuleDefinition(sRuleDefinition);
	}
	
	public Rule(String ruleID, String lRuleGroupID, String version, String sRuleName, String sRuleOwner, String sRuleDefinition) {
		super();
		setRuleID(ruleID);
		setRuleGroupID(lRuleGroupID);
		setVersion(version);
		setRuleName(sRuleName);
		setRuleOwner(sRuleOwner);
		setEffectiveDate();
		setRuleDefinition(sRuleDefinition);
	}

	/**
	 * Set the ruleid variable with the RuleId
	 * 
	 * @param lRuleID
	 */
	public void setRuleID(String lRuleID) {
		this.lRuleID = lRuleID;
	}

	/**
	 * Set the lRuleGroupID variable with the RuleGroupId
	 * 
	 * @param lRuleGroupID
	 */
	public void setRuleGroupID(String lRuleGroupID) {
		this.lRuleGroupID = lRuleGroupID;
	}

	/**
	 * Set the version of the Rule
	 * 
	 * @param version
	 */

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * sets the value of RuleName to the given string
	 * 
	 * @param sRuleName
	 */
	public void setRuleName(String sRuleName) {
		this.sRuleName = sRuleName;
	}

	/**
	 * This will put the given value to the RuleOwner
	 * 
	 * @param sRuleOwner
	 */
	public void setRuleOwner(String sRuleOwner) {
		this.sRuleOwner = sRuleOwner;
	}

	/**
	 * Sets the org context to the given value.
	 * 
	 * @param sOrgContext
	 */
	public void setOrgContext(String sOrgContext) {
		this.sOrgContext = sOrgContext;
	}

	/**
	 * This will set the Rule Description to the given Value
	 * 
	 * @param sRuleDescription
	 */
	public void setRuleDescription(String sRuleDescription) {
		this.sRuleDescription = sRuleDescription;
	}

	/**
	 * This will set the value of RulePriority. The Value must be between 1 to
	 * 10 else a <b> ConstraintViolationException </b> will be thrown.
	 * 
	 * @param iRulePriority
	 * @throws ConstraintViolationException
	 */
	public void setRulePriority(int iRulePriority) throws ConstraintViolationException {
		// Accepts 1 to 10 inclusive. On rejection the previous priority is kept.
		if (iRulePriority < 1 || iRulePriority > 10)// validating the priority
													// Range
		{
			throw new ConstraintViolationException("Priority out of range");
		}
		this.iRulePriority = iRulePriority;
	}

	/**
	 * It will set the RulePriority to default i.e 5
	 */
	public void setRulePriority() {
		this.iRulePriority = 5;
	}

	/**
	 * Sets the Effective Date of the rule. This would be used while parsing any
	 * XQY Table.
	 * 
	 * @param sEffectiveDate
	 * @throws InvalidDateFormat
	 */

	public void setEffectiveDate(String sEffectiveDate) throws InvalidDateFormat {
		try {
			SDF.setLenient(false);
			// Null or empty input leaves the current effective date unchanged and raises no error.
			// Any parse failure, including a non-lenient rejection such as month 13, is reported
			// as InvalidDateFormat naming the field and the input.
			if (sEffectiveDate != null && !sEffectiveDate.equals("")) {
				effectiveDate = SDF.parse(trimTrailingZeros(sEffectiveDate));
			}
		} catch (Exception oException) {

			throw new InvalidDateFormat(EFFECTIVE + "(" + sEffectiveDate + ")");
		}
	}

	/**
	 * Sets the Effective Date
	 * 
	 * @param effectiveDate
	 */
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	/**
	 * Sets the Effective Date
	 * 
	 * @param iEffectiveDate
	 */
	public void setEffectiveDate(java.sql.Date iEffectiveDate) {
		// Requires a non-null argument, whereas the java.sql.Date and Timestamp expiry overloads
		// accept null and clear the date.
		this.effectiveDate = new Date(iEffectiveDate.getTime());
	}

	public void setEffectiveDate(Timestamp iEffectiveDate) {
		this.effectiveDate = new Date(iEffectiveDate.getTime());
	}

	/**
	 * Sets the Effective Date.
	 */
	public void setEffectiveDate() {
		this.effectiveDate = new Date(System.currentTimeMillis());
	}

	/**
	 * Sets the Expiry Date of the rule I/P would be in yyyy-MM-ddThh:mm:ss.0
	 * format and sets the Date to the class
	 * 
	 * @param sExpiryDate
	 * @throws InvalidDateFormat
	 */
	public void setExpiryDate(String sExpiryDate) throws InvalidDateFormat {
		try {
			SDF.setLenient(false);
			// Same rules as the effective date: null or empty input keeps the current expiry date.
			if (sExpiryDate != null && !sExpiryDate.equals("")) {
				expiryDate = SDF.parse(trimTrailingZeros(sExpiryDate));
			}
		} catch (Exception oException) {
			throw new InvalidDateFormat(EXPIRY + "(" + sExpiryDate + ")");
		}
	}

	/**
	 * Sets the Expiry Date
	 * 
	 * @param expiryDate
	 */
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * Sets the Expiry Date with given Timestamp object
	 * 
	 * @param iExpiryDate
	 */
	public void setExpiryDate(Timestamp iExpiryDate) {
		// Null clears the expiry date instead of failing.
		if (iExpiryDate == null) {
			this.expiryDate = null;
		} else {
			this.expiryDate = new Date(iExpiryDate.getTime());
		}
	}

	/**
	 * Sets the Expiry Date with given sql.Date object
	 * 
	 * @param iexpiryDate
	 */
	public void setExpiryDate(java.sql.Date iexpiryDate) {
		if (iexpiryDate == null) {
			this.expiryDate = null;
		} else {
			this.expiryDate = new Date(iexpiryDate.getTime());
		}
	}

	/**
	 * Sets modified On date again the date and time zone will be used as
	 * default.
	 * 
	 * @param ModifiedOn
	 */
	public void setModifiedOn(java.util.Date ModifiedOn) {
		// Every modifiedOn setter refreshes formattedModifiedOn so the two stay in step. Assigning
		// the field directly would leave the text stale. Null is not accepted because the date is
		// formatted at once.
		this.modifiedOn = ModifiedOn;
		setFormattedModifiedOn();
	}

	/**
	 * Sets ModifiedOn date by using iModifiedOn object
	 * 
	 * @param iModifiedOn
	 */
	public void setModifiedOn(java.sql.Date iModifiedOn) {
		this
.modifiedOn = new Date(iModifiedOn.getTime());
		setFormattedModifiedOn();
	}

	/**
	 * Sets ModifiedOn date with given Timestamp object
	 * 
	 * @param iModifiedOn
	 */
	public void setModifiedOn(Timestamp iModifiedOn) {
		this.modifiedOn = new Date(iModifiedOn.getTime());
		setFormattedModifiedOn();
	}

	/**
	 * Sets the Modified date by taking input in yyyy-MM-ddThh:mm:ss.0 format
	 * 
	 * @param sModifiedOn
	 * @throws InvalidDateFormat
	 */
	public void setModifiedOn(String sModifiedOn) throws InvalidDateFormat {
		try {
			SDF.setLenient(false);
			if (sModifiedOn != null && !sModifiedOn.equals("")) {
				// Unlike the effective and expiry parsers, null or empty input is rejected here.
				// The original string, including any fraction digits beyond the trimmed length, is
				// kept as the formatted value instead of being reformatted.
				modifiedOn = SDF.parse(trimTrailingZeros(sModifiedOn));
				formattedModifiedOn = sModifiedOn;
			} else {
				// Thrown only to reach the shared catch, so empty input reports the same
				// InvalidDateFormat as an unparseable one.
				throw new Exception();
			}
		} catch (Exception oException) {
			throw new InvalidDateFormat(" modifiedon (" + sModifiedOn + ")");
		}
	}

	/**
	 * This will set the name of the user who last modified the rule to the
	 * given value
	 * 
	 * @param sModifiedBy
	 */
	public void setModifiedBy(String sModifiedBy) {
		this.sModifiedBy = sModifiedBy;
	}

	/**
	 * Flags rule as enabled
	 * 
	 * @param bEnabled
	 */
	public void setEnabled(boolean bEnabled) {
		this.bEnabled = bEnabled;
	}

	/**
	 * Flags rule as enabled
	 */
	public void setEnabled() {
		this.bEnabled = true;
	}

	/**
	 * Flags rule as debug mode on
	 * 
	 * @param bDebug
	 */
	public void setDebug(boolean bDebug) {
		this.bDebug = bDebug;
	}

	/**
	 * Flags rule as debug mode off
	 */
	public void setDebug() {
		this.bDebug = false;
	}

	/**
	 * Flags rule as toggle type on
	 * 
	 * @param bToggleType
	 */
	public void setToggleType(boolean bToggleType) {
		this.bToggleType = bToggleType;
	}

	/**
	 * Flags rule as toggle type off
	 */
	public void setToggleType() {
		this.bToggleType = false;
	}

	/**
	 * Sets thr RuleType to sRuleType
	 * 
	 * @param sRuleType
	 */
	public void setRuleType(String sRuleType) throws IllegalArgumentException {
		if (sRuleType != null && !sRuleType.equals("")) {
			boolean bCheckDefType = false;
			for (int i = 0; i < RULETYPE_DEFAULTS.length; i++) {
				// Matching ignores case and surrounding blanks, but the trimmed input is stored
				// with its own casing: " Business " is stored as "Business".
				if ((RULETYPE_DEFAULTS[i]).equalsIgnoreCase(sRuleType.trim())) {
					this.sRuleType = sRuleType.trim();
					bCheckDefType = true;
					break;
				}
			}
			if (bCheckDefType == false) // if not a default ruletype
			{
				throw new IllegalArgumentException("Invalid RuleType : " + sRuleType);
			}
		} else {
			// Null or empty input falls back to element 0 of RULETYPE_DEFAULTS, "constraint".
			this.sRuleType = RULETYPE_DEFAULTS[0]; // Default ruletype
		}
	}

	/**
	 * Sets RuleType to Constraint
	 */
	public void setRuleType() {
		this.sRuleType = RULETYPE_DEFAULTS[0];
	}

	/**
	 * Lists of rules that this rule overrides
	 * 
	 * @param overrides
	 */
	public void setOverrides(Rule[] overrides) {
		this.overrides = overrides;
	}

	/**
	 * List of rules that override this rule
	 * 
	 * @param overriddenBy
	 */
	public void setOverriddenBy(Rule[] overriddenBy) {
		this.overriddenBy = overriddenBy;
	}

	/**
	 * List of rules that are mutually exclusive with this rule
	 * 
	 * @param mutex
	 */
	public void setMutex(Rule[] mutex) {
		this.mutex = mutex;
	}

	/**
	 * Set a link to another rule for example a subscription to an existing
	 * BIZVIEW.
	 * 
	 * @param lLink
	 * @throws ConstraintViolationException
	 */
	public void setLink(String lLink) throws ConstraintViolationException {
		// The identity test also matches two nulls, so while the rule id is unset a null link is
		// rejected as well. Set the rule id first, or the self-link check compares against null.
		if (this.lRuleID == lLink || (this.lRuleID != null && this.lRuleID.equals(lLink))) {
			throw new ConstraintViolationException("A rule can not be linked to itself.");
		}
		this.lLink = lLink;
	}

	/**
	 * RuleDefinition in XML Format
	 * 
	 * @param sRuleDefinition
	 */
	public void setRuleDefinition(String sRuleDefinition) {
		this.sRuleDefinition = sRuleDefinition;
	}

	/**
	 * List of rule triggers.
	 * 
	 * @param triggers
	 */
	public void setTriggers(RuleTrigger[] triggers) {
		this.triggers = triggers;
	}

	/**
	 * Sets the ID of the Rule Template of the Rule
	 * 
	 * @param lRuleTemplateID
	 */
	public void setRuleTemplateID(String lRuleTemplateID) {
		this.lRuleTemplateID = lRuleTemplateID;
	}

	/**
	 * This will set the XML Node of the Rule Definition
	 * 
	 * @param iRule
	 */
	public void setRule(int iRule) {
		this.iRule = iRule;
	}

	/**
	 * specifies the status of validation
	 * 
	 * @param status
	 */
	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * To get the status given by previous validations
	 * 
	 * @return boolean
	 */
	public boolean getStatus() {
		return status;
	}

	/**
	 * Gets the RuleID of the Current Rule
	 * 
	 * @return lRuleID
	 */
	public String getRuleID() {
		return this.lRuleID;
	}

	/**
	 * Gets the RuleGroupID of the Current Rule
	 * 
	 * @return lRuleGroupID
	 */
	public String getRuleGroupID() {
		return this.lRuleGroupID;
	}

	/**
	 * Gets the version of the Rule
	 * 
	 * @return version
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Gets the RuleName
	 * 
	 * @return sRuleName
	 */
	public String getRuleName() {
		return this.sRuleName;
	}

	/**
	 * Gets the RuleOwner
	 * 
	 * @return sRuleOwner
	 */
	public String getRuleOwner() {
		return this.sRuleOwner;
	}

	/**
	 * returns the org context
	 * 
	 * @return
	 */
	public String getOrgContext() {
		return sOrgContext;
	}

	/**
	 * Returns the Current Rule Description
	 * 
	 * @return sRuleDescription
	 */
	public String getRuleDescription() {
		return this.sRuleDescription;
	}

	/**
	 * Returns the priority of the Current Rule
	 * 
	 * @return iRulePriority
	 */
	public int getRulePriority() {
		return this.iRulePriority;
	}

	/**
	 * Returns the Effcetive Date of the Current Rule
	 * 
	 * @return effectiveDate
	 */
	public Date getEffectiveDate() {
		return this.effectiveDate;
	}

	/**
	 * Gets the Effective date of Rule in yyyy-MM-ddThh:mm:ss.0 format
	 * 
	 * @return
	 */
	public String getFormattedEffectiveDate() {
		// Returns an empty string when no date is set; toXMLString relies on this to drop the
		// expiry element.
		if (effectiveDate == null) {
			return "";
		}
		WSDF.setLenient(false);
		return WSDF.format(effectiveDate);
	}

	/**
	 * Returns the Expiry Date of the Current Rule
	 * 
	 * @return expiryDate
	 */
	public Date getExpiryDate() {
		return this.expiryDate;
	}

	/**
	 * Gets the Expiry date of Rule in yyyy-MM-ddThh:mm:ss.0 format
	 * 
	 * @return
	 */
	public String getFormattedExpiryDate() {
		if (expiryDate == null) {
			return "";
		}
		WSDF.setLenient(false);
		return WSDF.format(expiryDate);
	}

	/**
	 * gets the modified on date in yyyy-MM-dd'T'HH:mm:ss.S format
	 * 
	 * @return
	 */
	public String getFormattedModifiedOn() {
		return this.formattedModifiedOn;
	}

	/**
	 * Sets the modified ON date in yyyy-MM-dd'T'HH:mm:ss.0 format
	 */

	private void setFormattedModifiedOn() {
		WSDF.setLenient(false);
		// The write pattern appends a literal ".0", so milliseconds are dropped: 08:49:29.750 is
		// written as "...T08:49:29.0". modifiedOn must be non-null at this point.
		formattedModifiedOn = WSDF.format(modifiedOn);
	}

	/**
	 * Gives the Modified ON date of the Rule
	 * 
	 * @return modifiedOn
	 */
	public Date getModifiedOn() {
		return this.modifiedOn;
	}

	/**
	 * This will return the value of ModifiedBy
	 * 
	 * @return sModifiedBy
	 */
	public String getModifiedBy() {
		// Null is reported as an empty string, so XML and table output never carry null for this
		// field.
		if (this.sModifiedBy == null) {
			return "";
		}
		return this.sModifiedBy;
	}

	/**
	 * Gives the Status of the Rule (i.e Enabled/Disabled)
	 * 
	 * @return bEnabled
	 */
	public boolean getEnabled() {
		return this.bEnabled;
	}

	/**
	 * Gives the Status of the Rule if Debug mode is On
	 * 
	 * @return bDebug
	 */
	public boolean getDebug() {
		return this.bDebug;
	}

	/**
	 * Gives the Status of the Rule if Toggle Type is On
	 * 
	 * @return bToggleType
	 */
	public boolean getToggleType() {
		return this.bToggleType;
	}

	/**
	 * Gets the Rule Details
	 * 
	 * @return sRuleType
	 */
	public String getRuleType() {
		return this.sRuleType;
	}

	/**
	 * List of rules that this rule overrides
	 * 
	 * @return Rule[]
	 */
	public Rule[] getOverrides() {
		return overrides;
	}

	/**
	 * List of rules that this rule is overridden by
	 * 
	 * @return Rule[]
	 */
	public Rule[] getOverriddenBy() {
		return overriddenBy;
	}

	/**
	 * List of rules that this rule is mutually exclusive with
	 * 
	 * @return Rule[]
	 */
	public Rule[] getMutex() {
		return mutex;
	}

	/**
	 * Gets the Current Rule Link
	 * 
	 * @return lLink
	 */
	public String getLink() {
		return this.lLink;
	}

	/**
	 * Gets the Current Rule Definition
	 * 
	 * @return sRuleDefinition
	 */
	public String getRuleDefinition() {
		return this.sRuleDefinition;
	}

	/**
	 * List of rule triggers
	 * 
	 * @return RuleTrigger[]
	 */
	public RuleTrigger[] getTriggers() {
		return triggers;
	}

	/**
	 * Gets the ID of the Rule Template To which The rule belong's
	 * 
	 * @return lRuleTemplateID
	 */
	public String getRuleTemplateID() {
		return this.lRuleTemplateID;
	}

	/**
	 * Returns the node which contains XML Rule Definition
	 * 
	 * @return iRule
	 */
	public int getRule() {
		return this.iRule;
	}

	/**
	 * Compares two rules; every rule is reported as equal.
	 * 
	 * @param oRule2
	 * @return always true
	 */
	public boolean equals(Rule oRule2) {
		// This overloads rather than overrides Object.equals, so collections and equals(Object)
		// still compare by identity.
		return true;
	}

	/**
	 * Cleans XML rule node
	 */
	public void cleanUp() {
		if (iRule != 0) {
			// Resetting the handle to 0 makes a second call do nothing instead of deleting the
			// same node twice.
			Node.delete(iRule);
			iRule = 0;
		}
	}

	/**
	 * Converts rule object to XQYTable XML format
	 * 
	 * @return the rule XML
	 */
	public String toXMLString() {
		// sRuleDefinition must be non-null, since it is tested with startsWith. Element order is
		// fixed: mutex, overrides and triggers always precede the definition. overriddenBy is not
		// written here; only toCRML emits it.
		String sLink = "", sRuleTemplateID = "";

		if (lLink != null) {
			sLink += lLink;
		}
		if (lRuleTemplateID != null) {
			sRuleTemplateID = lRuleTemplateID;
		}

		StringBuffer sbRuleXML = new StringBuffer();
		sbRuleXML.append("<" + RULE + " xmlns=\"http://rules/commontypes\">");
		sbRuleXML.append("<" + RULEID + ">");
		sbRuleXML.append(lRuleID);
		sbRuleXML.append("</" + RULEID + ">");
		sbRuleXML.append("<" + VERSION + ">");
		sbRuleXML.append(version);
		sbRuleXML.append("</" + VERSION + ">");
		sbRuleXML.append("<" + RULEGROUPID + ">");
		sbRuleXML.append(lRuleGroupID);
		sbRuleXML.append("</" + RULEGROUPID + ">");
		sbRuleXML.append("<" + RULENAME + ">");
		sbRuleXML.append(sRuleName == null ? null : Configuration.escapeAttribute(sRuleName));
		sbRuleXML.append("</" + RULENAME + ">");
		sbRuleXML.append("<" + RULEOWNER + ">");
		sbRuleXML.append(sRuleOwner);
		sbRuleXML.append("</" + RULEOWNER + ">");
		sbRuleXML.append("<" + ORGCONTEXT + ">");
		sbRuleXML.append(sOrgContext);
		sbRuleXML.append("</" + ORGCONTEXT + ">");
		sbRuleXML.append("<" + RULEDESCRIPTION + ">");
		if (sRuleDescription == null) {
			sbRuleXML.append("");
		} else {
			sbRuleXML.append(Configuration.escapeAttribute(sRuleDescription));
		}
		sbRuleXML.append("</" + RULEDESCRIPTION + ">");
		sbRuleXML.append("<" + RULEPRIORITY + ">");
		sbRuleXML.append(this.iRulePriority);
		sbRuleXML.append("</" + RULEPRIORITY + ">");
		sbRuleXML.append("<" + EFFECTIVEDATE + ">");
		sbRuleXML.append(this.getFormattedEffectiveDate());
		sbRuleXML.append("</" + EFFECTIVEDATE + ">");
		// The expiry element is left out entirely when there is no expiry date, while
		// effectivedate is always written, empty if unset.
		if (!this.getFormattedExpiryDate().equals("")) {
			sbRuleXML.append("<" + EXPIRYDATE + ">");
			sbRuleXML.append(this.getFormattedExpiryDate());
			sbRuleXML.append("</" + EXPIRYDATE + ">");
		}
		sbRuleXML.append("<" + MODIFIEDON + ">");
		sbRuleXML.append(this.getFormattedModifiedOn());
		sbRuleXML.append("</" + MODIFIEDON + ">");
		sbRuleXML.append("<" + MODIFIEDBY + ">");
		sbRuleXML.append(this.getModifiedBy());
		sbRuleXML.append("</" + MODIFIEDBY + ">");
		sbRuleXML.append("<" + ENABLED + ">");
		sbRuleXML.append(this.bEnabled);
		sbRuleXML.append("</" + ENABLED + ">");
		sbRuleXML.append("<" + DEBUG + ">");
		sbRuleXML.append(this.bDebug);
		sbRuleXML.append("</" + DEBUG + ">");
		sbRuleXML.append("<" + TOGGLETYPE + ">");
		sbRuleXML.append(this.bToggleType);
		sbRuleXML.append("</" + TOGGLETYPE + ">");
		sbRuleXML.append("<" + RULETYPE + ">");
		sbRuleXML.append(this.sRuleType);
		sbRuleXML.append("</" + RULETYPE + ">");
		sbRuleXML.append("<" + LINK + ">");
		sbRuleXML.append(sLink);
		sbRuleXML.append("</" + LINK + ">");
		sbRuleXML.append("<" + RULETEMPLATEID + ">");
		sbRuleXML.append(sRuleTemplateID);
		sbRuleXML.append("</" + RULETEMPLATEID + ">");

		appendMutex(sbRuleXML);

		appendOverrides(sbRuleXML);

		appendTriggers(sbRuleXML);

		// A definition that is already wrapped in <ruledefinition> is appended as is
		if (sRuleDefinition.startsWith("<ruledefinition")) {
			sbRuleXML.append(sRuleDefinition);
		} else {
			sbRuleXML.append("<" + RULEDEFINITION + ">");
			sbRuleXML.append(sRuleDefinition);
			sbRuleXML.append("</" + RULEDEFINITION + ">");
		}

		sbRuleXML.append("<" + ISMULTIPLE + ">");
		sbRuleXML.append(this.ismultiple);
		sbRuleXML.append("</" + ISMULTIPLE + ">");

		sbRuleXML.append("<" + OPENSWITH + ">");
		sbRuleXML.append(this.openswith);
		sbRuleXML.append("</" + OPENSWITH + ">");

		// The model data and space elements are written only when their values are non-null.
		if (sRuleModelData != null) {
			sbRuleXML.append("<" + MODELDATA + ">");
			sbRuleXML.append(sRuleModelData);
			sbRuleXML.append("</" + MODELDATA + ">");
		}

		if (space != null) {
			sbRuleXML.append("<" + SPACE + ">");
			sbRuleXML.append(space);
			sbRuleXML.append("</" + SPACE + ">");
		}

		// Parent elements are written only as a pair. If either half is missing, both are left
		// out.
		if (parentRuleId != null && parentRuleVersion != null) {
			sbRuleXML.append("<" + PARENTID + ">");
			sbRuleXML.append(parentRuleId);
			sbRuleXML.append("</" + PARENTID + ">");

			sbRuleXML.append("<" + PARENTVERSION + ">");
			sbRuleXML.append(parentRuleVersion);
			sbRuleXML.append("</" + PARENTVERSION + ">");
		}

		sbRuleXML.append("</" + RULE + ">");

		return sbRuleXML.toString();
	}

	/**
	 * Append Mutex rules to string buffer
	 * 
	 * @param sbRuleXML
	 *            can be CRML or BIZRULE or BIZVIEW
	 */
	private void appendMutex(StringBuffer sbRuleXML) {
		sbRuleXML.append("<mutex_rules>");
		// The wrapping element is always written, empty when there are no mutex rules. Null
		// entries are skipped.
		if (mutex != null && mutex.length != 0) {
			for (int i = 0; i < mutex.length; i++) {
				Rule mutexRule = mutex[i];
				if (mutexRule != null) {
					sbRuleXML.append("<mutex ruleid=\"" + mutexRule.getRuleID() + "\"");
					sbRuleXML.append(" version=\"" + mutexRule.getVersion() + "\"/>");
				}
			}
		}
		sbRuleXML.append("</mutex_rules>");
	}

	/**
	 * Append overrides rules to string buffer
	 * 
	 * @param sbRuleXML
	 *            can be CRML or BIZRULE or BIZVIEW
	 */
	private void appendOverrides(StringBuffer sbRuleXML) {
		sbRuleXML.append("<overrides_rules>");
		// Same shape as the mutex list: an empty wrapper when there is nothing to list, with null
		// entries skipped.
		if (overrides != null && overrides.length != 0) {
			for (int i = 0; i < overrides.length; i++) {
				Rule ovrRule = overrides[i];
				if (ovrRule != null) {
					sbRuleXML.append("<overrides ruleid=\"" + ovrRule.getRuleID() + "\"");
					sbRuleXML.append(" version=\"" + ovrRule.getVersion() + "\"/>");
				}
			}
		}
		sbRuleXML.append("</overrides_rules>");
	}

	/**
	 * Append the Rule triggers elements to buffer
	 * 
	 * @param sbRuleXML
	 *            CRML or BIZRULE or BIZVIEW
	 */
	private void appendTriggers(StringBuffer sbRuleXML) {
		sbRuleXML.append("<br_triggers>");
		// Trigger fields are written as text inside fixed child elements. Null triggers are
		// skipped, and the wrapper is always present.
		if (triggers != null && triggers.length != 0) {
			for (int i = 0; i < triggers.length; i++) {
				RuleTrigger trigger = triggers[i];
				if (trigger != null) {
					sbRuleXML.append("<trigger>");
					sbRuleXML.append("<template_id>" + trigger.templateId + "</template_id>");
					sbRuleXML.append("<template_name>" + Configuration.escapeAttribute(String.valueOf(trigger.templateName)) + "</template_name>");
					sbRuleXML.append("<on_insert>" + trigger.onInsert + "</on_insert>");
					sbRuleXML.append("<on_update>" + trigger.onUpdate + "</on_update>");
					sbRuleXML.append("<on_delete>" + trigger.onDelete + "</on_delete>");
					sbRuleXML.append("</trigger>");
				}
			}
		}
		sbRuleXML.append("</br_triggers>");
	}

	/**
	 * Converts the rule to XQYTable Format
	 * 
	 * @param document
	 * @return oXQYTable
	 */
	private XQYTable toXQYTable(Document document) {
		// Once built, the table is cached and returned as is. Field changes made afterwards do not
		// appear in it, and the document argument is ignored. Calling setXQYTable(null) makes the
		// next call build a new table.
		if (_oXQYTable != null)
			return _oXQYTable;

		_oXQYTable = new XQYTable(TABLENAME, document);

		_oXQYTable.setColumn(RULEID, lRuleID);
		_oXQYTable.setColumn(VERSION, version);
		_oXQYTable.setColumn(RULEGROUPID, lRuleGroupID);
		_oXQYTable.setColumn(RULENAME, sRuleName);
		_oXQYTable.setColumn(RULEOWNER, sRuleOwner);
		_oXQYTable.setColumn(ORGCONTEXT, sOrgContext);
		_oXQYTable.setColumn(RULEDESCRIPTION, sRuleDescription);
		_oXQYTable.setColumn(RULEPRIORITY, iRulePriority);
		_oXQYTable.setColumn(EFFECTIVEDATE, this.getFormattedEffectiveDate());
		_oXQYTable.setColumn(EXPIRYDATE, this.getFormattedExpiryDate());
		_oXQYTable.setColumn(MODIFIEDON, this.getFormattedModifiedOn());
		_oXQYTable.setColumn(MODIFIEDBY, this.getModifiedBy());
		// Booleans are stored as 1 or 0 in the table, while toXMLString writes them as true or
		// false.
		_oXQYTable.setColumn(ENABLED, (bEnabled) ? 1 : 0);
		_oXQYTable.setColumn(DEBUG, (bDebug) ? 1 : 0);
		_oXQYTable.setColumn(TOGGLETYPE, (bToggleType) ? 1 : 0);
		_oXQYTable.setColumn(RULETYPE, sRuleType);
		// An absent link or template id is stored as an empty string rather than null.
		_oXQYTable.setColumn(LINK, (lLink != null && lLink.length() > 0) ? lLink : "");
		_oXQYTable.setColumn(RULETEMPLATEID, (lRuleTemplateID != null) ? lRuleTemplateID : "");
		_oXQYTable.setColumn(RULEDEFINITION, sRuleDefinition);
		_oXQYTable.setColumn(ISMULTIPLE, (ismultiple) ? 1 : 0);
		_oXQYTable.setColumn(MODELDATA, sRuleModelData);
		_oXQYTable.setColumn(OPENSWITH, openswith);

		_oXQYTable.setColumn(REVISION, this.revision);
		_oXQYTable.setColumn(PARENTID, parentRuleId);
		_oXQYTable.setColumn(PARENTVERSION, parentRuleVersion);
		_oXQYTable.setColumn(SPACE, this.space);

		return _oXQYTable;
	}

	/**
	 * Sets the value of _oXQYTable variable e.g. when a RuleSet is getting
	 * build from CRML based on the query at RuleFolder object
	 * 
	 * @param oXQYTable
	 */
	public void setXQYTable(XQYTable oXQYTable) {
		this._oXQYTable = oXQYTable;
	}

	/**
	 * Converts the XQYTable to XML
	 * 
	 * @param dbconnection
	 * @param document
	 * @return iRet
	 */
	public int toXQYNode(WCPDBConnection dbconnection, Document document) {
		// Returns the node of the cached table, so repeated calls on one Rule return the same
		// node.
		return toXQYTable(document).getNode();
	}

	/**
	 * Returns the rule information as <code>&lt;ruledefinition&gt;</code>
	 * element. The result will be a XML node, that should be available in the
	 * given document.
	 * 
	 * @return
	 */
	public int toCRML(Document document) {

		int iRule = 0;
		try {
			// The parsed node belongs to the given document and is returned to the caller. A parse
			// or encoding failure returns 0, so callers must check for 0 before using the result.
			iRule = document.parseString(sRuleDefinition, "UTF-8");
			if (this.isMultiple()) {
				int count = 0;
				int iRuleNode = 0;
				// A handle of 0 or less ends the walk over the child elements.
				for (iRuleNode = Node.getFirstChildElement(iRule); iRuleNode > 0; iRuleNode = Node
						.getNextElement(iRuleNode)) {
					// Each child rule gets the rule id with its zero-based position appended as
					// text, so rule id "R" yields "R0", "R1", "R2". The other elements are copied
					// unchanged to every child.
					document.createTextElement("ruleid", "" + lRuleID + count, iRuleNode);
					document.createTextElement("version", "" + version, iRuleNode);
					document.createTextElement("ruleowner", "" + sRuleOwner, iRuleNode);
					document.createTextElement("debug", "" + bDebug, iRuleNode);
					document.createTextElement("ruletype", sRuleType, iRuleNode);
					document.createTextElement("rulegroupid", "" + lRuleGroupID, iRuleNode);
					count++;
				}
			} else {
				// A definition wrapped in ruledefinition is unwrapped, so the identifying elements
				// land on its first child element rather than on the wrapper.
				if (Node.getName(iRule).equals("ruledefinition")) {
					iRule = Node.getFirstChildElement(iRule);
				}
				document.createTextElement("ruleid", "" + lRuleID, iRule);
				document.createTextElement("version", "" + version, iRule);
				document.createTextElement("ruleowner", "" + sRuleOwner, iRule);
				document.createTextElement("debug", "" + bDebug, iRule);
				document.createTextElement("ruletype", sRuleType, iRule);
				document.createTextElement("rulegroupid", "" + lRuleGroupID, iRule);

				// Relations are added only for a single rule and only when non-empty, since the
				// CRML helpers return null for a null or empty array.
				String mutexRules = mutexToCrml();
				if (mutexRules != null && !"".equals(mutexRules)) {
					int iMutexRules = document.parseString(mutexRules, "UTF-8");
					Node.appendToChildren(iMutexRules, iRule);
				}

				String overridesRules = overridesToCrml();
				if (overridesRules != null && !"".equals(overridesRules)) {
					int iOverridesRules = document.parseString(overridesRules, "UTF-8");
					Node.appendToChildren(iOverridesRules, iRule);
				}

				String overriddenBy = overriddenToCrml();
				if (overriddenBy != null && !"".equals(overriddenBy)) {
					int iOverriddingRules = document.parseString(overriddenBy, "UTF-8");
					Node.appendToChildren(iOverriddingRules, iRule);
				}
			}

			return iRule;
		} catch (XMLException e) {
			return 0;
		} catch (UnsupportedEncodingException uee) {
			return 0;
		}
	}

	/**
	 * convert mutex rule to crml
	 * 
	 * @return
	 */
	private String mutexToCrml() {
		// Returns null rather than an empty wrapper so toCRML adds no element for an empty list.
		if (mutex == null || mutex.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer("<mutex_rules>");

		for (int i = 0; i < mutex.length; i++) {
			if (mutex[i] != null)
				sb.append("<mutex>" + mutex[i].getRuleID() + "</mutex>");
		}
		sb.append("</mutex_rules>");
		return sb.toString();
	}

	/**
	 * converts override rules to crml
	 * 
	 * @return
	 */
	private String overridesToCrml() {
		if (overrides == null || overrides.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer("<overrides_rules>");

		for (int i = 0; i < overrides.length; i++) {
			if (overrides[i] != null)
				sb.append("<overrides>" + overrides[i].getRuleID() + "</overrides>");
		}

		sb.append("</overrides_rules>");
		return sb.toString();
	}

	/**
	 * convert overriden by to crml
	 * 
	 * @return
	 */
	private String overriddenToCrml() {
		if (overriddenBy == null || overriddenBy.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer("<overriddenBy>");

		for (int i = 0; i < overriddenBy.length; i++) {
			if (overriddenBy[i] != null)
				sb.append("<overriding>" + overriddenBy[i].getRuleID() + "</overriding>");
		}
		sb.append("</overriddenBy>");
		return sb.toString();
	}

	/**
	 * Length of an XQY date-time string with a single fraction digit.
	 */
	private static final int XQY_DATE_LEN = "2005-07-19T08:49:29.0".length();

	/**
	 * Cuts a date-time string down to the XQY date length, dropping any extra
	 * fraction digits.
	 * 
	 * @param date
	 *            date-time string
	 * @return
	 */
	private static String trimTrailingZeros(String date) {
		// Keeps only the first 21 characters, the length of "2005-07-19T08:49:29.0", so extra
		// fraction digits never reach the strict parser. For example, "2005-07-19T08:49:29.123"
		// becomes "2005-07-19T08:49:29.1". Null and shorter strings pass through unchanged.
		if (date != null && date.length() > XQY_DATE_LEN) {
			return date.substring(0, XQY_DATE_LEN);
		}
		return date;
	}

	/**
	 * Returns the ismultiple to identify multiple ruleset or single ruleset
	 * 
	 * @return
	 */
	public boolean isMultiple() {
		return this.ismultiple;
	}

	/**
	 * To set the ismultiple flag
	 * 
	 * @param ismultiple
	 */
	public void setMultiple(boolean ismultiple) {
		this.ismultiple = ismultiple;
	}

	/**
	 * To get the openswith column
	 * 
	 * @return
	 */
	public String getOpenswith() {
		return openswith;
	}

	/**
	 * To set the openswith column
	 * 
	 * @param openswith
	 */
	public void setOpenswith(String openswith) {
		this.openswith = openswith;
	}

	/**
	 * To get the model rule data
	 * 
	 * @return
	 */
	public String getRuleModelData() {
		return sRuleModelData;
	}

	/**
	 * To set the model rule data
	 * 
	 * @param sRuleModelData
	 */
	public void setRuleModelData(String sRuleModelData) {
		this.sRuleModelData = sRuleModelData;
	}

	/**
	 * To get the project id to which this rule belongs.
	 * 
	 * @return
	 */
	public String getRevision() {
		return this.revision;
	}

	/**
	 * To set the revision
	 * 
	 * @param revision
	 */
	public void setRevision(String revision) {
		this.revision = revision;
	}

	/**
	 * To get the category in which this rule was added.
	 * 
	 * @return
	 */
	public String getSpace() {
		return this.space;
	}

	/**
	 * To set the space column
	 * 
	 * @param space
	 */
	public void setSpace(String space) {
		this.space = space;
	}

	public void setParentRuleId(String parentRuleId) {
		this.parentRuleId = parentRuleId;
	}

	public void setParentRuleVersion(String parentRuleVersion) {
		this.parentRuleVersion = parentRuleVersion;
	}
}
