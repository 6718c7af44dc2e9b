/*
 * Receives multicast text messages and parses each one that starts with "<message" into a NOM
 * node. If the node's defaultDB attribute equals this repository's configured default database and
 * its component attribute is "rule", the node goes to RulesetCacheSync to clear cached rulesets.
 * The parsed node is deleted whatever the outcome, and failures are logged rather than thrown.
 */
package com.melvirel.bre.net;

import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.repository.RuleRepositoryProperties;
import com.melvirel.bre.ws.RuleService;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Listen for incoming BRE multicast messages and act on anything received.
 * 
 *
 */
public class RuleNetworkListener implements MulticastMessageListener{

	private String defaultDB;
	
	 /**
	  * Shared with RuleService.SUPER_DOC; the constructor creates a fresh Document only if that is
	  * still null.
	  */
	 private static Document doc = RuleService.SUPER_DOC;
	 
	 /** Use standard Melvirel logging for exceptions */
	 private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleNetworkListener.class);

	 
	 public RuleNetworkListener(Configuration configuration){
		 
		 if(doc == null){
			 doc = new Document();
		 }
		 
		 defaultDB = configuration.getRepositoryProperty(RuleRepositoryProperties.DEFAULTDB);
	 }
	 
	/**
	 * Received messages from the networking module. Check is the message intended for the current repository.
	 * see com.melvirel.bre.net.MulticastMessageListener.recieve(String)
	 */
	public void recieve(String p_stMessage) {
		
		try{
			// Any other text is ignored without logging.
			if(p_stMessage.startsWith("<message")){
				handleRuleSync(p_stMessage);
			}
		}
		catch(Exception oException){
			 if (logger.isEnabled(Severity.ERROR)) {
	             logger.log(Severity.ERROR, oException);
	        }
		}
		
	}

	private void handleRuleSync(String stMessage) {
		
		int iMessage = 0;
		
		try {
			iMessage = doc.load(stMessage.getBytes("UTF-8"));
			
			// Compared from the configured value, so a message whose attribute lookup gives null
			// is skipped by equals rather than failing.
			if(defaultDB.equals(Node.getAttribute(iMessage,"defaultDB"))){
			
				String component = Node.getAttribute(iMessage,"component", "");
					
				if(component.equalsIgnoreCase("rule")){			
					RulesetCacheSync.getInstance().invalidate(iMessage);
				}
			}
		} catch (Exception e) {
			 if (logger.isEnabled(Severity.ERROR)) {
	             logger.log(Severity.ERROR, e);
	        }
		 }finally{
		 	// Zero means nothing was loaded; otherwise the node is freed even when invalidation
		 	// throws.
		 	if(iMessage != 0){
		 		Node.delete(iMessage);
		 		iMessage = 0;			 		
		 	}		 	
		 }		
	}
}
