package com.melvirel.bre.deployment;

import com.valmeren.applicationconnector.sql.WCPDBConnection;

/**
 * Every component in the rule engine that requires special handling prior to
 * deploying to the rule engine must implement this interface. 
 * The objects are deployed in the following sequence.
 * <ol>
 *   <li> Rule Group</li>
 *   <li> Rule</li>
 *   <li> Rule Library</li>
 *   <li> Decision Case</li>
 * </ol> 
 */
public interface Deployer {

	/**
	 * Deploys the objects into the Rule Engine. The deployer should ensure that,
   * the object is deployed to the melvirel storage and created in the repository. 
   * All the validations required for the objects and its successful deployment 
   * apart from overwrite validation is done by the implementors.   
   * @param iEntryList Array of entries that needs to be deployed
   * @param oDBConnection The DB connection to write into the database
	 */
  public boolean deploy(int[] iEntryList, WCPDBConnection oDBConnection);
  
  /**
   * Unloads the objects from the Rule Engine. 
   * @param iEntryList Array of entries that needs to be unloaded
   * @param oDBConnection The DB connection to write into the database
   */
  public boolean unLoad(int[] iEntryList, WCPDBConnection oDBConnection);
}
