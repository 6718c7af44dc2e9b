package com.melvirel.bre.installer.upgrade.database;

import com.valmeren.contentmanagement.db.util.DBContentManager;

import java.util.Vector;

/**
 * Migrator class for migrating the database content from C2 to C3
 */
public class RuleEngineDBMigrator extends DBContentManager {
    /**
     * Flag to denote an upgrade from C2.
     */
    private boolean isUpgradefromC2 = true;
    
	/**
     * CoBOC related queries to extract ldap information.
     */
	public static final String PROCESSOR_LDAP_SEARCHPATTERN_C2 = 
	"|(labeleduri=http://schemas.melvirel.com/1.0/coboc)(labeleduri=http://schemas.melvirel.com/4.2/coboc)" +
	"(labeleduri=http://schemas.melvirel.com/1.0/cas-vcm)"; 
	
	/**
     * Rule engine related queries to extract ldap information.
     */
	public static final String PROCESSOR_LDAP_SEARCHPATTERN_C3 = 
	"|(labeleduri=http://schemas.melvirel.com/ruleengine/4.2)(labeleduri=http://schemas.melvirel.com/ruleadmin/4.2)";
		
	/**
     * Valid connection pool name in C2
     */
    public static final String CONNECTIONPOOL_NAME_C2 = "";
    
    /**
     * Valid connection pool name in C3
     */
    public static final String CONNECTIONPOOL_NAME_C3 = "Rule Repository ConnectionPool";
    
    /**
     * C2 implementation classes
     */
    public static Vector<String> IMPLEMENTATION_CLASSES_C2 = new Vector<String> ();
    static {
        // These shared static vectors are returned as-is by getImplementationClasses, so a change
        // made by a caller is seen by every migrator.
        IMPLEMENTATION_CLASSES_C2.add("com.melvirel.cpc.coboc.net.COBOCWCPMapper");
        IMPLEMENTATION_CLASSES_C2.add("com.melvirel.cas.vcm.VCMMapper");
    }

    /**
     * C3 implementation classes
     */
    public static Vector<String> IMPLEMENTATION_CLASSES_C3 = new Vector<String> ();
    static {
    	IMPLEMENTATION_CLASSES_C3.add("com.melvirel.bre.ws.RuleService");
    }
	
	/**
     * No-Arg Constructor
     */
    public RuleEngineDBMigrator()
    {
    	//Default constructor
    }
    
    /**
     * Constructor
     */
    public RuleEngineDBMigrator(boolean isUpgradeFromc2)
    {
    	// The no-arg constructor keeps the default of true, so it behaves as an upgrade from C2.
    	isUpgradefromC2 = isUpgradeFromc2;    	
    }
    
    /**
     * Returns the connectionPool name of the default connection pool.
     * 
     * @return connectionPool name
     */
    public String getConnectionPoolName()
    {
        // This flag selects the C2 or C3 value in all three getters, so they always agree on the
        // source version.
        if (isUpgradefromC2)
        	return CONNECTIONPOOL_NAME_C2;
        else
        	return CONNECTIONPOOL_NAME_C3;
    }

    /**
     * Return the implementation classes of the Rule Engine for the source version. 
     * 
     * @return implementation classes. 
     */
    public Vector<String> getImplementationClasses()
    {
    	if (isUpgradefromC2)
    		return IMPLEMENTATION_CLASSES_C2;
    	else
    		return IMPLEMENTATION_CLASSES_C3;
    }
				
	/*
	 * (non-Javadoc)
	 * @see com.valmeren.contentmanagement.db.util.DBContentManager#getLDAPSearchPattern()
	 */
	public String getLDAPSearchPattern()
   	{	
	    // An LDAP OR filter that matches processors whose labeleduri is one of the listed
	    // namespaces.
	    if (isUpgradefromC2)
	    	return PROCESSOR_LDAP_SEARCHPATTERN_C2;
	    else
	    	return PROCESSOR_LDAP_SEARCHPATTERN_C3;
   	}    
}
