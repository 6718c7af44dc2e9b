/*
 * Serves rule-repository SOAP requests. getResponse reads the request element's local name,
 * derives the organization from the caller's DN and passes the request node to a private handler.
 * Each handler checks its inputs, calls RuleManager, the shared RuleGroupManager or the static
 * rule repository, and then either returns a result node or records a SOAP fault on the response
 * and returns 0. The static state is shared by every caller, so initialize must set the repository
 * and connection pool before transactions, copies, ruleset reads or cache broadcasts are used.
 * Rule and rule-group writes clear RulesetCache entries locally and publish a refresh message
 * through RuleNetworkManager, so that other nodes drop the same entries.
 */
package com.melvirel.bre.persistence;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.base.RuleTrigger;
import com.melvirel.bre.core.nat.CRMLInterpreter;
import com.melvirel.bre.core.nat.RulesetContextForTestExecution;
import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.melvirel.bre.exceptions.ConfigurationException;
import com.melvirel.bre.exceptions.ConstraintViolationException;
import com.melvirel.bre.exceptions.InvalidDateFormat;
import com.melvirel.bre.exceptions.InvalidExpressionException;
import com.melvirel.bre.exceptions.TriggerNotFoundException;
import com.melvirel.bre.net.RuleNetworkManager;
import com.melvirel.bre.persistence.xqy.Converter;
import com.melvirel.bre.persistence.xqy.RuleGroupManager;
import com.melvirel.bre.persistence.xqy.RuleManager;
import com.melvirel.bre.persistence.xqy.RulesetCache;
import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.repository.RuleRepository;
import com.melvirel.bre.repository.RuleRepositoryProperties;
import com.melvirel.bre.repository.exception.RepositoryException;
import com.melvirel.bre.syncupconfig.ConfigRequestHandler;
import com.melvirel.bre.util.AlertMessages;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPFault;
import com.valmeren.soap.fault.Fault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.net.UnknownHostException;
import java.util.Date;

/**
 * The rule repository manager class.
 */
public class RuleRepositoryManager
{
    /**
     * One logger for the class, shared by all instances; debug and error messages are guarded by
     * isEnabled checks so the message strings are only built when that severity is on.
     */
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleRepositoryManager.class);
    /**
     * An array of the {@link RuleRepository} patterns.
     */
    String[] stRuleRepositoryPatterns = new String[] { "GetLatestRules", "GetRules", "CopyRules",
        "AddRule", "UpdateRule", "DeleteRule", "GetRulesByOrganization", "GetSharedRules",
        "GetRulesByOwner", "GetRuleByIdAndVersion", "GetRulesByRuleTemplateName",
        "GetRulesWithTemplate", "GetRulesByTypeAndTemplateId",
        "CreateRuleGroup", "GetRuleGroups", "UpdateRuleGroup", "DeleteRuleGroup",
        "GetRuleGroupsByOrganization", "GetSharedRuleGroups", "GetRuleGroupsByOwner", "GetRuleSyncUpConfig",
        "UpdateRuleSyncUpConfig", "GetSharedRuleTemplates", "GetRuleTemplatesByID",
        "GetRuleTemplatesByName", "GetRuleTemplatesByOrganization", "GetRuleTemplatesByOwner",
        "GetRuleTemplates", "AddRuleTemplate", "UpdateRuleTemplate", "RemoveRuleTemplate",
        "EvaluateObjects", "ApplyRules", "ParseExpression" };
    /**
     * Names of the write operations that getResponse compares against the request element's local
     * name; the read operations are compared against inline string literals instead.
     */
    private static final String ST_ADD_RULE = "AddRule";
    private static final String ST_UPDATE_RULE = "UpdateRule";
    private static final String ST_DELETE_RULE = "DeleteRule";
    private static final String ST_CREATE_RULE_GROUP = "CreateRuleGroup";
    private static final String ST_UPDATE_RULE_GROUP = "UpdateRuleGroup";
    private static final String ST_DELETE_RULE_GROUP = "DeleteRuleGroup";
    /**
     * Element and tuple names; the handlers below write their XPath and XML strings inline and do
     * not use these.
     */
    private static final String ST_RULE = "rule";
    private static final String ST_TUPLE = "tuple";
    private static final String ST_OLD = "old";
    private static final String ST_NEW = "new";
    private static final String ST_RULE_GROUP = "rulegroup";
    /**
     * Enable security
     */
    boolean bSecurity = false;
    /**
     * Rule repository manager oRRMgr
     */
    private static RuleRepositoryManager oRRMgr;
    /**
     * The RuleGroupManager instance.
     */
    private static RuleGroupManager _oRuleGroupManager = RuleGroupManager.getInstance();
    /**
     * Rule repository for clients
     */
    private static RuleRepository oRuleRepository;
    /**
     * Super document
     */
    private static Document SUPER_DOC = null;
    /**
     * Connection pool
     */
    private static DBConnectionPool connectionPool = null;
    /**
     * Rule network manager
     */
    private static RuleNetworkManager ruleNetworkManager;
    /**
     * The single interpreter instance that will be used to execute all the rules.
     */
    private static CRMLInterpreter interpreter = null;

    /**
     * The RuleRepositoryManager class constructor
     */
    private RuleRepositoryManager()
    {
        // Each construction replaces the shared document with a fresh empty Document. Because
        // getInstance constructs lazily, a document set through setDocument before the first
        // getInstance call is discarded at that point.
        SUPER_DOC = new Document();
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static RuleRepositoryManager getInstance()
    {
        // Lazy singleton: the first call creates the instance (and resets SUPER_DOC); later calls
        // return the same object.
        if (oRRMgr == null) {
            oRRMgr = new RuleRepositoryManager();
        }
        return oRRMgr;
    }

    /**
     * Sets the shared document.
     */
    public static void setDocument(Document doc)
    {
        // Replaces the static document for every holder of this class, since the field is static
        // rather than per instance.
        SUPER_DOC = doc;
    }

    public static Document getDocument()
    {
        return SUPER_DOC;
    }

    /**
     * This method initializes the static rule repository
     *
     * @param   config
     *
     * @throws  ConfigurationException
     * @throws  Exception
     */
    public static void initialize(Configuration config) throws ConfigurationException, Exception
    {
        // Builds a RuleRepositoryImpl from the configuration and caches its connection pool in the
        // static field that createTransaction, GetRuleset and TestRuleExecution use. It must run
        // before those calls, or they receive a null pool.
        oRuleRepository = new RuleRepositoryImpl(config);
        connectionPool = oRuleRepository.getConnectionPool();
    }

    /**
     * This method initiaizes the rule repository manager with static rulerepository instance
     *
     * @param   ruleRepository
     */
    public static void initialize(RuleRepository ruleRepository)
    {
        // Same effect as the Configuration overload, but it adopts a repository that the caller
        // has already built. Later calls replace the repository and pool for all users of the
        // class.
        oRuleRepository = ruleRepository;
        connectionPool = oRuleRepository.getConnectionPool();
    }

    /**
     *  Get resultset from database
     *
     * @param   iRequest         Request Node
     * @param   stUser           User
     * @param   stOrganization   Organization name
     * @param   _connectionPool  Connection pool
     * @param   response         Repsonse
     *
     * @return
     */
    private int getRuleset(int iRequest, String stUser, String stOrganization,
                           DBConnectionPool _connectionPool, BodyBlock response)
    {
        // Collects the text of every ruletype element under a ruletypes element anywhere in the
        // request, in document order. No matches give an empty array, which is passed on as is.
        int[] ruleTypeNodes = RuleXPathUtil.match(iRequest, "//re:ruletypes/re:ruletype");
        String[] ruleTypes = new String[ruleTypeNodes.length];

        for (int i = 0; i < ruleTypeNodes.length; i++) {
            ruleTypes[i] = Node.getData(ruleTypeNodes[i]);
        }

        // A missing template_id becomes the empty string (the default), and surrounding whitespace
        // is trimmed before the lookup.
        String templateId = Node.getDataElementNS(iRequest, "template_id", "*", "").trim();
        int operation = -1;
        // The empty-string default makes a missing operation element and an empty one both fail
        // the next check with a MISSING_DATA fault.
        String stOperation = Node.getDataElementNS(iRequest, "operation", "*", "");

        // The equals call comes first and is null-safe, so the null test after it never
        // dereferences a null value.
        if (("".equals(stOperation)) || (stOperation == null)) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "operation", "GetRuleset/operation" });
            return 0;

        }

        {
            // Only the first character of the trimmed value matters, case-insensitively. For
            // example, "Insert", "i" and "inserted" all map to RuleTrigger.INSERT, and "update"
            // maps to UPDATE. A value starting with any other letter, such as "merge", gets an
            // INVALID_DATA fault that lists insert|update|delete.
            char opChar = stOperation.trim().charAt(0);

            switch (opChar) {
                case 'i':
                case 'I':
                    operation = RuleTrigger.INSERT;
                    break;
                case 'u':
                case 'U':
                    operation = RuleTrigger.UPDATE;
                    break;
                case 'd':
                case 'D':
                    operation = RuleTrigger.DELETE;
                    break;
                default:
                    response.createSOAPFault(Fault.Codes.CLIENT,
                                             AlertMessages.INVALID_DATA_IN_REQUEST,
                                             new Object[] { "operation",
                                                            "GetRuleset/operation",
                                                            "insert|update|delete" });
                    return 0;
            }

            // The default is "true", so a missing in_transaction element means true. Boolean
            // parsing yields true only for "true" in any letter case, so "yes" or "1" become
            // false.
            boolean inTransaction = new Boolean(Node.getDataElementNS(iRequest, "in_transaction",
                                                                      "*", "true")).booleanValue();

            try {
                // The ruleset is built as a node in the request's own document, so it can later be
                // placed under the dataset element without crossing documents.
                int ruleSet = RuleManager.getRuleset(ruleTypes, templateId, stOrganization,
                                                     operation, inTransaction, _connectionPool,
                                                     Node.getDocument(iRequest));

                // Wraps the ruleset node in a new dataset element and returns the wrapper.
                // testRuleExecution depends on this shape: it reads the ruleset as the dataset's
                // first child element.
                int dataset = Node.getDocument(iRequest).createElement("dataset");

                Node.appendToChildren(ruleSet, dataset);
                return dataset;
            } catch (SOAPFault e) {
                Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                           AlertMessages.DATABASE_READ_FAILED,
                                                           new Object[] { "GetRuleset" });
                soapfault.getDetail().addDetailEntry(e);
                return 0;
            } 
        }
    }

    /**
     * This method returns the rule object for the requested rule name and version
     *
     * @param   iRequest
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRuleByIdAndVersion(int iRequest, String stUser, String stOrganization,
                                      DBTransaction dbTransaction, BodyBlock response)
    {
        // Both values fall back to the empty string and are trimmed, so an element that holds only
        // spaces counts as missing in the checks below.
        String sRuleId = Node.getDataElementNS(iRequest, "ruleid", "*", "").trim();
        String sVersion = Node.getDataElementNS(iRequest, "version", "*", "").trim();

        // The id is checked before the version, so a request missing both reports only the ruleid.
        if ((sRuleId == null) || sRuleId.equals("")) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "ruleid", "GetRuleByIdAndVersion/ruleid" });
            return 0;
        } else if ((sVersion == null) || sVersion.equals("")) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "version",
                                                    "GetRuleByIdAndVersion/version" });
            return 0;
        } else {
            float fVersion = 0.0F;

            try {
                // The version is parsed as a float, so "1" and "1.0" select the same version,
                // while text such as "v2" gives an INVALID_DATA fault whose expected type is
                // "number".
                fVersion = Float.parseFloat(sVersion);
            } catch (NumberFormatException oNFE) {
                response.createSOAPFault(Fault.Codes.CLIENT,
                                         AlertMessages.INVALID_DATA_IN_REQUEST,
                                         new Object[] { "version", "GetRuleByIdAndVersion/version", "number" });
                return 0;
            }

            Rule[] rules = null;

            dbTransaction.getReadConnection();

            try {
                rules = RuleManager.getRuleByIdAndVersion(sRuleId, fVersion,
                                                          dbTransaction.getReadConnection());
            } catch (SOAPFault e) {
                Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                           AlertMessages.DATABASE_READ_FAILED,
                                                           new Object[] { "GetRuleByIdAndVersion" });
                soapfault.getDetail().addDetailEntry(e);
                return 0;
            }

            // Converts the Rule array into tuple XML through RuleManager; this is the same final
            // step as in the other rule read handlers.
            return RuleManager.prepareTuples(rules);
        }
    }

    /**
     * This method returns rules created by the rule owner.
     *
     * @param   iRequest
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRulesByOwner(int iRequest, String stUser, String stOrganization,
                                DBTransaction dbTransaction, BodyBlock response)
    {
        // This lookup has no namespace wildcard and uses null as its default, which makes it
        // possible to tell a missing ruleowner element (null) from an empty one ("").
        String stRuleOwner = Node.getDataElement(iRequest, "ruleowner", null);
        boolean filter = true;

        if (stUser.equals(stRuleOwner)) {
            filter = false;
        }

        // A missing owner falls back to the calling user, so a bare GetRulesByOwner request
        // returns the caller's own rules, while an owner element that is present but empty is a
        // client fault.
        if (stRuleOwner == null) {
            filter = false;
            stRuleOwner = stUser;
        } else if ("".equals(stRuleOwner)) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "ruleowner",
                                                    "GetRulesByOwner/ruleowner" });
            return 0;
        }

        Rule[] rules = null;

        try {
            // Rules are looked up by owner only; the caller's organization is not passed here.
            rules = RuleManager.getRulesByOwner(stRuleOwner, dbTransaction.getReadConnection());
        } catch (SOAPFault e) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "GetRulesByOwner" });
            soapfault.getDetail().addDetailEntry(e);
            return 0;
        }

        return RuleManager.prepareTuples(rules);
    }

    /**
     * This method returns rules belonging to a single rulegroupid.
     *
     * @param   iRequest
     * @param   user
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRulesByRuleGroupId(int iRequest, String user, String stOrganization,
                                      DBTransaction dbTransaction, BodyBlock response)
    {
        // Null is the default, so a missing element and an empty one are both caught by the
        // following check.
        String stRuleGroupId = Node.getDataElementNS(iRequest, "rulegroupid", "*", null);

        if ((stRuleGroupId == null) || "".equals(stRuleGroupId)) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rulegroupid",
                                                    "GetRulesByRuleGroupId/rulegroupid" });
            return 0;
        } else {
            Rule[] rules = null;

            try {
                // Any SOAPFault from the database read becomes a SERVER DATABASE_READ_FAILED
                // fault, with the original fault attached as detail.
                rules = RuleManager.getByRuleGroupId(stRuleGroupId,
                                                     dbTransaction.getReadConnection());
            } catch (SOAPFault e) {
                Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                           AlertMessages.DATABASE_READ_FAILED,
                                                           new Object[] { "GetRulesByRuleGroupId" });
                soapfault.getDetail().addDetailEntry(e);
                return 0;
            }

            return RuleManager.prepareTuples(rules);
        }
    }

    /**
     * This method returns and array of rule object from the database which matches the organization
     *
     * @param   iRequest
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRulesByOrganization(int iRequest, String stUser, String stOrganization,
                                       DBTransaction dbTransaction, BodyBlock response)
    {
        // The organization element is optional; when it is absent, the organization derived from
        // the caller's DN is used, so callers may ask for another organization's rules by naming
        // it.
        String organization = Node.getDataElementNS(iRequest, "organization", "*", stOrganization);
        Rule[] rules = null;

        try {
            rules = RuleManager.getByOrganization(organization, dbTransaction.getReadConnection());
        } catch (SOAPFault e) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "GetRulesByOrganization" });
            soapfault.getDetail().addDetailEntry(e);
            return 0;
        }

        return RuleManager.prepareTuples(rules);
    }

    /**
     * This method returns an array of rule group objects which were created by this organization.
     *
     * @param   iRequest
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRuleGroupsByOrganization(int iRequest, String stUser, String stOrganization,
                                            DBTransaction dbTransaction, BodyBlock response)
    {
        // Same defaulting as getRulesByOrganization: a missing organization element means the
        // caller's own organization. The lookup goes through the shared RuleGroupManager instance.
        String organization = Node.getDataElementNS(iRequest, "organization", "*", stOrganization);
        RuleGroup[] ruleGroups = null;

        try {
            ruleGroups = _oRuleGroupManager.getByOrganization(organization,
                                                              dbTransaction.getReadConnection());
        } catch (SOAPFault e) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "GetRuleGroupsByOrganization" });
            soapfault.getDetail().addDetailEntry(e);
            return 0;
        }

        return _oRuleGroupManager.prepareTuples(ruleGroups);
    }

    /**
     * This method is used to retrieve rules from the database for a particular ruletype and a given rule template id
     *
     * @param   iRequest
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRulesByTypeAndTemplateId(int iRequest, String stUser, String stOrganization,
                                            DBTransaction dbTransaction, BodyBlock response)
    {
        // Only ruletype is required. templateid may be missing and is then passed on as null,
        // which leaves its handling to RuleManager.getByTypeAndTemplate.
        String sRuleType = Node.getDataElementNS(iRequest, "ruletype", "*", null);
        String sTemplateId = Node.getDataElementNS(iRequest, "templateid", "*", null);

        if ((sRuleType == null) || sRuleType.equals("")) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "ruletype",
                                                    "GetRulesByTypeAndTemplateId/ruletype" });
            return 0;
        } else {
            Rule[] rules = null;

            try {
                // The calling user is passed along with type and template, so the query can depend
                // on who is asking.
                rules = RuleManager.getByTypeAndTemplate(sRuleType, sTemplateId, stUser,
                                                         dbTransaction.getReadConnection());
            } catch (SOAPFault e) {
                Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                           AlertMessages.DATABASE_READ_FAILED,
                                                           new Object[] { "GetRulesByTypeAndTemplateId" });
                soapfault.getDetail().addDetailEntry(e);
                return 0;
            }

            return RuleManager.prepareTuples(rules);
        }
    }

    /**
     * <p>This method is used to retrieve rules by RuleTemplate Name
     * GetRulesByRuleTemplateName</p>
     *
     * @param   iRequest
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRulesByRuleTemplateName(int iRequest, String stUser, String stOrganization,
                                           DBTransaction dbTransaction, BodyBlock response)
    {
        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Processing get rules by RuleTemplateName ...");
        }

        // Null default: a missing ruletemplatename and an empty one both produce the MISSING_DATA
        // fault below.
        String stRuleTemplateName = Node.getDataElementNS(iRequest, "ruletemplatename", "*", null);

        if ((stRuleTemplateName == null) || stRuleTemplateName.equals("")) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "ruletemplatename",
                                                    "GetRulesByRuleTemplateName/ruletemplatename" });
            return 0;
        } else {
            Rule[] rules = null;

            try {
                // The lookup takes only the template name and a read connection, not the caller's
                // organization.
                rules = RuleManager.getRulesByRuleTemplateName(stRuleTemplateName,
                                                               dbTransaction.getReadConnection());
            } catch (SOAPFault e) {
                Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                           AlertMessages.DATABASE_READ_FAILED,
                                                           new Object[] { "GetRulesByRuleTemplateName" });
                soapfault.getDetail().addDetailEntry(e);
                return 0;
            }

            return RuleManager.prepareTuples(rules);
        }
    }

    /**
     * This method is to retrieve rules based on the rule template ID.
     *
     * @param   iGetNode
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int getRulesByTemplateID(int iGetNode, String stUser, String stOrganization,
                                     DBTransaction dbTransaction, BodyBlock response)
    {
        logger.log(Severity.DEBUG, "Processing get rules by templateid ....");

        // Reached through getResponse under the request name GetRulesByTemplateId; the templateid
        // element is required.
        String stTemplateId = Node.getDataElementNS(iGetNode, "templateid", "*", null);

        if ((stTemplateId == null) || stTemplateId.equals("")) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "templateid", "GetRulesByTemplateID/templateid" });
            return 0;
        } else {
            Rule[] rules = null;

            try {
                // Unlike the lookup by template name, this one is limited to the caller's
                // organization.
                rules = RuleManager.getRulesByTemplateID(stTemplateId, stOrganization,
                                                         dbTransaction.getReadConnection());
            } catch (SOAPFault e) {
                Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                           AlertMessages.DATABASE_READ_FAILED,
                                                           new Object[] { "GetRulesByTemplateID" });
                soapfault.getDetail().addDetailEntry(e);
                return 0;
            }

            return RuleManager.prepareTuples(rules);
        }
    }

    /**
     * This method is used to copy the rules.
     *
     * @param   iRequest
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int copyRules(int iRequest, String stUser, String stOrganization,
                          DBTransaction dbTransaction, BodyBlock response)
    {
        String stSourceUriBinding = null;
        String stTargetUriBinding = null;

        // Both bindings are looked up as direct children of the CopyRules request element. A
        // result of 0 means the element is absent, and each missing element is reported on its
        // own.
        int iSourceUriBinding = RuleXPathUtil.firstMatch(iRequest,
                                                         "self::re:CopyRules/re:sourceuribinding");
        int iTargetUriBinding = RuleXPathUtil.firstMatch(iRequest,
                                                         "self::re:CopyRules/re:targeturibinding");

        if (iSourceUriBinding == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "sourceuribinding",
                                                    "CopyRules/sourceuribinding" });
            return 0;
        } else if (iTargetUriBinding == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "targeturibinding",
                                                    "CopyRules/targeturibinding" });
            return 0;
        }

        // An element that is present but has no data yields null and is reported as missing data,
        // so an empty sourceuribinding element fails just like an absent one.
        stSourceUriBinding = Node.getDataWithDefault(iSourceUriBinding, null);

        if (stSourceUriBinding == null) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "sourceuribinding",
                                                    "CopyRules/sourceuribinding" });
            return 0;
        }

        stTargetUriBinding = Node.getDataWithDefault(iTargetUriBinding, null);

        if (stTargetUriBinding == null) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "targeturibinding",
                                                    "CopyRules/targeturibinding" });
            return 0;
        }

        int result = 0;

        try {
            // The repository performs the copy inside the caller's transaction and returns how
            // many rules were copied.
            result = oRuleRepository.copyRules(stSourceUriBinding, stTargetUriBinding, stUser,
                                               stOrganization, dbTransaction);

            // For example, a copy of 3 rules returns the element <result>Number of rules copied
            // 3</result>.
            return Converter.getNode("<result>Number of rules copied " + result + "</result>");
        } catch (RepositoryException fault) {
            // A RepositoryException becomes a CLIENT fault. Control then reaches the final return
            // with result still 0, because the assignment never completed, so no result node is
            // produced.
            Fault soapFault = response.createSOAPFault(Fault.Codes.CLIENT,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "CopyRules", "rule" });
            soapFault.getDetail().addDetailEntry(fault);
        }

        return result;
    }

    /**
     * This method is used to add a rule to the database
     *
     * @param   iAddRule
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int addRule(int iAddRule, String stUser, String stOrganization,
                        DBTransaction dbTransaction, BodyBlock response)
    {
        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Processing add rule request....");
        }

        // The rule to insert must be at AddRule/tuple/new/rule; any other placement is a
        // MISSING_DATA fault.
        int iNewTuple = RuleXPathUtil.firstMatch(iAddRule, "self::re:AddRule/re:tuple/re:new/rd:rule");

        if (iNewTuple == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rule", "AddRule/tuple/new/rule" });
            return 0;
        }

        // The public overload does the work and signals problems by throwing. This wrapper
        // converts each exception type into a fault on the response and returns 0.
        try {
            return addRule(iNewTuple, stUser, stOrganization, dbTransaction);
        } catch (SOAPFault sf) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "insert", "rule" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        } catch (InvalidDateFormat e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.INVALID_DATA_IN_REQUEST,
                                     new Object[] { e.getDateDescription(),
                                                    "AddRule/tuple/old/rule",
                                                    "yyyy-MM-dd'T'HH:mm:ss.S" });
            return 0;
        } catch (Exception e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.ILLEGAL_ARGUMENT,
                                     new Object[] { e.getMessage(),
                                                    "AddRule/tuple/new/rule" });
            return 0;
        }
    }

    /**
     * Inserts one rule from an XML node and returns a result node. It throws instead of writing
     * faults, so it can be called without a response BodyBlock, for example with a transaction
     * from createTransaction.
     */
    public int addRule(int iNewTuple, String stUser, String stOrganization, DBTransaction dbTransaction)
        throws SOAPFault, IllegalArgumentException, ConstraintViolationException, InvalidExpressionException,
        TriggerNotFoundException, InvalidDateFormat
    {
        // Unmarshals the node in insert mode for the given user, then stamps the caller's
        // organization and the modifying user on the rule before any date checks.
        Rule oRule = RuleMarshaller.xmlToObject(iNewTuple, RuleMarshaller.INSERT, stUser);
        oRule.setOrgContext(stOrganization);
        oRule.setModifiedBy(stUser);

        // The modified timestamp is the earlier of now and the effective date. An effective date
        // set for tomorrow gives a modifiedOn of now, while an effective date from last year gives
        // a modifiedOn equal to that date.
        Date eDate = oRule.getEffectiveDate();
        Date cDate = new Date();

        if (cDate.getTime() < eDate.getTime()) {
            oRule.setModifiedOn(cDate);
        } else {
            oRule.setModifiedOn(eDate);
        }

        oRule.getRuleID();

        Date dExpiry = oRule.getExpiryDate();

        // The expiry date is compared with the effective date, not with modifiedOn. An expiry
        // earlier than the effective date is rejected, an equal one passes, and a missing expiry
        // skips the check.
        if ((dExpiry != null) && ((dExpiry.getTime() < oRule.getEffectiveDate().getTime()))) {
            throw new IllegalArgumentException("Expiry date-time should be greater than effective or current date-time");
        }

        try {
            // The insert runs on the transaction's write connection, using the request's document
            // and the audit text "Rule Created". A count of 0 is turned into a SOAPFault so that
            // callers see a failed insert.
            int iInsertCount = RuleManager.insert(oRule, stUser, dbTransaction
                                                  .getWriteConnection(), true, Node
                                                  .getDocument(iNewTuple), "Rule Created");

            if (iInsertCount == 0) {
                throw new SOAPFault("Server.Error", "Failed to insert rule");
            }
        } catch (SOAPFault e) {
            if (logger.isEnabled(Severity.ERROR)) {
                logger.log(Severity.ERROR, e);
            }

            // On failure the rule is cleaned up before the fault is rethrown, so the catch does
            // not leave the Rule object uncleaned.
            oRule.cleanUp();
            throw e;
        }

        // The cache is refreshed only after a successful insert, and before cleanUp, because
        // refresh reads the rule's type, triggers and organization.
        refresh(oRule);
        oRule.cleanUp(); 

        // The new rule is returned inside an <old> element, the same tuple shape used by the
        // update and delete responses.
        StringBuffer sbResponse = new StringBuffer();
        sbResponse.append("<result><tuple><old>");
        sbResponse.append(oRule.toXMLString());
        sbResponse.append("</old></tuple></result>");

        return Converter.getNode(sbResponse.toString());
    }

    /**
     * When a rule is added or deleted refresh the rule and synchronizes cache accross the network
     *
     * @param   rule
     */
    private void refresh(Rule rule)
    {
        // Null rules are ignored, and rules of type "template" (matched in any letter case) skip
        // both the cache clearing and the broadcast.
        if (null != rule) {

            if ("template".equalsIgnoreCase(rule.getRuleType())) {
                return;
            }

            // A rule with no trigger array clears nothing and publishes nothing.
            RuleTrigger[] oRuleTrigger = rule.getTriggers();

            if (null != oRuleTrigger) {

                for (int i = 0; i < oRuleTrigger.length; i++) {
                    // For each trigger, three RulesetCache entries are cleared: one for each of
                    // the keys "1", "2" and "3", for the trigger's template id, organization and
                    // rule type. A rule with two triggers therefore clears six entries.
                    RulesetCache.clear("" +oRuleTrigger[i].getTemplateId(), rule.getOrgContext(), rule.getRuleType(), "1");
                    RulesetCache.clear("" +oRuleTrigger[i].getTemplateId(), rule.getOrgContext(), rule.getRuleType(), "2");
                    RulesetCache.clear("" +oRuleTrigger[i].getTemplateId(), rule.getOrgContext(), rule.getRuleType(), "3");
                }

                // Once all local entries are cleared, one network message covers every trigger of
                // the rule.
                synchronizeCache(rule);
            }
        }
    }

    /**
     * synchronize cache accross the network
     *
     * @param   rule rule object
     */
    private void synchronizeCache(Rule rule)
    {
        if (null == rule)
            return;

        String stNetwork = "true";

        if (stNetwork.equals("true")) {

            RuleTrigger[] oRuleTrigger = rule.getTriggers();

            if (null != oRuleTrigger) {

                // The message carries the repository's DEFAULTDB property, so it relies on the
                // static repository having been initialized.
                String msg =
                    "<message " + " component=\"rule\"" + " defaultDB=\"" +
                    oRuleRepository.getProperty(RuleRepositoryProperties.DEFAULTDB) + "\">";

                msg += "<refreshRulesetCache>";

                // For triggers with template ids 10 and 20, organization o=org1 and type t, the
                // body is
                // <refreshRulesetCache><templateid>10</templateid><templateid>20</templateid><organization>o=org1</organization><ruletype>t</ruletype></refreshRulesetCache>.
                for (int i = 0; i < oRuleTrigger.length; i++) {
                    msg += "<templateid>" + oRuleTrigger[i].getTemplateId() + "</templateid>";
                }

                msg += "<organization>" + rule.getOrgContext() + "</organization>";
                msg += "<ruletype>" + rule.getRuleType() + "</ruletype>";

                msg += "</refreshRulesetCache></message>";

                if (logger.isEnabled(Severity.DEBUG)) {
                    logger.log(Severity.DEBUG, "Publishing message to network ..." + msg);
                }

                // The message is published through the static RuleNetworkManager call; no instance
                // of the ruleNetworkManager field is used.
                RuleNetworkManager.publishToNetwork(msg);
            }
        }
    }

    /**
     * synchronize cache accross the network
     *
     * @param   ruleGroupId rule group id
     */
    private void synchronizeCache(String ruleGroupId)
    {
        if (null == ruleGroupId)
            return;

        // Same message envelope as for rules, but the body names only the rule group id, for
        // changes that affect a group rather than individual triggers.
        String msg =
            "<message " + " component=\"rule\"" + " defaultDB=\"" +
            oRuleRepository.getProperty(RuleRepositoryProperties.DEFAULTDB) + "\">";

        msg += "<refreshRulesetCache>";
        msg += "<rulegroupid>" + ruleGroupId + "</rulegroupid>";
        msg += "</refreshRulesetCache></message>";

        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Publishing message to network ..." + msg);
        }

        RuleNetworkManager.publishToNetwork(msg);
    }

    /**
     * This method is used to update a rule in the database
     *
     * @param   iUpdateRule
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int updateRule(int iUpdateRule, String stUser, String stOrganization,
                           DBTransaction dbTransaction, BodyBlock response)
    {
        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Processing update rule ....");
        }

        // The write connection is taken up front because both the marshalling of the old rule and
        // the final write use it.
        WCPDBConnection oWriteConnection = dbTransaction.getWriteConnection();
        // The old and new rule must both be present under UpdateRule/tuple. A result of 0 or below
        // is treated as missing, and the old rule is checked first.
        int iOldRule = RuleXPathUtil.firstMatch(iUpdateRule,
                                                "self::re:UpdateRule/re:tuple/re:old/rd:rule");
        int iNewRule = RuleXPathUtil.firstMatch(iUpdateRule,
                                                "self::re:UpdateRule/re:tuple/re:new/rd:rule");

        if (iOldRule <= 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rule", "UpdateRule/tuple/old/rule" });
            return 0;
        } else if (iNewRule <= 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rule", "UpdateRule/tuple/new/rule" });
            return 0;
        }

        Rule oRuleOld;

        try {
            // The old rule is unmarshalled through oldXmlToObject with the write connection, which
            // gives a different conversion path from the new rule's. IllegalArgumentException and
            // date-format errors become client faults, and a SOAPFault becomes a server fault.
            oRuleOld = RuleMarshaller.oldXmlToObject(iOldRule, stUser, oWriteConnection);
        } catch (IllegalArgumentException e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.ILLEGAL_ARGUMENT,
                                     new Object[] { e.getMessage(),
                                                    "UpdateRule/tuple/new/rule" });
            return 0;
        } catch (InvalidDateFormat e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.INVALID_DATA_IN_REQUEST,
                                     new Object[] { e.getDateDescription(),
                                                    "UpdateRule/tuple/old/rule",
                                                    "yyyy-MM-dd'T'HH:mm:ss.S" });
            return 0;
        } catch (SOAPFault sf) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "update", "rule" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        }

        Rule oRuleNew;

        try {
            // The new rule is unmarshalled in update mode. Constraint and argument errors both
            // become ILLEGAL_ARGUMENT client faults that carry the exception message.
            oRuleNew = RuleMarshaller.xmlToObject(iNewRule, RuleMarshaller.UPDATE, stUser);
        } catch (ConstraintViolationException e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.ILLEGAL_ARGUMENT,
                                     new Object[] { e.getMessage(),
                                                    "UpdateRule/tuple/new/rule" });
            return 0;
        } catch (IllegalArgumentException e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.ILLEGAL_ARGUMENT,
                                     new Object[] { e.getMessage(),
                                                    "UpdateRule/tuple/new/rule" });
            return 0;
        } catch (InvalidDateFormat e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.INVALID_DATA_IN_REQUEST,
                                     new Object[] { e.getDateDescription(),
                                                    "UpdateRule/tuple/old/rule",
                                                    "yyyy-MM-dd'T'HH:mm:ss.S" });
            return 0;
        }

        // The rule id and version identify the row being changed, so neither may differ between
        // old and new. A mismatch in either is a MODIFICATION_NOT_ALLOWED fault, and no database
        // write happens.
        if (!oRuleOld.getRuleID().equals(oRuleNew.getRuleID())) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MODIFICATION_NOT_ALLOWED,
                                     new Object[] { "ruleid", "rule" });
            return 0;
        }

        if (!oRuleOld.getVersion().equals(oRuleNew.getVersion())) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MODIFICATION_NOT_ALLOWED,
                                     new Object[] { "version", "rule" });
            return 0;
        }

        // Both rules take the caller's organization, because refresh in the finally block reads it
        // from each rule. The new rule is stamped with the current time and the caller as
        // modifier.
        oRuleOld.setOrgContext(stOrganization);
        oRuleNew.setOrgContext(stOrganization);
        oRuleNew.setModifiedOn(new Date());
        oRuleNew.setModifiedBy(stUser);

        try {
            // Rules in the "isv" space are never changed in place; a copy in the "organization"
            // space is inserted instead. Other rules are updated directly.
            if (oRuleOld.getSpace().equals("isv")) {
                // Compares the old rule's formatted modified timestamp with the stored row. A
                // return of 0 means the row no longer matches what the caller read, and the result
                // is a "Tuple changed by other user" fault.
                if (RuleManager.getRule(oRuleNew.getRuleID(), oRuleNew.getVersion(), oRuleOld
                                        .getFormattedModifiedOn(), dbTransaction
                                        .getReadConnection()) == 0) {
                    throw new SOAPFault("Client.Error", "Tuple changed by other user");
                } else {
                    // The copy gets a new GUID as its rule id, and every trigger is re-pointed to
                    // it so that the inserted triggers belong to the copy.
                    String newRuleID = Native.createGuid().toString();
                    oRuleNew.setRuleID(newRuleID);

                    RuleTrigger[] ruleTriggers = oRuleNew.getTriggers();

                    for (int i = 0; i < ruleTriggers.length; i++) {
                        ruleTriggers[i].setRuleId(newRuleID);
                    }

                    // The copy records the isv rule's id and version as its parent and moves to
                    // the "organization" space, so a later update of the copy takes the in-place
                    // branch.
                    oRuleNew.setParentRuleId(oRuleOld.getRuleID());
                    oRuleNew.setParentRuleVersion(oRuleOld.getVersion());
                    oRuleNew.setSpace("organization");

                    if (RuleManager.insert(oRuleNew, stUser, oWriteConnection, true, Node
                                           .getDocument(iNewRule), "Rule Created") == 0) {
                        throw new SOAPFault("Server.Error", "Failed to insert rule");
                    }
                }
            } else {
                // The in-place update passes the old timestamp and the old triggers, which lets
                // RuleManager check for a concurrent change and replace the previous triggers.
                RuleManager.update(oRuleNew, oRuleOld.getFormattedModifiedOn(),
                                   oRuleOld.getTriggers(), stUser, oWriteConnection, Node
                                   .getDocument(iNewRule));
            }
        } catch (SOAPFault sf) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "update", "rule" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        } finally {
            // The finally block runs on success and also after a fault has been recorded, so
            // caches are cleared for both the old and the new trigger sets and both rules are
            // cleaned up on every exit after marshalling.
            refresh(oRuleOld);

            refresh(oRuleNew);
            oRuleOld.cleanUp();
            oRuleNew.cleanUp();
        }

        // The response holds the new rule inside an <old> element. For an isv update this is the
        // organization copy with its new GUID.
        StringBuffer sbReturn = new StringBuffer();
        sbReturn.append("<result><tuple><old>");
        sbReturn.append(oRuleNew.toXMLString());
        sbReturn.append("</old></tuple></result>");

        return Converter.getNode(sbReturn.toString());
    }

    /**
     * This method is used to delete a rule from the database
     *
     * @param   iDeleteRule
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int deleteRule(int iDeleteRule, String stUser, String stOrganization,
                           DBTransaction dbTransaction, BodyBlock response)
    {
        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Processing add rule request....");
        }

        // The rule to delete must be at DeleteRule/tuple/old/rule.
        int iOldTuple = RuleXPathUtil.firstMatch(iDeleteRule,
                                                 "self::re:DeleteRule/re:tuple/re:old/rd:rule");

        if (iOldTuple == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rule", "Delete/tuple/old/rule" });
            return 0;
        }

        try {
            // The public overload does the deletion; each exception it throws is mapped to a
            // SERVER or CLIENT fault here.
            return deleteRule(iOldTuple, stUser, stOrganization, dbTransaction);
        } catch (SOAPFault sf) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "delete", "rule" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        } catch (IllegalArgumentException e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.ILLEGAL_ARGUMENT,
                                     new Object[] { e.getMessage(),
                                                    "DeleteRule/tuple/old/rule" });
            return 0;
        } catch (InvalidDateFormat e) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.INVALID_DATA_IN_REQUEST,
                                     new Object[] { e.getDateDescription(),
                                                    "DeleteRule/tuple/old/rule",
                                                    "yyyy-MM-dd'T'HH:mm:ss.S" });
            return 0;
        }
    }
    
    /**
     * Deletes one rule from its XML node and returns a result node; failures are thrown, not
     * written to a response.
     */
    public int deleteRule(int iOldTuple, String stUser, String stOrganization, DBTransaction dbTransaction)
                    throws SOAPFault, IllegalArgumentException, InvalidDateFormat
    {

        WCPDBConnection owriteConnection = dbTransaction.getWriteConnection();

        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Processing delete rule ....");
        }

        // The old rule node is unmarshalled against the write connection, and the caller's
        // organization is then set on it for the cache refresh.
        Rule oRule = RuleMarshaller.oldXmlToObject(iOldTuple, stUser, owriteConnection);
        oRule.setOrgContext(stOrganization);

        try {
            // Rules in the "isv" space cannot be deleted. The attempt is raised as a SOAPFault, so
            // it is logged and the rule cleaned up like any other failure.
            if (oRule.getSpace().equals("isv")) {
                throw new SOAPFault("Server.Error", "Deletion of ISV rule not allowed.");
            } else {
                // A delete count of 0 is reported as "Data modified by other user", which means
                // the stored row did not match the supplied old rule.
                if (RuleManager.delete(oRule, stUser, owriteConnection, Node.getDocument(iOldTuple),
                                       "Rule deleted.") == 0) {
                    throw new SOAPFault("Server.Error", "Data modified by other user");
                }
            }
        } catch (SOAPFault sf) {
            if (logger.isEnabled(Severity.ERROR)) {
                logger.log(Severity.ERROR, sf);
            }

            oRule.cleanUp();
            throw sf;
        }

        // A successful delete returns an empty <old> element inside the result tuple, with no rule
        // XML.
        StringBuffer sbReturn = new StringBuffer();
        sbReturn.append("<result><tuple><old>");

        sbReturn.append("</old></tuple></result>");

        // The cache is refreshed only after the delete succeeds, and before cleanUp, because
        // refresh reads the rule's triggers.
        refresh(oRule);
        oRule.cleanUp();
        return Converter.getNode(sbReturn.toString());
    }

    /**
     * This method is used to update an existing rule group
     *
     * @param   iUpdateRuleGroup
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int updateRuleGroup(int iUpdateRuleGroup, String stUser, String stOrganization,
                                DBTransaction dbTransaction, BodyBlock response)
    {
        // Both the old and the new rule group are looked up as rulegroup elements in the re
        // namespace under UpdateRuleGroup/tuple.
        int iOldRuleGroup = RuleXPathUtil.firstMatch(iUpdateRuleGroup,
                                                     "self::re:UpdateRuleGroup/re:tuple/re:old/re:rulegroup");
        int iNewRuleGroup = RuleXPathUtil.firstMatch(iUpdateRuleGroup,
                                                     "self::re:UpdateRuleGroup/re:tuple/re:new/re:rulegroup");

        if (iOldRuleGroup == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rulegroup",
                                                    "UpdateRuleGroup/tuple/old/rulegroup" });
            return 0; 
        } else if (iNewRuleGroup == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rulegroup",
                                                    "UpdateRuleGroup/tuple/new/rulegroup" });
            return 0;
        }

        // The old group is unmarshalled in DELETE mode for the calling user.
        RuleGroup oRuleGroupOld = RuleGroupMarshaller.xmlToObject(iOldRuleGroup,
                                                                  RuleGroupMarshaller.DELETE, stUser,
                                                                  stOrganization);
        // The new group takes its owner from the old group, not from the caller, so an update by
        // another user keeps the original owner.
        RuleGroup oRuleGroupNew = RuleGroupMarshaller.xmlToObject(iNewRuleGroup,
                                                                  RuleGroupMarshaller.UPDATE,
                                                                  oRuleGroupOld
                                                                  .getRuleGroupOwner(),
                                                                  stOrganization);

        // The group id may not change in an update; a mismatch faults before any write.
        if (!oRuleGroupOld.getRuleGroupID().equals(oRuleGroupNew.getRuleGroupID())) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MODIFICATION_NOT_ALLOWED,
                                     new Object[] { "rulegroupid",
                                                    "rulegroup" });
            return 0;
        }

        try {
            // An update count of 0 is treated as a concurrent change and reported as
            // MODIFIED_BY_OTHER_USER, not as a database failure.
            if (_oRuleGroupManager.update(oRuleGroupOld, oRuleGroupNew,
                                          dbTransaction.getWriteConnection(), Node
                                          .getDocument(iNewRuleGroup)) == 0) {
                response.createSOAPFault(Fault.Codes.CLIENT,
                                         AlertMessages.MODIFIED_BY_OTHER_USER,
                                         new Object[] { "rulegroup" });
                return 0;
            }
        } catch (SOAPFault e) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.CLIENT,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "update", "rulegroup" });
            soapfault.getDetail().addDetailEntry(e);
            return 0;
        }

        // Cached rulesets are cleared and a refresh is broadcast only when the group priority
        // changed; other field changes leave the caches untouched.
        if (oRuleGroupOld.getRuleGroupPriority() != oRuleGroupNew.getRuleGroupPriority()) {
            RulesetCache.clear(String.valueOf(oRuleGroupNew.getRuleGroupID()));
            synchronizeCache(String.valueOf(oRuleGroupNew.getRuleGroupID()));
        }

        // The updated group is returned inside an <old> element.
        StringBuffer sbResponse = new StringBuffer();
        sbResponse.append("<result><tuple><old>");
        sbResponse.append(oRuleGroupNew.toXMLString());
        sbResponse.append("</old></tuple></result>");

        return Converter.getNode(sbResponse.toString());
    }

    /**
     * This method is used to delete an existing rule group from the database
     *
     * @param   iDeleteRuleGroup
     * @param   stUser
     * @param   stOrganization
     * @param   dbTransaction
     * @param   response
     *
     * @return
     */
    private int deleteRuleGroup(int iDeleteRuleGroup, String stUser, String stOrganization,
                                DBTransaction dbTransaction, BodyBlock response)
    {
        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Processing delete rule group ...");
        }

        // The group to delete must be a re:rulegroup element under DeleteRuleGroup/tuple/old. A
        // result of 0 or below counts as missing.
        int iOldRuleGroup = RuleXPathUtil.firstMatch(iDeleteRuleGroup,
                                                     "self::re:DeleteRuleGroup/re:tuple/re:old/re:rulegroup");

        if (iOldRuleGroup <= 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rulegroup",
                                                    "DeleteRuleGroup/tuple/old/rulegroup" });
            return 0;
        }

        try {
            // A SOAPFault from the deletion becomes a CLIENT fault here, unlike rule deletion,
            // where it becomes a SERVER fault.
            return deleteRuleGroup(iOldRuleGroup, stUser, stOrganization, dbTransaction);
        } catch (SOAPFault sf) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.CLIENT,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "delete", "rulegroup" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        }
    }
    
    /**
     * Deletes one rule group and returns its XML wrapped in an <old> element; database failures
     * are thrown as SOAPFault.
     */
    public int deleteRuleGroup(int iOldRuleGroup, String stUser, String stOrganization, DBTransaction dbTransaction) 
     throws SOAPFault
    {
        // The group is unmarshalled in DELETE mode with the caller's user and organization, and
        // the organization context is then set on it explicitly.
        RuleGroup oRuleGroup = RuleGroupMarshaller.xmlToObject(iOldRuleGroup,
                RuleGroupMarshaller.DELETE, stUser, stOrganization);
        oRuleGroup.setOrgContext(stOrganization);

        _oRuleGroupManager.delete(oRuleGroup, dbTransaction.getWriteConnection(), Node
                .getDocument(iOldRuleGroup));

        // After the delete, the local cache entry keyed by the group id is cleared, and the same
        // id is published so other nodes clear theirs.
        RulesetCache.clear(String.valueOf(oRuleGroup.getRuleGroupID()));
        synchronizeCache(String.valueOf(oRuleGroup.getRuleGroupID()));

        StringBuffer sbResponse = new StringBuffer();
        sbResponse.append("<result><tuple><old>");
        sbResponse.append(oRuleGroup.toXMLString());
        sbResponse.append("</old></tuple></result>");

        return Converter.getNode(sbResponse.toString());
    
    }

    /**
     * Create rule group method
     *
     * @param   iRequest         Request Node
     * @param   stUser           User name
     * @param   stOrganization   Organiazation nane
     * @param   dbTransaction    DBTransaction
     * @param   response         Response Node
     *
     * @return
     */
    private int createRuleGroup(int iRequest, String stUser, String stOrganization,
                                DBTransaction dbTransaction, BodyBlock response)
    {
        if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Inserting rulegroup");
        }
        
        // The new group must be at CreateRuleGroup/tuple/new/rulegroup.
        int iRuleGroup = RuleXPathUtil.firstMatch(iRequest, "self::re:CreateRuleGroup/re:tuple/re:new/re:rulegroup");
        

        if (iRuleGroup == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rulegroup",
                                                    "CreateRuleGroup/tuple/new/rulegroup" });
            return 0;
        }
        

        try {
            // Insert failures thrown by the public overload become SERVER
            // DATABASE_OPERATION_FAILED faults.
            return createRuleGroup(iRuleGroup, stUser, stOrganization, dbTransaction);
        } catch (SOAPFault sf) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "insert", "rulegroup" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        }
    }

    /**
     * Inserts a rule group from its XML node and returns it inside an <old> element. Unlike group
     * update and delete, no ruleset cache is cleared and nothing is broadcast.
     */
    public int createRuleGroup(int iRuleGroup, String stUser, String stOrganization, DBTransaction dbTransaction)
        throws SOAPFault
    {
        RuleGroup oRuleGroup = RuleGroupMarshaller.xmlToObject(iRuleGroup,
                                                               RuleGroupMarshaller.INSERT,
                                                               stUser, stOrganization);
        
        // The insert uses the transaction's write connection and the request's document.
        _oRuleGroupManager.insert(oRuleGroup, dbTransaction.getWriteConnection(), Node
                                  .getDocument(iRuleGroup));

        StringBuffer sbResponse = new StringBuffer();
        sbResponse.append("<result><tuple><old>");
        sbResponse.append(oRuleGroup.toXMLString());
        sbResponse.append("</old></tuple></result>");

        return Converter.getNode(sbResponse.toString());
    }

    /**
     * Get the rule group owner
     *
     * @param   iRequest         Request node
     * @param   stUser           User
     * @param   stOrganization   Organization name
     * @param   dbTransaction    DB transaction
     * @param   response         Response node
     *
     * @return
     */
    private int getRuleGroupsByOwner(int iRequest, String stUser, String stOrganization,
                                     DBTransaction dbTransaction, BodyBlock response)
    {
        int iResponse = 0;
        boolean filter = true;

        // A missing or empty rulegroupowner falls back to the calling user, so a bare request
        // lists the caller's own groups.
        String stRuleGroupOwner = Node.getDataElementNS(iRequest, "rulegroupowner", "*", null);

        if ((null == stRuleGroupOwner) || "".equals(stRuleGroupOwner)) {
            filter = false;
            stRuleGroupOwner = stUser;
        }

        if (stUser.equals(stRuleGroupOwner)) {
            filter = false;
        }

        try {
            // The owner is trimmed before the lookup, and results are limited to the caller's
            // organization.
            RuleGroup[] ruleGroups = _oRuleGroupManager.getRuleGroupsByOwner(stRuleGroupOwner.trim(),
                                                                             stOrganization,
                                                                             dbTransaction
                                                                             .getReadConnection());
            return _oRuleGroupManager.prepareTuples(ruleGroups);
        } catch (SOAPFault sf) {
            Fault soapfault = response.createSOAPFault(Fault.Codes.CLIENT,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "GetRuleGroupsByOwner" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        }
    }

    /**
     * Get the rule group id
     *
     * @param   iRequest         Request node
     * @param   stUser           User
     * @param   stOrganization   Organizaiton
     * @param   dbTransaction    DB Transaction
     * @param   response         <>Response node</>
     *
     * @return
     */
    private int getRuleGroupById(int iRequest, String stUser, String stOrganization,
                                 DBTransaction dbTransaction, BodyBlock response)
    {
        // The empty-string default means a missing rulegroupid and an empty one both produce the
        // MISSING_DATA fault.
        String stRuleGroupId = Node.getDataElementNS(iRequest, "rulegroupid", "*", "");

        if ((stRuleGroupId == null) || "".equals(stRuleGroupId)) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "rulegroupid",
                                                    "GetRuleGroupById/rulegroupid" });
            return 0;
        } else {

            try {
                return getRuleGroupById(stRuleGroupId, dbTransaction);
            } catch (SOAPFault sf) {
                Fault soapfault = response.createSOAPFault(Fault.Codes.CLIENT,
                                                           AlertMessages.DATABASE_READ_FAILED,
                                                           new Object[] { "GetRuleGroupById" });
                soapfault.getDetail().addDetailEntry(sf);
                return 0;
            }
        }

    }

    /**
     * Looks up a group by id on the read connection and converts the result into tuple XML.
     * SOAPFaults are thrown to the caller.
     */
    public int getRuleGroupById(String stRuleGroupId, DBTransaction dbTransaction)
    throws SOAPFault
    {
        RuleGroup[] ruleGroups = _oRuleGroupManager.getRuleGroup(stRuleGroupId, dbTransaction.getReadConnection());
        return _oRuleGroupManager.prepareTuples(ruleGroups);
    }
    
    
    /**
     * Test the rules
     *
     * @param   iRequest         Request Node
     * @param   stUser           User
     * @param   stOrganization   Organization
     * @param   _connectionPool  DB Connection pool
     * @param   response         Response node
     *
     * @return
     */
    private int testRuleExecution(int iRequest, String stUser, String stOrganization,
                                  DBConnectionPool _connectionPool, BodyBlock response)
    {
        // The objects element is the input data that the rules are evaluated against; the fault
        // text names ApplyRules/objects.
        int iObjects = RuleXPathUtil.firstMatch(iRequest, "self::re:TestRuleExecution/re:objects");

        if (iObjects == 0) {
            response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST,
                                     new Object[] { "objects", "ApplyRules/objects" });
            return 0;
        }

        // The ruleset is read from this same request, so a TestRuleExecution request must also
        // carry ruletypes, template_id and operation. Problems with those values are written to
        // the response as faults and give 0.
        int iRuleset = getRuleset(iRequest, stUser, stOrganization, _connectionPool, response);

        if (iRuleset > 0) {
            // Actions run unless execute_actions is given and is not "true" in some letter case.
            // The flag is passed to the test context.
            boolean executeActions = new Boolean(Node.getDataElementNS(iRequest, "execute_actions",
                                                                       "*", "true")).booleanValue();

            // The interpreter is created on the first test execution and then reused, through the
            // static field, by all later calls.
            if (interpreter == null) {
                interpreter = new CRMLInterpreter();
            }

            try {
                // Evaluates the dataset's first child element, which is the ruleset built by
                // RuleManager, against the objects node. The test context is built from the static
                // repository, the pool, the user and the action flag.
                interpreter.evaluate(Node.getFirstChildElement(iRuleset), iObjects,
                                     new RulesetContextForTestExecution(oRuleRepository,
                                                                        _connectionPool, stUser,
                                                                        executeActions));
            } catch (RuleExecutionException re) {
                // An execution error is recorded as a CLIENT fault, but processing continues, so
                // the report is still built and returned.
                Fault soapfault = response.createSOAPFault(Fault.Codes.CLIENT,
                                                           AlertMessages.EXECUTION_EXCEPTION,
                                                           new Object[] { "test rule" });
                soapfault.getDetail().addDetailEntry(re);
            }
        }

        // The report element is created in the objects node's document and is returned even when
        // no ruleset could be read.
        int iExecutionReport = Node.getDocument(iObjects).createElement("ExecutionReport");

        if (iRuleset > 0) {

            // When the dataset holds a ruleset element, that first child is moved into the report
            // (the range from the first child to itself). Otherwise the report gets a ruleset text
            // element saying no rules are present.
            if (Node.getFirstChildElement(iRuleset) > 0) {
                Node.appendToChildren(Node.getFirstChild(iRuleset),
                                      Node.getFirstChild(iRuleset), iExecutionReport);
            } else {
                Node.createTextElement("ruleset", "no rules present", iExecutionReport);
            }

            // The dataset wrapper is deleted once its content has been moved, so it does not stay
            // in the request document.
            Node.delete(iRuleset);
        }

        // The report is appended as the last child of the objects node, and the returned node is
        // that same report element.
        Node.appendToChildren(iObjects, iObjects, iExecutionReport);

        return iExecutionReport;
    }
    
    
    /**
     * This method is used to get the rule sync configuration for the user.
     * 
     * @param int iRequest - The request node containing the information.
     * @param String sUser - The username of the user.
     * @param String sOrganization - The organization of the user.
     * @param DBTransaction dbTransaction - Transaction used for fetching the rule configuration.
     * @param BodyBlock response - The response object which is being used to create the return types.
     * @return int The node containing the configuration elements.
     */

      private int getRuleSyncUpConfig(int iRequest, String sUser, String sOrganization,
                                         DBTransaction dbTransaction , BodyBlock response)
    {
        // The sync-up configuration is read through a new ConfigRequestHandler on the
        // transaction's read connection.
        ConfigRequestHandler oRequestHandler = new ConfigRequestHandler();
        WCPDBConnection dbConnection = dbTransaction.getReadConnection();
        // A SOAPFault becomes a CLIENT fault, while host-lookup and directory errors become SERVER
        // faults. All three use DATABASE_READ_FAILED and attach the cause as detail.
        try{
            return oRequestHandler.fetchConfigurationFromDB(dbConnection) ;
        }catch(SOAPFault sf){
            Fault soapfault = response.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.DATABASE_READ_FAILED,
                                     new Object[] { "GetRuleSyncUpConfig" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
        }catch(UnknownHostException sf){
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "GetRuleSyncUpConfig" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
            
        }catch(DirectoryException sf){
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "GetRuleSyncUpConfig" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;  
            }         
    }
      
      /**
       * This method is used to update the rule sync configuration for the user.
       * 
       * @param int iRequest - The request node containing the information.
       * @param String sUser - The username of the user.
       * @param String sOrganization - The organization of the user.
       * @param DBTransaction dbTransaction - Transaction used for fetching the rule configuration.
       * @param BodyBlock response - The response object which is being used to create the return types.
       * @return int The node containing the updated configuration elements.
       */
    
      private int updateCoBocSyncUpConfig(int iRequest, String sUser, String sOrganization,
                                            DBTransaction dbTransaction, BodyBlock response)
    {
        // The update runs on the transaction's write connection. Host-lookup and directory errors
        // become SERVER read faults, and a SOAPFault becomes a CLIENT operation fault.
        ConfigRequestHandler oRequestHandler = new ConfigRequestHandler();
        WCPDBConnection dbConnection = dbTransaction.getWriteConnection();
        try{
            return oRequestHandler.updateCoBocSyncUpConfig(iRequest, dbConnection) ;
        }catch(UnknownHostException sf){
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "UpdateRuleSyncUpConfig" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
            
        }catch(DirectoryException sf){
            Fault soapfault = response.createSOAPFault(Fault.Codes.SERVER,
                                                       AlertMessages.DATABASE_READ_FAILED,
                                                       new Object[] { "UpdateRuleSyncUpConfig" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;           
        }catch(SOAPFault sf){
            Fault soapfault = response.createSOAPFault(Fault.Codes.CLIENT,
                                                       AlertMessages.DATABASE_OPERATION_FAILED,
                                                       new Object[] { "Update", "rule sync_up configuration" });
            soapfault.getDetail().addDetailEntry(sf);
            return 0;
          }
    }
  

    /**
     * Returns the pattern array
     *
     * @return
     */
    public String[] getPatterns()
    {
        // Returns the field itself, so changes a caller makes to the array are seen by this
        // instance.
        return stRuleRepositoryPatterns;
    }

    /**
     * Create a DB transaction
     *
     * @return
     */
    public DBTransaction createTransaction()
    {
        // Every transaction uses the static pool set by initialize; if initialize was not called
        // first, the transaction receives a null pool.
        return new DBTransaction(connectionPool);
    }

    /**
     * Commit the transaction
     */
    public void commit()
    {
    }

    /**
     * Abort the transaction
     */
    public void abort()
    {
    }

   
    /**
     * Get the org name from user DN
     *
     * @param   userDN  User dn string
     *
     * @return
     */
    private String getOrgFromUserDN(String userDN)
    {
        // Keeps everything after the comma of the first ",o" in the DN. For example,
        // "cn=user1,cn=users,o=org1,cn=base" gives "o=org1,cn=base". Without ",o", indexOf returns
        // -1, so the start index is 0 and the whole DN is returned.
        return userDN.substring(userDN.indexOf(",o") + 1, userDN.length());
    }

    /**
     * Get the response for the requests
     * 
     * @param request -
     *            The request node
     * @param response -
     *            The response node
     * @param dbManager -
     *            The database manager object for the transaction.
     * @param stUser -
     *            The username of the user.
     * @return boolean If the response has triggered the cancel of the transaction.
     */
    public boolean getResponse(BodyBlock request, BodyBlock response, DBTransaction dbManager,
                               String stUser)
    {
        // The request's own XML node is the input for every handler, and its local name selects
        // the handler.
        int iResponseNode = 0, iRequest = request.getXMLNode();
        String stMethodName = Node.getLocalName(iRequest);
        String stOrganization = "";

        try {
            // A request without a user faults at once and returns true, so the caller treats the
            // transaction as cancelled.
            if (stUser == null) {
                response.createSOAPFault(Fault.Codes.CLIENT,
                                         AlertMessages.MISSING_DATA_IN_REQUEST,
                                         new Object[] { "Owner/Username", stMethodName });
                return true;
            }

            // The organization is taken from the caller's DN once and passed to every handler.
            // GetRuleset recomputes the same value further down.
            stOrganization = getOrgFromUserDN(stUser);

            // The request is dispatched by exact, case-sensitive local name. A name that matches
            // no branch leaves iResponseNode at 0, and so do GetRulesWithTemplate and
            // GetRulesByAttribute.
            if ("CopyRules".equals(stMethodName)) {
                iResponseNode = copyRules(iRequest, stUser, stOrganization, dbManager, response);
            } else if (ST_ADD_RULE.equals(stMethodName)) {
                iResponseNode = addRule(iRequest, stUser, stOrganization, dbManager, response);
            } else if (ST_UPDATE_RULE.equals(stMethodName)) {
                iResponseNode = updateRule(iRequest, stUser, stOrganization, dbManager, response);
            } else if (ST_DELETE_RULE.equals(stMethodName)) {
                iResponseNode = deleteRule(iRequest, stUser, stOrganization, dbManager, response);
            } else if ("GetRulesByOwner".equals(stMethodName)) {
                iResponseNode = getRulesByOwner(iRequest, stUser, stOrganization, dbManager,
                                                response);
            } else if ("GetRulesByRuleGroupId".equals(stMethodName)) {
                iResponseNode = getRulesByRuleGroupId(iRequest, stUser, stOrganization, dbManager,
                                                      response);
            } else if ("GetRulesByTypeAndTemplateId".equals(stMethodName)) {
                iResponseNode = getRulesByTypeAndTemplateId(iRequest, stUser, stOrganization,
                                                            dbManager, response);
            } else if ("GetRulesWithTemplate".equals(stMethodName)) {
                // nothing is done for this method here
            } else if ("GetRulesByRuleTemplateName".equals(stMethodName)) {
                iResponseNode = getRulesByRuleTemplateName(iRequest, stUser, stOrganization,
                                                           dbManager, response);
            } else if ("GetRuleByIdAndVersion".equals(stMethodName)) {
                iResponseNode = getRuleByIdAndVersion(iRequest, stUser, stOrganization, dbManager,
                                                      response);
            } else if ("GetRulesByTemplateId".equals(stMethodName)) {
                iResponseNode = getRulesByTemplateID(iRequest, stUser, stOrganization, dbManager,
                                                     response);
            } else if ("GetRulesByAttribute".equals(stMethodName)) {
                // nothing is done for this method here
            } else if ("GetRulesByOrganization".equals(stMethodName)) {
                iResponseNode = getRulesByOrganization(iRequest, stUser, stOrganization, dbManager,
                                                       response);
            } else if ("GetRuleset".equals(stMethodName)) {
                // Recomputes the organization from the DN; because stUser was already checked for
                // null above, this gives the same value as stOrganization.
                String stOrg = null;

                if (stUser != null) {
                    stOrg = getOrgFromUserDN(stUser);
                }

                // GetRuleset and TestRuleExecution receive the static connection pool instead of
                // the per-request transaction, so their reads do not go through dbManager.
                iResponseNode = getRuleset(iRequest, stUser, stOrg, connectionPool, response);

            } else if (ST_CREATE_RULE_GROUP.equals(stMethodName)) {
                iResponseNode = createRuleGroup(iRequest, stUser, stOrganization, dbManager,
                                                response);
            } else if (ST_UPDATE_RULE_GROUP.equals(stMethodName)) {
                iResponseNode = updateRuleGroup(iRequest, stUser, stOrganization, dbManager,
                                                response);
            } else if (ST_DELETE_RULE_GROUP.equals(stMethodName)) {
                iResponseNode = deleteRuleGroup(iRequest, stUser, stOrganization, dbManager,
                                                response);
            } else if ("GetRuleGroupsByOwner".equals(stMethodName)) {
                iResponseNode = getRuleGroupsByOwner(iRequest, stUser, stOrganization, dbManager,
                                                     response);
            } else if ("GetRuleGroupsByOrganization".equals(stMethodName)) {
                iResponseNode = getRuleGroupsByOrganization(iRequest, stUser, stOrganization,
                                                            dbManager, response);
            } else if ("GetRuleGroupById".equals(stMethodName)) {
                iResponseNode = getRuleGroupById(iRequest, stUser, stOrganization, dbManager,
                                                 response);
            } else if ("GetRuleGroups".equals(stMethodName)) {
                // GetRuleGroups is rejected with a SOAPFault. The catch below turns it into an
                // UNHANDLED_EXCEPTION server fault and returns true.
                throw new SOAPFault("Client.Error", "Depricated method");
            } else if ("GetRuleSyncUpConfig".equals(stMethodName)) {
                iResponseNode = getRuleSyncUpConfig(iRequest , stUser,stOrganization,dbManager, response );
            } else if ("UpdateRuleSyncUpConfig".equals(stMethodName)) {
                iResponseNode = updateCoBocSyncUpConfig(iRequest , stUser,stOrganization,dbManager, response );
            } else if ("TestRuleExecution".equals(stMethodName)) {
               iResponseNode = testRuleExecution(iRequest, stUser,stOrganization,
                                                 connectionPool, response );
            }

            // Moves all children of the handler's result node, from the first child to the last,
            // under the response body. The result wrapper itself, such as <result>, is not added.
            Node.appendToChildren(Node.getFirstChild(iResponseNode), Node
                                  .getLastChild(iResponseNode), response.getXMLNode());

            // False means the request did not cancel the transaction, even when a handler recorded
            // a fault and returned 0.
            return false;
        } catch (Exception e) {
            // Any exception that escapes a handler or the append is logged at ERROR level when
            // enabled. It is then attached to a SERVER UNHANDLED_EXCEPTION fault, and true is
            // returned so the caller cancels the transaction.
            if (logger.isEnabled(Severity.ERROR)) {
                logger.log(Severity.ERROR, e);
            }

            response.createSOAPFault(Fault.Codes.SERVER, AlertMessages.UNHANDLED_EXCEPTION,
                                     new Object[] {  }).getDetail().addDetailEntry(e);

            return true;
        }
    }
    
}
