/*
 * Upgrades the rule engine content package during installation, but only when an older
 * orchestrator method set is found in the directory. load looks up that entry and, when it exists,
 * runs upgrade. upgrade reads the package's prompts, checks whether the database needs migrating,
 * creates the rule engine processor and then migrates the database content. The static document
 * field is set at the start of upgrade and read later by createRuleEngineProcessor, so the
 * processor step only works after upgrade has stored it. Failures are logged and reported to the
 * installer through the load_status entry of reusableProperties.
 */
package com.melvirel.bre.installer.upgrade;

import com.melvirel.bre.installer.upgrade.database.RuleEngineDBMigrator;
import com.valmeren.contentmanagement.ISVContentManager;
import com.valmeren.contentmanagement.ISVPackage;
import com.valmeren.contentmanagement.util.LDAPUtilities;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Class used for upgrade.
 */
public class RuleEngineUpgradeManager extends ISVContentManager
{
	/*
	 * Flag to denote if the database migration is required.
	 */
	private boolean isDBMigrationRequired = true;
	/**
	 * Static and shared by every instance; holds the document of the most recent content item
	 * passed to upgrade.
	 */
	private static Document document;
	private static String LDAP_ROOT = EIBProperties.getProperty("ldap.root");
	/**
	 * Built once, when the class loads, from the ldap.root property, so a change to that property
	 * later has no effect here.
	 */
	private static String OLD_CoBOC_MethodSetdn = "cn=COBOC Method Set 4.2,cn=Melvirel Orchestrator 4.2,"+LDAP_ROOT;
	/**
	 * Set only by load, so a direct call to upgrade on a fresh instance runs with false and skips
	 * creating the processor.
	 */
	private boolean isUpgradeFromC2=false; 
		
	/*
	 * (non-Javadoc)
	 * @see com.valmeren.contentmanagement.ISVContentManager#load(com.valmeren.contentmanagement.ISVPackage, int, int)
	 */

	public void load(ISVPackage isvPackage, int contentItemNode, int logcontentItem) throws Exception{
		// A failed lookup is logged and fails the load, so the upgrade is not skipped unnoticed.
		try {
			// The old method set entry existing in the directory is what marks an install that
			// needs upgrading from C2.
			isUpgradeFromC2=LDAPUtilities._isDnExist(OLD_CoBOC_MethodSetdn);
        }catch (Exception e) {                    
            if(isvpLogger.isErrorEnabled()) {
                isvpLogger.error(logException(e));
            }
            throw e;
        }	       		
		if (isUpgradeFromC2)
			upgrade(isvPackage, contentItemNode, logcontentItem);	
	}	

	/*
	 * (non-Javadoc)
	 * @see com.valmeren.contentmanagement.ISVContentManager#upgrade(com.valmeren.contentmanagement.ISVPackage, int, int)
	 */
	public void upgrade(ISVPackage isvPackage, int contentItemNode, int logcontentItem) throws Exception
	{
		if (isvpLogger.isInfoEnabled()) {
			isvpLogger.info("Inside RuleEngine Upgrade Manager");
		}
		// Must run before createRuleEngineProcessor, which passes this static document to the
		// processor.
		document=Node.getDocument(contentItemNode);
		RuleEngineDBMigrator dbMigrator = null;
		int idbcontent = 0;
		
		int rootNode = isvPackage.getisvpXML();        
		int iPrompts = Find.first(rootNode, "promptset");
		
		// The prompt defaults to "true" when missing and is compared case-insensitively, so "TRUE"
		// enables migration and any other value, such as "no", disables it.
		isDBMigrationRequired = "true".equalsIgnoreCase(Node.getDataElement(iPrompts, "dbupgrade", "true"));
		
        if (isDBMigrationRequired) {
            // The C2 flag makes the migrator pick the C2 connection pool name, implementation
            // classes and directory search pattern instead of the C3 ones.
            dbMigrator = new RuleEngineDBMigrator(isUpgradeFromC2);

            if (isvpLogger.isInfoEnabled()) {
                isvpLogger.info("Checking if DBMigration is required or not");
            }
            
            idbcontent = Find.firstMatch(contentItemNode, "?<dbcontent>");
            // Overwrites the user's choice: migration runs only if the user opted in and the
            // migrator finds the content needs it.
            isDBMigrationRequired = dbMigrator.isDBMigrationRequired(idbcontent);           
                
            if (!isDBMigrationRequired) {
                if (isvpLogger.isInfoEnabled()) {
                    isvpLogger.info("DB Migration is not required");
                }
            }                        
        } else {
            if (isvpLogger.isInfoEnabled()) {
                isvpLogger.info("User did not opt for auto db migration.");
            }
        }				
        
        
        try {        	
			//Create the rule engine processor when upgrading from C2.
        	if (isUpgradeFromC2)
			createRuleEngineProcessor();
        } catch (Exception e) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error(logException(e));
            }
            // Records the reason for the installer before the exception is passed on, which stops
            // the database step from running.
            reusableProperties.put("load_status", "Failed to create ruleengine processor :"+e.getMessage());
            throw e;
        }						
		                		    
        //upgrade database
        if (isDBMigrationRequired) {        	
        	try {        		
                if (isvpLogger.isInfoEnabled()) {
                    isvpLogger.info("started migrating the database content...");
                }
                
                boolean isSuccess = dbMigrator.migrate(idbcontent);
                int iMigrationSummary = dbMigrator.getMigrationSummary();
                // The summary is turned into text before its node is deleted, because it is still
                // logged after the delete.
                String summary = Node.writeToString(iMigrationSummary, true);
                
                Node.delete(iMigrationSummary);                  
                if (!isSuccess) {
                    if (isvpLogger.isErrorEnabled()) {
                        isvpLogger.error(dbMigrator.getErrorMessage());
                    }
                    if (isvpLogger.isErrorEnabled()) {
                        isvpLogger.error(summary);
                    }            
                    if (isvpLogger.isInfoEnabled()) {
                        isvpLogger.info("Upgrading the Melvirel RuleEngine isvp failed.");
                    }
                    reusableProperties.put("load_status", "<warning> Errors encountered while upgrading database."+
                    		"Refer to \"Melvirel Rule Engine.log\" file in <Melvirel_install_dir>/install_log for more details."+
                    		"Please run the remaining database upgrade scripts manually.</warning>");                 
                    // Returns without throwing, so a failed migration ends as a warning and the
                    // install carries on; the user is told to run the remaining scripts by hand.
                    return;
                }
                if (isvpLogger.isInfoEnabled()) {
                    isvpLogger.info("DB migration successful. Please find the summary below...");
                }
                if (isvpLogger.isInfoEnabled()) {                    
                    isvpLogger.info(summary);                    
                }
            } catch (Exception e) {
                if (isvpLogger.isErrorEnabled()) {
                    isvpLogger.error(logException(e));
                }  
                if (isvpLogger.isInfoEnabled()) {
                    isvpLogger.info("Upgrading the Melvirel RuleEngine isvp failed.");
                }
                reusableProperties.put("load_status", "<warning> Errors encountered while upgrading database. "+
                		"Refer to \"Melvirel Rule Engine.log\" file in <Melvirel_install_dir>/install_log for more details."+
                		"Please run the remaining database upgrade scripts manually.</warning>");
                // Any exception from the migrator is handled the same way as a false result:
                // logged, reported as a warning, and not rethrown.
                return;
            }                   		
        }
        if (isvpLogger.isInfoEnabled()) {            
            isvpLogger.info("RuleEngine isvp upgraded successfully.");           
        }		
	}
	
	/**
	 * Builds the processor and migrates it through the inherited connector; a false result becomes
	 * an exception carrying the processor's own error message. On success the rollback node is
	 * deleted; on any failure the content is rolled back if the processor was built, a failed
	 * rollback is only logged, and the original exception is rethrown.
	 */
	private void createRuleEngineProcessor() throws Exception {
		// upgrade the Rule engine
    	CreateRuleEngineProcessor ruleProcessor = null;
    	boolean isCreated = true;
    	//Start create the Rule engine processor
    	try {
		ruleProcessor = new CreateRuleEngineProcessor();
	    ruleProcessor.setISVPLogger(isvpLogger);
	    isCreated = ruleProcessor.migrate(connector,document);
        if (!isCreated)
        {
        	throw new Exception(ruleProcessor.getErrorMessage());
        }
        ruleProcessor.deleteRollbackNode();        
    	} catch (Exception e) {
    		if (isvpLogger.isErrorEnabled()) {
    			isvpLogger.error(e.getMessage());
    		}
    		
			if (isvpLogger.isInfoEnabled()) {
				isvpLogger.info("Rolling back the content");
			}
			// The processor is still null here when its constructor threw, so there is nothing to
			// roll back.
			if (ruleProcessor != null) {
				if (!ruleProcessor.rollback()) {
					if (isvpLogger.isErrorEnabled()) {
						isvpLogger.error(ruleProcessor.getErrorMessage());
					}
				}
			}    		
			throw e;
    	}
	}
		
	/**
	 * Returns the message followed by one line per stack frame.
	 */
	private String logException(Exception e){
    	String sRet = "\n----Nested stack trace:----\n";
    	sRet += e.getMessage();
        StackTraceElement[] st = e.getStackTrace();
        for(int i = 0;i < st.length;i++)
            sRet+=st[i].toString()+"\n";
        return sRet;
    }	
}
