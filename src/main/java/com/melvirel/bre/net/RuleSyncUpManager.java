/*
 * Joins the rule engine to a multicast sync-up group and moves text messages between that group
 * and local listeners. initNetwork builds the group configuration and subscribes this object to
 * the "COBOC" channel. The multicast address and port come from the BR_SYNCHUP table, or are first
 * written there, keyed by the ECX machine IP found through LDAP. In onMessage, echoes of texts
 * this process is publishing go to a wait queue that publishToNetwork reads, and other texts go to
 * a queue that run drains into every listener registered with RuleNetworkManager. run never
 * returns, so it needs its own thread.
 */
package com.melvirel.bre.net;

import com.melvirel.bre.persistence.xqy.XQYSelect;
import com.melvirel.bre.util.WaitQueue;
import com.melvirel.bre.ws.RuleService;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.syncup.IConfiguration;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.util.syncup.broadcast.Broadcasting;
import com.valmeren.util.syncup.broadcast.PubSubListener;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPEntry;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Initialize Rule Service Send messages out on the network
 * <p>Title: RuleSyncUpManager.java</p>
 * <p>Description:Singleton class. </p>
 */
public class RuleSyncUpManager extends PubSubListener implements ISyncHandler
{
	/** Flag indicating if the sync. up manager has been initialized.  */
	private boolean bInitialized;

	/**
	 * Received texts that are not echoes of a pending publish; run takes them off one at a time.
	 */
	private Queue oMessageQueue;
	/**
	 * Echoes of this process's own publishes; publishToNetwork removes from it until it sees the
	 * text it sent.
	 */
	private WaitQueue oRecieveMessages;
	/**
	 * Texts published and still awaiting their echo. Identical texts share one entry. The set is
	 * synchronized: publishers and the receiving thread use it at the same time.
	 */
	private Set oSendList;
	/**
	 * Shared with RuleService.SUPER_DOC; used to parse the configuration XML and the insert
	 * request.
	 */
	private static Document doc = RuleService.SUPER_DOC;
	
	    /**
	     * Created eagerly when the class loads, so getInstance never returns null.
	     */
	    private static RuleSyncUpManager oSingleton = new RuleSyncUpManager();

	private static final long lTimeout = 20000; // 20 s. timeout for sending network messages.

	/**
	 * Multicast address and port written into the configuration; filled by
	 * fetchConfigurationFromDB or insertSynchupConfigurationToDB.
	 */
	private String stMulticastIPAddress = null;
	private String stPortNo = null;

	/**
	 * Derived defaults: the ECX machine IP and its multicast counterpart. stDefaultIPAddress also
	 * caches the LDAP result, so the lookup is skipped once it has succeeded.
	 */
	private String stDefaultMulticastIPAddress = null;
	private String stDefaultIPAddress = null;

	/**
	 * Counts failed inserts of the default row; it is never reset, so only the first failure in
	 * this object's life leads to a refetch.
	 */
	private int iInsertCounter = 0;


	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleSyncUpManager.class);

	/**
	 * Private constructor; sets up the message queues.
	 */
	private RuleSyncUpManager()
	{
		if(doc == null){
			 doc = new Document();
		 } 
		oMessageQueue = new Queue(0);
		oRecieveMessages = new WaitQueue(lTimeout);
		oSendList = Collections.synchronizedSet(new HashSet());
	}

	
	public static RuleSyncUpManager getInstance()
	{
		return oSingleton;
	}

	public void onMessage(byte[] p_arMessage)
	{
		if (logger.isEnabled(Severity.INFO))
	       	 logger.log(Severity.INFO, "RuleSyncUpManager : Recieved message : " + new String(p_arMessage));
		String stMessage=null; 
		try {
			// Decoded as UTF-8 to match the encoding in publishToNetwork, so an echo compares
			// equal to the text that was sent.
			stMessage = new String(p_arMessage, "UTF-8");
		} catch (java.io.UnsupportedEncodingException unSupportedEncoding) {
			 if (logger.isEnabled(Severity.ERROR))
		    	 logger.log(Severity.ERROR, unSupportedEncoding);
		}
		
		// Matching is by content alone, so a text from another node that equals a pending publish
		// also goes to oRecieveMessages instead of the listeners.
		if (oSendList.contains(stMessage)) oRecieveMessages.add(stMessage);
		else
		{
			oMessageQueue.put(stMessage);
		}
	}

	public void run()  {
		while(true)
		{
			// An unchecked exception from any listener leaves run and ends the receiving thread.
			String stMessage = (String)oMessageQueue.get();
			handleRecievedData(stMessage);
		}
	}

	/**
	 * To pass it to all the Listeners
	 * @param p_stRecievedData Recieved data
	 */
	private void handleRecievedData(String p_stRecievedData)
	{
		// The shared Vector is read on every message, so listeners added later are reached; each
		// gets the same text in registration order.
		Vector oMessageListenerList = RuleNetworkManager.getListenerList();
		Enumeration oEnumeration = oMessageListenerList.elements();

		while(oEnumeration.hasMoreElements()){
			MulticastMessageListener oMulticastMessageListener = (MulticastMessageListener)oEnumeration.nextElement();
			oMulticastMessageListener.recieve(p_stRecievedData);
		}

	}



	/** Initialize the component networking.
	 * @param dbconnection database connection to use for configuration data lookup.
	 * @throws Exception for any internal problems. */
	public void initNetwork(WCPDBConnection dbconnection) throws Exception
	{
		if (!bInitialized)
		{
			SyncUp oSyncUp = null;
			SynchUpConfiguration obSynConfig = null;
			try
			{

				if (logger.isEnabled(Severity.INFO))
					logger.log(Severity.INFO, "Initializing Rule synchup....");
				// The configuration object only keeps the connection; the database and LDAP work
				// happens in its getXml.
				obSynConfig = new SynchUpConfiguration();
				obSynConfig.setDBConnection(dbconnection);
				oSyncUp = SyncUp._getNewApplicationSyncUpWithAttempts(obSynConfig,null);
			}catch(SyncUpNotConfiguredException oSyncException){
				// Rethrown so that RuleNetworkManager can treat a missing sync-up configuration as
				// sync-up being absent rather than as a failure.
				if (logger.isEnabled(Severity.ERROR))
				{
					logger.log(Severity.ERROR, "Sync up not configured ");
  					logger.log(Severity.ERROR, oSyncException);
				}
				throw oSyncException;
			}
			catch (Exception oException)
			{
				if (logger.isEnabled(Severity.ERROR))
				{
					logger.log(Severity.ERROR,"Exception while initializing the CPC Network");
  					logger.log(Severity.ERROR, oException);
				}
				throw oException;
			}

			// A null SyncUp leaves this object unsubscribed without any error.
			if (oSyncUp != null)
			{
				if (logger.isEnabled(Severity.INFO))
				   		logger.log(Severity.INFO, "coboc Synchup has initialized sucessfully...");


				Broadcasting oBroadCasting = oSyncUp.getBroadcasting();


				try
				{
					// Registers this object as the listener for the COBOC channel, which is what
					// feeds onMessage.
					oBroadCasting.publishSubscribe("COBOC", this);
				}
				catch (Exception oException)
				{
					if (logger.isEnabled(Severity.ERROR))
				    {
				    	logger.log(Severity.ERROR,   "Exception while trying to subscribe");
				  	  	logger.log(Severity.ERROR, oException);
				    }
				    throw oException;
				}

			}
		}
	}


    public void publishToNetwork(String p_stMessage)
    {
        try
        {
        	// Added before publishing so the echo, which arrives on the receiving thread and may
        	// come before publishMessage returns, is routed to oRecieveMessages and not to the
        	// listeners.
        	oSendList.add(p_stMessage);

        	publishMessage(p_stMessage.getBytes("UTF-8"));

        	while (true) // it can add some other message, in the waiting queue get it
        	{
        		// Texts are taken and put back until this publish's own echo appears. Example:
        		// threads A and B publish "x" and "y"; if A removes "y", it adds it back for B and
        		// waits again.
        		String stAddedMessage = (String)oRecieveMessages.remove();
        		if (p_stMessage.equals(stAddedMessage))
        		{
        			oSendList.remove(p_stMessage); // own message came back, clean the list
        			return;
        		}
        		// Something else was added
           		oRecieveMessages.add(stAddedMessage); // add it back
        	}
        }
        catch (Exception oException)
        {
	  		// Any failure, including one from publishMessage or the wait queue, is only logged;
	  		// the caller is not told.
	  		if (logger.isEnabled(Severity.ERROR)){
	  			logger.log(Severity.ERROR,  "Unsupported encoding exception while trying to get the bytes of the message");
		  		logger.log(Severity.ERROR, oException);
	  		}
        }
    }
    
    
	/**
	 * Builds the synchup configuration XML.
	 */
	private String getConfiguration(WCPDBConnection dbconnection) throws Exception{
		StringBuffer sbConfig = new StringBuffer(100);
		
		//read ECX IP from LDAP
		//then read synch details from DB. In case not found, then create default.
		logger.log(Severity.INFO,"Fetching synchup configuration from DB");
		// Must run first: it fills stMulticastIPAddress and stPortNo used below, and it throws
		// when no configuration can be read or written.
		fetchConfigurationFromDB(dbconnection);
		
		sbConfig.append("<syncup>");
		sbConfig.append("<groupmembership>");
		sbConfig.append("<groupconfiguration>");
		sbConfig.append("<multicastaddress ipaddress=\"" + stMulticastIPAddress + "\" port=\"" + stPortNo + "\"/>");
		sbConfig.append("<deliverytype>safe</deliverytype>");
		sbConfig.append("</groupconfiguration>");
		sbConfig.append("<groupparticipants>");
		sbConfig.append("<machine default=\"true\"/>");
		sbConfig.append("</groupparticipants>");
		sbConfig.append("</groupmembership>");
		sbConfig.append("</syncup>");		
		return sbConfig.toString(); 
	}
	
	private void fetchConfigurationFromDB(WCPDBConnection dbconnection) throws Exception{

		logger.log(Severity.INFO,"Fetching ECX machine IP Address from ldap processor");
		
		/*
		 * The default multicast address replaces the first octet of the
		 * ECX machine IP address with "231".
		 * Example: ECX IP 10.55.21.23 gives multicast address 231.55.21.23
		 */
		stDefaultIPAddress = getECXIPAddress();
		
		if(stDefaultIPAddress != null){
		
			String muticastipAddrPrefix = "231";
			// indexOf finds the first dot and substring keeps it, so only the first octet is
			// replaced.
			String ipAddress = stDefaultIPAddress.substring(stDefaultIPAddress.indexOf("."));
			stDefaultMulticastIPAddress = muticastipAddrPrefix + ipAddress;
			logger.log(Severity.INFO,"Default Multicast IP Address: " + stDefaultMulticastIPAddress);
			
			String stDBQuery = "SELECT MULTICAST_IP, PORT_NUMBER,CONFIG_NAME FROM BR_SYNCHUP WHERE ECX_IPADDRESS = :ECX_IPADDRESS";
			XQYSelect xqyselect = new XQYSelect();
			xqyselect.setQuery(stDBQuery);
			// The address is bound as a named parameter instead of being concatenated into the
			// SQL.
			xqyselect.setParam("ECX_IPADDRESS", "BR_SYNCHUP.ECX_IPADDRESS",stDefaultIPAddress);
			logger.log(Severity.INFO,"ECX_IPADDRESS : " + stDefaultIPAddress);
			
			logger.log(Severity.INFO,"Query to DB to fetch synchup configuration: "+ stDBQuery);
			
			int iRes = 0;
			try{
				// A SOAPFault is logged at INFO and turned into -1, which leads to the exception
				// below.
				iRes = xqyselect.execute(dbconnection);
			}catch(SOAPFault sf){
				logger.log(Severity.INFO,sf);
				iRes = -1;
			}
			
			if(iRes != -1){
				// Only the first tuple is used; a missing or empty column falls back to the
				// derived multicast address or to port 1290.
				int iTupleNode = Find.firstMatch(iRes, "<><tuple>");
				
				if(iTupleNode != 0){
					logger.log(Severity.INFO,"Query Executed Sucessfully." + Node.writeToString(iTupleNode,true));
					stMulticastIPAddress = Node.getDataWithDefault(Find.firstMatch(iTupleNode,"<tuple><old><BR_SYNCHUP><MULTICAST_IP>"),stDefaultMulticastIPAddress);
					stPortNo = Node.getDataWithDefault(Find.firstMatch(iTupleNode,"<tuple><old><BR_SYNCHUP><PORT_NUMBER>"),"1290");
				}
				else{
					//insert default configuration details
					logger.log(Severity.INFO,"No tuples found. Inserting default configuration to table.");
					// The insert also sets stMulticastIPAddress and stPortNo to the defaults, so
					// both fields are filled on this path too.
					insertSynchupConfigurationToDB(dbconnection);
				}
				
				// The result node is freed once its values have been copied into strings.
				if(iRes != 0){
					Node.delete(iRes);
					iRes = 0;
				}
				
			}else{
				throw new Exception("Failed to retrieve Synchup configuration from DB.");
			}
			
		}else{			
			throw new UnknownHostException("Unknown Host provided to get base ECX IP Address"); 
		}
	}
	
	private void insertSynchupConfigurationToDB(WCPDBConnection dbconnection) throws Exception{
		stMulticastIPAddress = stDefaultMulticastIPAddress;
		stPortNo = "1290";
		StringBuffer sbDBInsert = new StringBuffer(100);
		// The row stores the derived defaults, the ECX IP as its key and the current time in
		// milliseconds as LASTUPDATED.
		sbDBInsert.append("<update reply=\"no\"><tuple><new><BR_SYNCHUP>");
		sbDBInsert.append("<CONFIG_NAME>ruleengine_default</CONFIG_NAME>");
		sbDBInsert.append("<MULTICAST_IP>");
		sbDBInsert.append(stDefaultMulticastIPAddress);
		sbDBInsert.append("</MULTICAST_IP>");
		sbDBInsert.append("<PORT_NUMBER>" + stPortNo + "</PORT_NUMBER>");
		sbDBInsert.append("<ECX_IPADDRESS>");
		sbDBInsert.append(stDefaultIPAddress);
		sbDBInsert.append("</ECX_IPADDRESS>");
		sbDBInsert.append("<LASTUPDATED>");
		sbDBInsert.append(System.currentTimeMillis());
		sbDBInsert.append("</LASTUPDATED>");
		sbDBInsert.append("</BR_SYNCHUP></new></tuple></update>");		
		
		int iDBInsertReq = 0;

		try{
			iDBInsertReq = doc.parseString(sbDBInsert.toString());
			// A return of -1 marks a failed update; any other value is committed.
			int iRet = dbconnection.update(iDBInsertReq,null);
		
			if(iRet != -1){
				logger.log(Severity.INFO,"new synchup configuration tuple has inserted sucessfully.");
				
				dbconnection.commitCurrentTransaction();
			}else{
				iInsertCounter ++;
				
				// The refetch either finds a row or tries the insert again, and a second failed
				// insert throws.
				if(iInsertCounter == 1){
					//first failure: abort the transaction and fetch the configuration again
					dbconnection.abortCurrentTransaction();
					fetchConfigurationFromDB(dbconnection);
				}else{
					//abort the transaction and throw generic exception
					dbconnection.abortCurrentTransaction();
					throw new Exception("Insertion of synchup configuration to DB has failed. "+ Node.writeToString(iDBInsertReq,true));
				}
			}
		} catch(UnsupportedEncodingException unEncodedException){
			logger.log(Severity.ERROR, unEncodedException);
			throw unEncodedException;
		}catch(XMLException xmlException){
			logger.log(Severity.ERROR, xmlException);
			throw xmlException;
		}finally{
			 // The parsed request node is freed on every path, including when an exception is
			 // rethrown.
			 if (iDBInsertReq != 0)
			  {
			   Node.delete(iDBInsertReq);
			   iDBInsertReq = 0;
			  }
		}
		
	}
	
	private String getECXIPAddress() throws Exception{
		
		// An address cached by an earlier call is returned without another LDAP search.
		String stECXIPAddress = stDefaultIPAddress;
		
		if(stECXIPAddress == null){
			try{ 
				LDAPDirectory directory = new LDAPDirectory(); 
			
				String root = "cn=soap nodes,o=system," + directory.getDirectorySearchRoot();
		            
		    	String stSearchPattern = "(|(labeleduri=http://schemas.melvirel.com/1.0/ldap)(labeleduri=http://schemas.melvirel.com/1.1/ldap))";  
		
				// Looks under the soap nodes entry of the directory root for entries whose
				// labeleduri is either of the two listed URIs.
				LDAPEntry[] ldapNodes = directory.search(root, 1, stSearchPattern, null, false);  
				
				String stHostName = null;		
		
				// The loop stops at the first soap node whose first processor has a computer name; a node
				// without processors or computer name is passed over.
				for (int i = 0; i < ldapNodes.length; i++) { 
					if (ldapNodes[i].getDN().indexOf("soap nodes") != -1) {
					  
						LDAPEntry[] ldapProcessors = directory.search(ldapNodes[i].getDN(), 2, "(objectclass=bussoapprocessor)", null, false);
					  
						if (ldapProcessors.length > 0 && ldapProcessors[0].getAttribute("computer") != null)
							stHostName = ldapProcessors[0].getAttribute("computer").getStringValue();
		            
						if(stHostName != null)
						break;
					}  
				} 
		
				// If no node gives a computer name, stHostName stays null and
				// InetAddress.getByName(null) returns the loopback address.
				stECXIPAddress = InetAddress.getByName(stHostName).getHostAddress();		
				logger.log(Severity.INFO,"ECX machine IP Address: " + stECXIPAddress);
				return stECXIPAddress;
			}catch(DirectoryException directoryExp){
				logger.log(Severity.ERROR, directoryExp);
				throw directoryExp;				
			}catch(UnknownHostException unKnownHostExcep){
				logger.log(Severity.ERROR, unKnownHostExcep);
				throw unKnownHostExcep;	
			}
		}
		return stECXIPAddress;		

	}
	
	class SynchUpConfiguration implements IConfiguration
	{
		int iSynConfig = 0;

		WCPDBConnection dbconnection;

		/**
		 * Calls getConfiguration, which reads or writes BR_SYNCHUP, and parses the result with the
		 * shared doc; any failure is wrapped in a SyncUpException. The returned node is not
		 * deleted here.
		 */
		public int getXml() throws SyncUpException
		{
			try
			{
				
					iSynConfig = doc.parseString(getConfiguration(dbconnection));
							
				
				logger.log(Severity.INFO,"Sycnhup configuration Node: " +	Node.writeToString(iSynConfig, true));

				return iSynConfig;
			}
			catch (Exception e)
			{
				throw new SyncUpException("Failed to prepare Synchup Configuration XML", e);
			}
		}

		public void setDBConnection(WCPDBConnection dbconnection) {			
			this.dbconnection = dbconnection;			
		}

	}
}
