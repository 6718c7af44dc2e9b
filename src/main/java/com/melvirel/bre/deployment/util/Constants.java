/*
 * Holds the fixed strings used by the rule deployment code: method names for import and unload,
 * XPath patterns that read request fields and select rule groups, rules, rule libraries and
 * decision cases, status texts, and identifier codes kept as strings. The class has no state and
 * cannot be instantiated, so its values are read as static fields, as Utility does with ISV.
 */
package com.melvirel.bre.deployment.util;

/**
 * This contains all the Namespaces and Attributes that are defined in the component.
 * 
 */
public final class Constants
{

    public static final String IMPORTMETHODNAME = "ImportRuleContent";

    public static final String UNLOADMETHODNAME = "UnloadRuleContent";

    /**
     * The leading .// makes each pattern match at any depth below the node it is evaluated
     * against, not only among its direct children.
     */
    public static final String ORGANIZATION = ".//organization";

    public static final String OVERWRITE = ".//overwrite";

    public static final String ISVNAME = ".//isvname";

    public static final String LOADINGERROR = "Loading ERROR";

    public static final String LOADED = "LOADED";

    public static final String UNLOADINGERROR = "Unloading ERROR";

    public static final String UNLOADED = "UNLOADED";

    public static final String OVERWRITE_YES = "yes";

    public static final String OVERWRITE_NO = "no";

    public static final String REPORTXMLPATH = "/Melvirel/ruleengine/deployment/";

    /**
     * ISV is the plain word, while ISVPATTERN is an XPath; Utility writes ISV as the SPACE value
     * of each LINK entry it builds.
     */
    public static final String ISV = "isv";

    public static final String ISVPATTERN = ".//isv";

    public static final String ORCHADMINROLE = "cn=Orchestrator Admin,cn=Melvirel Orchestrator 4.2,";

    public static final String OK = "ok";

    public static final String ERROR = "ERROR";

    public static final String SYSTEM_ID = "1";

    public static final String PRIV_ROOT_ID = "0";

    /**
     * SYSTEM_ID and ORG_ROOT_ID both hold "1", so a comparison against that value cannot tell them
     * apart.
     */
    public static final String ORG_ROOT_ID = "1";

    public static final String ISV_ROOT_ID = "2";

    public static final String NONSECURE = "0";

    public static final String SECURE_ON_OWN = "1";

    public static final String SECURE_BY_PARENT = "2";

    public static final String FOLDER_TYPE = "0";

    public static final String TEMPLATE_TYPE = "1";

    public static final String TEMPLESS_OBJECTID = "1001";

    public static final String RULELIBRARY_TEMP_ID = "1009";

    public static final String CONTENTMAP_TEMP_ID = "1010";

    public static final String TRANSACTION_ID = "9999";

    public static final String RULEGROUP = "RULEGROUP";

    public static final String RULE = "RULE";

    public static final String RULELIBRARY = "RULELIBRARY";

    public static final String DECISIONCASE = "DECISIONCASE";

    public static final String NAMESPACE_FOR_RULES = "http://rules/commontypes";

    /**
     * Starting with //, these patterns search the whole document of the node they run on.
     */
    public static final String RULEGROUPPATTERN = "//RuleGroupContent/rulegroup";

    public static final String RULEPATTERN = "//RuleContent/rule";

    public static final String RULELIBRARYPATTERN = "//RuleLibraryContent/rulelibrary";

    /**
     * Using descendant-or-self means this also matches when the context node is itself
     * DecisionCaseContent.
     */
    public static final String DECISIONCASESPATTERN = "descendant-or-self::DecisionCaseContent/decisioncase";

    private Constants()
    {

    }
}
