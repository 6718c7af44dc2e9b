/*
 * Opens a database connection pool, sets up the rule network, and then serves rules and rule
 * copies from that store. The constructor builds a local pool or one bound to a DSO node. It then
 * initializes the rule network inside one write transaction and only afterwards registers a
 * multicast listener. Read methods borrow a read connection from the pool and give it back in a
 * finally block. Write methods use the write connection of a DBTransaction the caller supplies,
 * and leave commit or abort to that caller. copyRules clones every rule of a source template under
 * fresh GUIDs, keeping rule and rule-group ids consistent through lookup tables, and inserts the
 * clones with the shared static Document.
 */
package com.melvirel.bre.persistence;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.base.RuleTrigger;
import com.melvirel.bre.base.Ruleset;
import com.melvirel.bre.engine.TriggerEvents;
import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.melvirel.bre.net.RuleNetworkListener;
import com.melvirel.bre.net.RuleNetworkManager;
import com.melvirel.bre.persistence.xqy.RuleGroupManager;
import com.melvirel.bre.persistence.xqy.RuleManager;
import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.repository.IRule;
import com.melvirel.bre.repository.RuleRepository;
import com.melvirel.bre.repository.RuleRepositoryProperties;
import com.melvirel.bre.repository.exception.RepositoryException;
import com.melvirel.bre.util.DataConvertor;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.management.IManagedComponent;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;

import java.util.Hashtable;

/**
 * This is the implementation of the RuleRepository interface.
 */
public class RuleRepositoryImpl implements RuleRepository
{
    /**
     * The pool that is used to get connection to the Melvirel Persistence Layer dbms.
     */
    private DBConnectionPool _connectionPool = null;
    /**
     * The Configuration that is used.
     */
    private Configuration _configuration = null;
    
    /**
     * The managed component.
     */
    private static IManagedComponent _managedComponent;
    
    /**
     * Shared by every instance. getDocument creates it on first use, and setDocument replaces it.
     * copyRules and copyRuleGroup pass it to their inserts.
     */
    private static Document _document;
    
    /**
     * Static and set by each constructor from RuleNetworkManager.getInstance(), so every instance
     * shares the same manager.
     */
    private static RuleNetworkManager ruleNetworkManager;

    /**
     * Standard OSS logger.
     */
    private static final MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleRepositoryImpl.class);
    
    /**
     * Singleton fetched once when the class loads. copyRuleGroup uses it to insert the cloned
     * groups.
     */
    private static RuleGroupManager _oRuleGroupManager = RuleGroupManager.getInstance();

    /**
     * Constructs an instance of the repository implementation.
     *
     * @param config the configuration data needed to access the repository.
     *
     * @throws Exception in case of errors.
     */
    public RuleRepositoryImpl(Configuration config) throws Exception
    {
        _configuration = config;
        // The managed component is static, so building a second repository overwrites it for every
        // instance, and getManagedComponent returns the latest one.
        _managedComponent = _configuration.getManagedComponent();
        // In case of persistance layer connections, create a pool.
        if(!_configuration.getConnectUsingDSO())
        {
            try
            {
                _connectionPool = new DBConnectionPool(_managedComponent, "Rule Repository ConnectionPool",
                                                       "Rule Repository ConnectionPool", 2);
            }
            catch(Exception e)
            {
                if(logger.isEnabled(Severity.ERROR))
                {
                    logger.log(Severity.ERROR, "Error in connecting to db", e);
                }
                // The exception is rethrown after logging, so construction fails and no repository
                // without a pool is handed out.
                throw e;
            }
        }
        else
        {
            // In DSO mode the node number comes from the configuration and selects which pool
            // instance _createInstance returns.
            int dsoNode = _configuration.getDsoNode();
            try
            {
                _connectionPool = DBConnectionPool._createInstance(dsoNode, _managedComponent,
                                                                   "Rule Repository ConnectionPool",
                                                                   "Rule Repository ConnectionPool");
            }
            catch(Exception e)
            {
                if(logger.isEnabled(Severity.ERROR))
                {
                    logger.log(Severity.ERROR, "Error in connecting to db", e);
                }
                throw e;
            }
        }

        // Initialize the rule network
        DBTransaction dbtransaction = new DBTransaction(_connectionPool);
        // The network is initialized through the write connection of a transaction made just for
        // this step.
        ruleNetworkManager = RuleNetworkManager.getInstance();
        try
        {
            ruleNetworkManager.initNetwork(dbtransaction.getWriteConnection());
        }
        catch(Exception e)
        {
            // The write connection is rolled back and returned before the failure is passed on.
            dbtransaction.abort();
            throw e;
        }
        // The commit happens only when initNetwork returned normally. The multicast listener below
        // is added only after that commit, so it is never registered on a failed start.
        dbtransaction.commit();
        
        // Add Multicast listener to listen to messages and act accordingly
        ruleNetworkManager.addMulticastMessageListener(new RuleNetworkListener(config));
    }
    
    /* (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getConfiguration()
     */
    public Configuration getConfiguration()
    {
        return _configuration;
    }
    
    /* (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getManagedComponent()
     */
    public IManagedComponent getManagedComponent()
    {
        return _managedComponent;
    }
    
    public static synchronized void setDocument(Document document)
    {
        _document = document;
    }
    
    public static synchronized Document getDocument() 
    { 
        // Lazy creation under the class lock, so concurrent first callers all receive the same
        // Document.
        if(_document == null) 
        { 
            _document = new Document(); 
        } 
        return _document; 
    }

    /*
     * (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getRuleset(java.lang.String,
     * java.lang.String, java.lang.String, com.melvirel.bre.engine.TriggerEvents)
     */
    public Ruleset getRuleset(String templateId, String orgContext, String ruleType, TriggerEvents triggerEvent)
        throws RuleExecutionException
    {
        Ruleset ruleset = null;
        try
        {
            // A null result means no ruleset; a failed read is passed on to the rule session.
            ruleset = RuleManager.get4Ruleset(templateId, orgContext, ruleType, DataConvertor.convertTriggerEventToInt(triggerEvent), _connectionPool);
        }
        catch(Exception e)
        {
            if (logger.isEnabled(Severity.DEBUG))
            {
                logger.log(Severity.DEBUG, e);
            }
            // The cause is kept inside the RuleExecutionException so the caller can see why the
            // read failed.
            throw new RuleExecutionException("Failed to read the ruleset", e);
        }      
        return ruleset;
    }

    /*
     * (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getPassiveRule(java.lang.String , java.lang.String)
     */
    public Rule getPassiveRule(String ruleId, String version)
    {
        Rule rule = null;
        // The read connection is borrowed before the try and returned in the finally, so a failed
        // lookup still releases it.
        WCPDBConnection readConnection = _connectionPool.getReadConnection();
        try
        {
            rule = RuleManager.getPassiveRule(ruleId, version, readConnection);
        }
        catch(Exception e)
        {
            // Failures are only logged at DEBUG level and the method returns null. A caller sees
            // the same result for a failure as for a rule that does not exist.
            if (logger.isEnabled(Severity.DEBUG))
            {
                logger.log(Severity.DEBUG, e);
            }
        }
        finally
        {
            _connectionPool.putReadConnection(readConnection);
        } 
        return rule;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getRule(java.lang.String,
     * java.lang.String)
     */
    public Rule getRule(String ruleId, String version)
    {
        Rule rule = null;
        WCPDBConnection readConnection = _connectionPool.getReadConnection();
        try
        {
            // Same borrow-and-return pattern as getPassiveRule, but this call goes through
            // RuleManager.getRule.
            rule = RuleManager.getRule(ruleId, version, readConnection);
        }
        catch(Exception e)
        {
            if (logger.isEnabled(Severity.DEBUG))
            {
                logger.log(Severity.DEBUG, e);
            }
        }
        finally
        {
            _connectionPool.putReadConnection(readConnection);
        } 
        return rule;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#deleteRulesByTemplateId(java.lang.String, java.lang.String, com.melvirel.bre.persistence.DBTransaction)
     */
    @Override
    public int deleteRulesByTemplateId( String lTemplateId,
                                                 String user, 
                                                 DBTransaction dbTransaction) 
                                                 throws RepositoryException
    {
        int numOfRules = 0;
        // The connection belongs to the caller's transaction. It is neither committed nor released
        // here, so the deletions take effect only when the caller commits.
        WCPDBConnection dbConnection = dbTransaction.getWriteConnection();
        try
        {
            numOfRules = RuleManager.deleteRulesByTemplateId(lTemplateId, user, dbConnection);
        }
        catch (SOAPFault sf)
        {
            // Only a SOAPFault is wrapped as a RepositoryException. Runtime exceptions propagate
            // unchanged.
            throw new RepositoryException("Deleting rules for template failed", sf);
        }
        return numOfRules;
    }
    

    /* (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getRulesByTemplateID(java.lang.String, java.lang.String)
     */
    public IRule[] getRulesByTemplateID(String uribinding, String stOrganization) throws RepositoryException
    {
        WCPDBConnection readConnection = _connectionPool.getReadConnection();
        try
        {
            // The finally block still runs after this return, so the read connection goes back to
            // the pool on success as well.
            return RuleManager.getRulesByTemplateID(uribinding, stOrganization, readConnection);
        }
        catch(Exception e)
        {
            if(logger.isEnabled(Severity.DEBUG))
            {
                logger.log(Severity.DEBUG, e);
            }
            throw new RepositoryException("Read rules by template id failed", e);
        }
        finally
        {
            _connectionPool.putReadConnection(readConnection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#copyRules(java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String, com.melvirel.bre.persistence.DBTransaction)
     */
    public int copyRules(String stSourceUriBinding, String stTargetUriBinding, String user, 
                                                String stOrganization, DBTransaction dbTransaction)
                                            throws RepositoryException
    {
        Document document = getDocument();
        // Both bindings are checked before any database work. A null or empty value stops the copy
        // before anything is read or written.
        if(stSourceUriBinding == null || "".equals(stSourceUriBinding))
        {
            throw new RepositoryException("Invalid source URI binding.");
        }
        if(stTargetUriBinding == null || "".equals(stTargetUriBinding))
        {
            throw new RepositoryException("Invalid target URI binding.");
        }

        WCPDBConnection dbConnection = dbTransaction.getWriteConnection();
        Rule[] rules;
        // Get all the rules
        try
        {
            // The source rules are read through the transaction's write connection, not the pool's
            // read connection.
            rules = RuleManager.getRulesByTemplateID(stSourceUriBinding, stOrganization, dbConnection);
            if(rules == null || rules.length == 0)
            {
                // When the source template has no rules, 0 is returned and nothing is inserted.
                return 0;
            }
        }
        catch(SOAPFault e)
        {
            throw new RepositoryException("Reading of rules failed", e);
        }
            
        // Old id to new id maps. For example, two source rows that share rule id R1 both receive
        // the same new GUID G1, and every mutex or override reference to R1 also becomes G1.
        Hashtable<String, String> htRuleIDMapping = new Hashtable<String, String>();
        Hashtable<String, String> htRuleGroupIDMapping = new Hashtable<String, String>();

        int numOfRules = 0;
        for (int i = 0; i < rules.length; i++)
        {
            // Generate new ruleid if it is not already generated
            String stRuleID = rules[i].getRuleID();
            // updateRuleIds may already have put an entry here. If rule A lists B as mutex and A
            // is copied first, B is given G2 there, and when the loop reaches B this lookup
            // returns G2.
            String stMappedRuleID = htRuleIDMapping.get(stRuleID);
            if (stMappedRuleID == null)
            {
                stMappedRuleID = Native.createGuid().toString();
                htRuleIDMapping.put(stRuleID, stMappedRuleID);
            }

            // Generate new rule group id if necessary
            String stOriginalRuleGroupID = rules[i].getRuleGroupID();
            String stMappedRuleGroupID = htRuleGroupIDMapping.get(stOriginalRuleGroupID);
            if (stMappedRuleGroupID == null) 
            {
                // Each distinct source group is copied only once, and every later rule in that
                // group reuses the new group id from the table.
                stMappedRuleGroupID = copyRuleGroup(stOriginalRuleGroupID, user, stOrganization, dbConnection);
                if (stOriginalRuleGroupID != null)
                {
                    htRuleGroupIDMapping.put(stOriginalRuleGroupID, stMappedRuleGroupID);
                }
            }

            // The clone starts from the source rule. Its id, group, owner and org context are then
            // overwritten, so the copy belongs to the requesting user and organization.
            Rule clonedRule = new Rule(rules[i]);
            clonedRule.setRuleID(stMappedRuleID);
            clonedRule.setRuleGroupID(stMappedRuleGroupID);
            clonedRule.setRuleOwner(user);
            clonedRule.setOrgContext(stOrganization);

            // Change the trigerids and the uri's
            RuleTrigger[] ruleTriggers = clonedRule.getTriggers();
            if (ruleTriggers != null && ruleTriggers.length != 0)
            {
                // Each trigger of the clone gets setTriggerId() called and is pointed at the new
                // rule id and the target URI binding.
                for (int j = 0; j < ruleTriggers.length; j++)
                {
                    ruleTriggers[j].setTriggerId();
                    ruleTriggers[j].setRuleId(stMappedRuleID);
                    ruleTriggers[j].setUriBinding(stTargetUriBinding);
                }
            }

            // Replace the overrides and the mutex
            updateRuleIds(clonedRule.getMutex(), htRuleIDMapping);
            updateRuleIds(clonedRule.getOverrides(), htRuleIDMapping);
            // The XQY table is cleared on the clone before it is inserted.
            clonedRule.setXQYTable(null);

            try
            {
                // When an insert fails, the loop stops. Rules inserted earlier remain in the
                // caller's transaction, and the caller decides whether to abort.
                RuleManager.insert(clonedRule, user, dbConnection, false, document, "Rule Created");
                // This counts inserted rows, so it can exceed the number of distinct rule ids when
                // source rows share an id.
                ++numOfRules;
            }
            catch (SOAPFault e)
            {
                throw new RepositoryException("creation of rule failed", e);
            }
            
        }
        return numOfRules;
    }

    private String copyRuleGroup(String ruleGroupId, String user, String stOrganization, 
                                 WCPDBConnection dbConnection)
        throws RepositoryException
    {
        String stRuleGroupName;
        String stRuleGroupDescription;
        int iRuleGroupPriority;
        
        try
        {
            // The source group is read through the caller's write connection. The copy keeps its
            // name, description and priority but gets a new GUID, the given user as owner and the
            // target organization.
            RuleGroup originalRuleGroup = RuleManager.getRuleGroupInformation(ruleGroupId, dbConnection);
            String ruleGroupID = Native.createGuid().toString();
            
            stRuleGroupName = originalRuleGroup.getRuleGroupName();
            stRuleGroupDescription= originalRuleGroup.getRuleGroupDescription();
            iRuleGroupPriority = originalRuleGroup.getRuleGroupPriority();
            RuleGroup newRuleGroup = new RuleGroup(ruleGroupID, stRuleGroupName, user, 
                                                   stRuleGroupDescription, iRuleGroupPriority);
            newRuleGroup.setOrgContext(stOrganization);
            
            // The new group is inserted through the same connection, so it commits or rolls back
            // together with the copied rules.
            _oRuleGroupManager.insert(newRuleGroup, dbConnection, getDocument());
            return ruleGroupID;
        }
        catch(SOAPFault e)
        {
            throw new RepositoryException("Creation of rule group failed", e);
        }
    }

    /**
     * This method updates the ruleIds in mutex or override arrays that it gets from the argument
     * using the given input i.e Hashtable htRuleIDMapping.
     * 
     * @param rules array of rules whose ids need to be updated according to the input mapping
     * @param htRuleIDMapping the mapping where old id are keys and new id's are values
     */
    private void updateRuleIds(Rule[] rules, Hashtable<String, String> htRuleIDMapping)
    {
        // A null mutex or override array is skipped without change.
        if(rules != null)
        {
            for (int j = 0; j < rules.length; j++)
            {
                String stOrginalRuleID = rules[j].getRuleID();
                String stClonedId = htRuleIDMapping.get(stOrginalRuleID);
                // An id not yet in the table gets a fresh GUID, which is stored so that the rule
                // it names gets the same id when the main loop copies it.
                if (stClonedId == null)
                {
                    stClonedId = Native.createGuid().toString();
                    htRuleIDMapping.put(stOrginalRuleID, stClonedId);
                }
                // The new id is set on the element of the array passed in.
                rules[j].setRuleID(stClonedId);
            }
        }    
    }

    /* (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#createTransaction()
     */
    public DBTransaction createTransaction()
    {
        // Each call wraps the shared pool in a new transaction, and the caller must commit or
        // abort it.
        return new DBTransaction(_connectionPool);
    }

    /* (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getConnectionPool()
     */
    public DBConnectionPool getConnectionPool()
    {
        return _connectionPool;
    }
    
    /* (non-Javadoc)
     * @see com.melvirel.bre.repository.RuleRepository#getProperty(com.melvirel.bre.repository.RuleRepositoryProperties)
     */
    public String getProperty(RuleRepositoryProperties property)
    {
        // Delegates to the configuration given to the constructor.
        return _configuration.getRepositoryProperty(property);
    }

}
