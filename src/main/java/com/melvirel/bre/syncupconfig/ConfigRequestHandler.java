package com.melvirel.bre.syncupconfig;

import com.melvirel.bre.persistence.xqy.XQYSelect;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Reads and updates the rule synchronisation configuration stored
 * in the BR_SYNCHUP table and returns it to the caller.
 */
public class ConfigRequestHandler
{
	/** 
	 * private field to store reference of MelvirelLogger class
	 */
	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(ConfigRequestHandler.class);
	
	/** 
	 * private field to store the last updated time
	 */
	private String stLastUpdated = null;
	
	/** 
	 * private field to store the default IP Address
	 */
	private String stDefaultIPAddress = null;
	
	/** 
	 * This will return the value present in the database table required for intialzing the connector 
	 * @param dbconnection
	 * @return the response element with the stored configuration
	 * @throws SOAPFault
	 * @throws UnknownHostException
	 * @throws DirectoryException
	 */
	public int fetchConfigurationFromDB(WCPDBConnection dbconnection) throws SOAPFault, UnknownHostException, DirectoryException
	{
		String stDBQuery;
		
		logger.log(Severity.INFO, "Fetching ECX machine IP Address from ldap processor");
		
		// The address is looked up once and kept in stDefaultIPAddress, so later calls on this
		// instance reuse it instead of querying LDAP again.
		stDefaultIPAddress = getECXIPAddress();
			
		// A null address ends the call with UnknownHostException rather than querying with no
		// value to match.
		if(stDefaultIPAddress != null)
	 	{
			stDBQuery = "SELECT * FROM BR_SYNCHUP WHERE ECX_IPADDRESS = :ECX_IPADDRESS";
			
			XQYSelect xqyselect = new XQYSelect();
			xqyselect.setQuery(stDBQuery);
			// The address is bound as a parameter of the query, not joined into the SQL text.
			xqyselect.setParam("ECX_IPADDRESS","BR_SYNCHUP.ECX_IPADDRESS",stDefaultIPAddress);
			
			if(logger.isEnabled(Severity.INFO))
			{
				logger.log(Severity.INFO,"ECX_IPADDRESS : " + stDefaultIPAddress);
				logger.log(Severity.INFO,"Query to DB to fetch synchup configuration: " + stDBQuery);
			}
			
			int iRes = 0;
			try
			{
				iRes = xqyselect.execute(dbconnection);
				
	            // iTupleNode is 0 when nothing matched; firstMatch passes 0 on unchanged.
	            int iTupleNode = RuleXPathUtil.firstMatch(iRes, "//dataset");
	            
	            if (iTupleNode != 0)
	            {
	            	if(logger.isEnabled(Severity.INFO))
		            	logger.log(Severity.INFO,"Query Executed Sucessfully." + Node.writeToString(iTupleNode, true));
	            }
	            else
	            {
	            	if(logger.isEnabled(Severity.INFO))
	            		logger.log(Severity.INFO,"No tuples found.");
	            }             
	            
	            int iBrSyncup = RuleXPathUtil.firstMatch(iTupleNode,"./tuple/old/BR_SYNCHUP");
	            // No stored row for this machine answers 0: the response then holds no configuration.
	            return iBrSyncup == 0 ? 0 : prepareResponse(iBrSyncup);	            
	        }
	        catch (SOAPFault sf)
	        {
	        	if(logger.isEnabled(Severity.INFO))
	        		logger.log(Severity.INFO, "Execution of Query fails. Reading metadata of table.");
	        	// The fault is only logged here and goes to the caller unchanged.
	        	throw sf;
	        }
	 	}
		else
		{
			throw new UnknownHostException("Unknown Host provided to get base ECX IP Address");
		}
	}
	
	/** 
	 * Updates the stored configuration with the values from the request and returns the new configuration.
	 * @param requestNode
	 * @param dbconnection
	 * @return the response element with the updated configuration
	 * @throws DirectoryException
	 * @throws UnknownHostException
	 * @throws SOAPFault
	 */
	public int updateCoBocSyncUpConfig(int requestNode, WCPDBConnection dbconnection) throws DirectoryException, UnknownHostException, SOAPFault
	{
		Document document = Node.getDocument(requestNode);

		stLastUpdated = new Long(System.currentTimeMillis()).toString();

		// prepareRequest reads stLastUpdated, so the timestamp has to be set before this call.
		int iUpdateNode = prepareRequest(requestNode, document);	
		int iRes = dbconnection.update(iUpdateNode, null);
		
		// A negative result from update marks a failure, and the update node is then passed to
		// XQYSelect.checkError.
		if (iRes < 0)
			XQYSelect.checkError(iUpdateNode);
		
		// The response comes from the new tuple, so it shows the values just submitted and the
		// fresh LASTUPDATED.
		return prepareResponse(RuleXPathUtil.firstMatch(iUpdateNode,"./tuple/new/BR_SYNCHUP"));	
	}	
	
	/** 
	 * Builds the response element from a BR_SYNCHUP record.
	 * @param iBrSyncup
	 * @return the response element
	 */
	private int prepareResponse(int iBrSyncup)
	{
		// The response element is created in the record's document but is not attached to any
		// parent.
		int iResponse = Node.getDocument(iBrSyncup).createElement("response");		
		
		// A column missing from the record gives null data for its response element.
		Node.createTextElement("configname", Node.getDataElement(iBrSyncup,"CONFIG_NAME",null),iResponse);	
		Node.createTextElement("multicastIP", Node.getDataElement(iBrSyncup,"MULTICAST_IP",null),iResponse);	
		Node.createTextElement("portnumber", Node.getDataElement(iBrSyncup,"PORT_NUMBER",null),iResponse);	
		Node.createTextElement("lastmodified", Node.getDataElement(iBrSyncup,"LASTUPDATED",null),iResponse);	
		
		return iResponse;
	}
	
	/** 
	 * This is used to return the request for preparting xml for database to store in BR_SYNCHUP table.
	 * @param requestNode
	 * @param document
	 * @return the update element
	 * @throws DirectoryException
	 * @throws UnknownHostException
	 */
	private int prepareRequest(int requestNode, Document document) throws DirectoryException, UnknownHostException
	{
		// Each value is read from under the ra:UpdateRuleSyncUpConfig request element; a missing
		// child gives null.
		String oldLastModified = Node.getDataWithDefault(RuleXPathUtil.firstMatch(requestNode, "self::ra:UpdateRuleSyncUpConfig/ra:lastmodified"),null);	
		String newConfigName = Node.getDataWithDefault(RuleXPathUtil.firstMatch(requestNode, "self::ra:UpdateRuleSyncUpConfig/ra:configname"),null);	
		String newMulticastIP = Node.getDataWithDefault(RuleXPathUtil.firstMatch(requestNode,"self::ra:UpdateRuleSyncUpConfig/ra:multicastIP"),null);	
		String newPortNumber = Node.getDataWithDefault(RuleXPathUtil.firstMatch(requestNode, "self::ra:UpdateRuleSyncUpConfig/ra:portnumber"),null);	
		String newLastModified = stLastUpdated;
		
		String ecxIPAddress = getECXIPAddress();
		
		int iResult = document.createElement("update");
		int iTuple = Node.createElement("tuple", iResult);
		
		// The old tuple names the row by machine address and the lastmodified value sent by the
		// caller; it carries no config name, port or multicast address.
		int oldBrSyncUp = Node.createElement("BR_SYNCHUP", Node.createElement("old", iTuple));
		Node.createTextElement("ECX_IPADDRESS", ecxIPAddress, oldBrSyncUp);
		Node.createTextElement("LASTUPDATED", oldLastModified, oldBrSyncUp);
		
		// The new tuple takes the server timestamp from stLastUpdated, not the lastmodified value
		// in the request.
		int newBrSyncUp = Node.createElement("BR_SYNCHUP", Node.createElement("new", iTuple));
		Node.createTextElement("CONFIG_NAME", newConfigName, newBrSyncUp);
		Node.createTextElement("ECX_IPADDRESS", ecxIPAddress, newBrSyncUp);
		Node.createTextElement("LASTUPDATED", newLastModified, newBrSyncUp);
		Node.createTextElement("PORT_NUMBER", newPortNumber, newBrSyncUp);
		Node.createTextElement("MULTICAST_IP", newMulticastIP, newBrSyncUp);
		
		return iResult;
	}
	
	/** 
	 * Returns the IPAddress of the ECX Machine.
	 * @return the IP address
	 * @throws DirectoryException
	 * @throws UnknownHostException 
	 */
	private String getECXIPAddress() throws DirectoryException, UnknownHostException
	{
		// The LDAP lookup runs only while no address has been kept; this method itself never
		// stores the result.
		String stECXIPAddress = stDefaultIPAddress;
		
		if(stECXIPAddress == null)
		{
			try
			{
				LDAPDirectory directory = new LDAPDirectory();
				
				//Search Ldap SOAP Nodes
				String root = "cn=soap nodes,o=system," + directory.getDirectorySearchRoot();
				String stSearchPattern = "(|(labeleduri=http://schemas.melvirel.com/1.0/ldap)(labeleduri=http://schemas.melvirel.com/1.1/ldap))";
					
				// In LDAP, scope 1 searches one level under the soap nodes root, and scope 2
				// further down searches the whole subtree of each node.
				LDAPEntry[] ldapNodes = directory.search(root,1,stSearchPattern,null,false) ;
				
				String stHostName = null;
				
				for(int iNodeCount=0; iNodeCount<ldapNodes.length; iNodeCount++)
				{
					if((ldapNodes[iNodeCount].getDN()).indexOf("soap nodes") != -1)
					{
						// The host comes from the "computer" attribute of the first processor
						// found; the loop stops at the first node that yields one.
						LDAPEntry[] ldapProcessors = directory.search(ldapNodes[iNodeCount].getDN(),2,"(objectclass=bussoapprocessor)", null,false );
						if (ldapProcessors.length > 0 && ldapProcessors[0].getAttribute("computer") != null)
							stHostName = ldapProcessors[0].getAttribute("computer").getStringValue();
						
						if( stHostName != null)
							break;
					}
				}
				
				// If no processor was found, stHostName is still null here, and
				// InetAddress.getByName(null) resolves to the loopback address.
				stECXIPAddress =InetAddress.getByName(stHostName).getHostAddress();
				
				if(logger.isEnabled(Severity.INFO))
					logger.log(Severity.INFO,"ECX machine IP Address: " + stECXIPAddress);
				
				return stECXIPAddress;
			}
			catch (DirectoryException directoryExp)
	    	{	    		
	    		if (logger.isEnabled(Severity.ERROR)) 
	    			logger.log(Severity.ERROR, directoryExp);
	    		
	    		// Directory and host errors are logged and then thrown again unchanged.
	    		throw directoryExp;
	    	}
			catch (UnknownHostException unKnownHostExcep)
	    	{	    		
	    		if (logger.isEnabled(Severity.ERROR)) 
	    			logger.log(Severity.ERROR, unKnownHostExcep);
	    		
	    		throw unKnownHostExcep;
	    	}
		}	
		return stECXIPAddress;
	}
}
