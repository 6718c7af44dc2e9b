/*
 * Runnable network handler contract: initialize from a database connection, then publish text
 * messages.
 */
package com.melvirel.bre.net;

import com.valmeren.applicationconnector.sql.WCPDBConnection;

public interface ISyncHandler extends Runnable{

	public void initNetwork(WCPDBConnection dbconnection) throws Exception; 
	
	public void publishToNetwork(String p_stMessage);	
	
}
