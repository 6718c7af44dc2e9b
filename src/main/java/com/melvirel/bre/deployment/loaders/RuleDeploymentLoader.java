/*
 * Deploys the rule content of an ISV package to a rule engine service over SOAP, and keeps one
 * record per package in an XMLStore catalog so that the package can later be unloaded. load reads
 * four prompt values (service, organization, overwrite, owner) from either of two prompt layouts.
 * It sends an ImportRuleContent request that carries the package content, then stores an isv tuple
 * holding those values and the returned status in the catalog and in the log content. unload finds
 * that tuple by package name and sends an UnloadRuleContent request to the recorded service as the
 * recorded owner, listing the groups, rules, templates and libraries in the content. It then
 * writes the returned status back into the tuple, so unload needs a catalog entry that an earlier
 * load stored.
 */
package com.melvirel.bre.deployment.loaders;

import com.melvirel.bre.deployment.util.XMLStoreConnector;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.connector.nom.Connector;
import com.valmeren.contentmanagement.ISVContentManager;
import com.valmeren.contentmanagement.ISVPackage;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

public class RuleDeploymentLoader extends ISVContentManager
{
	/*
	 * XMLSTORE LOG KEY
	 */
	private final String XMLSTORECATALOGKEY = "/Melvirel/rule/deployment/ruleisvcatalog";
	
	/*
	 * ROOT TAG
	 */
	private final String ROOT_TAG_END = "</isv>";
	
	/*
	 * LOG FILE TAGS FOR EACH ISV
	 */
	private final String SOAP_PROCESSOR_START = "<cpcservicedn>";
	private final String SOAP_PROCESSOR_END = "</cpcservicedn>";
	private final String ORGANIZATION_START = "<organization>";
	private final String ORGANIZATION_END = "</organization>";
	private final String RULEUSER_START = "<ownerdn>";
	private final String RULEUSER_END = "</ownerdn>";
	private final String OVERWRITE_START = "<overwrite>";
	private final String OVERWRITE_END = "</overwrite>";
	private final String ISV_NAME_START = "<isvname>";
	private final String ISV_NAME_END = "</isvname>";
	private final String STATUS_START = "<status>";
	private final String STATUS_END = "</status>";
	/**
	 * Matched case-insensitively against the service and owner values: a service of "default" lets
	 * the connector build the method request itself, and an owner of "default" keeps the user
	 * details from updateUserDetails instead of a named sender.
	 */
	private final String DEFAULT = "default";
	/**
	 * XPath to the status element of the import response; load appends /text() to read its value.
	 */
	private final String IMPORT_STATUS_RESPONSE = "//ImportRuleContentResponse/status";
	/*
	 * NAMESPACES
	 */
	private final String RULEENGINENAMESPACE = "http://schemas.melvirel.com/ruleengine/4.2";
	/*
	 * COMPONENT METHODS
	 */
	private final String IMPORTRULECONTENT = "ImportRuleContent";
	private final String UNLOADRULECONTENT = "UnloadRuleContent";
	
	/**
	 * Document used to parse and create every request, tuple and catalog node; both load and
	 * unload reset it from the connector before building anything.
	 */
	private Document contentDoc;
	/**
	 * Set by unload to the package file name cut at ".isvp", and used as the catalog lookup key.
	 */
	String isvFileName = null;
	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleDeploymentLoader.class);
	
	/**
	 * Builds and sends the import request, then records the package in the catalog. The prompts
	 * decide the target service and sender, and the package name becomes both the isvname request
	 * element and the catalog key. Melvirel and XML failures are rethrown as SOAPFaults with their
	 * own codes, and a timeout is rethrown unchanged. The catalog is written before the returned
	 * status is checked, so a reported "Loading ERROR" still leaves a tuple holding that status.
	 */
	@Override
	public void load(ISVPackage isvPackage, int iOriginalContent,
			int iLogContent) throws Exception
	{
		XMLStoreConnector oXMLStoreConnector = null;
		int iContent = 0;
		int iCPCISVCatalog = 0;
		Connector oConnector = null;
		String sIsvNameAppend = null;
		int iSoapProcessorDn = 0;
		String sSoapProcessorDn = null;
		int iOrganization = 0;
		String sOrganization = null;
		String sOrganizationAppend = null;
		int iOwner = 0;
		String sOwner = null;
		String sOwnerAppend = null;
		int iOverwrite = 0;
		String sOverwrite = null;
		String sOverwriteAppend = null;
		int iBodyWithMethod =0;
		int iBody = 0;
		int iSoapEnvelope = -1;
		try{
			String REQUEST = "<ImportRuleContent xmlns='http://schemas.melvirel.com/ruleengine/4.2'/>";
			oConnector=connector;
			contentDoc=oConnector.getDocument();
			if (!oConnector.isOpen()) {
			      oConnector.open();
			    }
			oConnector.setTimeout(90000L);
			// The request works on a copy of the content because the envelope it is attached to is
			// deleted after sending, which leaves iOriginalContent intact.
			iContent =Node.duplicate(iOriginalContent);
			isvPackage.getisvpXML();
			// The prompt set found here is what all the prompt XPaths below search; its root is
			// deleted only once the whole load has succeeded.
			int iPromptset = getPromptsFromRequest(iContent,isvPackage);
			int iRuleengine = 0;
			int[] iPrompts;
			boolean isVersionLatest = true;
			
			// A melvirel:ruleengine element marks the newer prompt layout, with named prompts whose
			// value is the element text. Without it, the package uses prompt01 to prompt04, whose
			// value is in the value attribute.
			iRuleengine = RuleXPathUtil.firstMatch(iPromptset, ".//melvirel:ruleengine");
			if (iRuleengine == 0) {
				if(logger.isEnabled(Severity.INFO))
					logger.log(Severity.INFO,"Detected that ISV package was created prior to Orchestrator 1.1 FP1");
				isVersionLatest = false;
			}
			else if(logger.isEnabled(Severity.INFO))
				logger.log(Severity.INFO,"Detected that ISV package was created on/after Orchestrator 1.1 FP1");			
			
			if (isVersionLatest)
			{
				// In the newer layout only prompts under ruleengine are counted, so prompts
				// outside it do not help reach the minimum of four.
				iPrompts = RuleXPathUtil.match(iPromptset, ".//ruleengine/prompt");
			} else{
				
				iPrompts = RuleXPathUtil.match(iPromptset, ".//prompt");
			}			
			if(logger.isEnabled(Severity.INFO))
				logger.log(Severity.INFO, "Number of Prompts Detected in the ISV : "+iPrompts.length);
			// The count only guards the total: four prompts with other ids pass this check, yet
			// the lookups below then find no node.
			if(iPrompts.length < 4){
				if(logger.isEnabled(Severity.ERROR))
					logger.log(Severity.ERROR,"Invalid number of prompts in the ISV package");
				throw new SOAPFault("ORCH-DPY-1101",
						"Invalid number of prompts in the ISV Package",
						"Orchestrator LOADER",
			"Orchestrator Deployment expects atleast 4 Prompts in the ISV. Please refer to the Product documentation for details on the mandatory prompts.");
			}
			if (isVersionLatest)
			{
				// Newer layout: each value is the element text of the prompt with a named id.
				// Older layout: prompt01 to prompt04 hold the same four values in their value
				// attribute.
				iSoapProcessorDn = RuleXPathUtil.firstMatch(iPromptset, ".//ruleengine/prompt[@id='ruleServiceDn']");
				sSoapProcessorDn = Node.getData(iSoapProcessorDn);
			} else {
				iSoapProcessorDn = RuleXPathUtil.firstMatch(iPromptset, ".//prompts/prompt[@id='prompt01']"); // Selection of Service Prompt
				sSoapProcessorDn = Node.getAttribute(iSoapProcessorDn,"value",null);
			}
			
			if (isVersionLatest)
			{
				iOrganization = RuleXPathUtil.firstMatch(iPromptset, ".//ruleengine/prompt[@id='organizationDn']");
				sOrganization = Node.getData(iOrganization);
			} else {
				iOrganization = RuleXPathUtil.firstMatch(iPromptset, ".//prompts/prompt[@id='prompt02']"); // Selection of Organisation Prompt
				sOrganization = Node.getAttribute(iOrganization,"value",null);
			}
			if (isVersionLatest)
			{
				iOverwrite = RuleXPathUtil.firstMatch(iPromptset, ".//ruleengine/prompt[@id='overwrite']");
				sOverwrite = Node.getData(iOverwrite);
			} else {
				iOverwrite = RuleXPathUtil.firstMatch(iPromptset, ".//prompts/prompt[@id='prompt03']"); // Selection of Overwrite Prompt
				sOverwrite = RuleXPathUtil.getAttribute(iOverwrite, ".//@value");
			}
			if (isVersionLatest)
			{
				iOwner = RuleXPathUtil.firstMatch(iPromptset, ".//ruleengine/prompt[@id='proxyuser']");
				sOwner = Node.getData(iOwner);
			} else {
				iOwner = RuleXPathUtil.firstMatch(iPromptset, ".//prompts/prompt[@id='prompt04']"); // Selection of Owner Prompt
				sOwner = RuleXPathUtil.getAttribute(iOwner, ".//@value");
			}
			if(logger.isEnabled(Severity.INFO))
				logger.log(Severity.INFO,"Prompts info retrieved : Organization : "+sOrganization+"SoapProcessor : "+sSoapProcessorDn+"User : "+sOwner+"Overwrite: "+sOverwrite);
			
			// "default" (in any case) lets the connector create the ImportRuleContent method
			// itself. Any other value is used as the service to address: an envelope is created
			// for it, and the request element parsed from REQUEST is appended under it.
			if(sSoapProcessorDn.equalsIgnoreCase(DEFAULT)){
				iBodyWithMethod = oConnector.createSOAPMethod(RULEENGINENAMESPACE, IMPORTRULECONTENT);
			}else{
				iBody = oConnector.createSOAPMessage(sSoapProcessorDn, null);
				iBodyWithMethod = Node.appendToChildren(contentDoc.parseString(REQUEST), iBody);
			}
			// Each value is concatenated into markup and parsed, so the elements hold the prompt
			// text as given; organization, overwrite and isvname are appended in that order under
			// the method.
			sOrganizationAppend = ORGANIZATION_START + sOrganization + ORGANIZATION_END;
			Node.appendToChildren(contentDoc.parseString(sOrganizationAppend), iBodyWithMethod);
			sOverwriteAppend = OVERWRITE_START + sOverwrite + OVERWRITE_END;
			Node.appendToChildren(contentDoc.parseString(sOverwriteAppend), iBodyWithMethod);			
			String sIsvName = isvPackage.getisvpZipFile().getName();
			// The package name without its extension is the catalog key, e.g. "orders.isvp" gives
			// "orders". A name without ".isvp" makes lastIndexOf return -1, and substring then
			// throws.
			int iIndex = sIsvName.lastIndexOf(".isvp");
			sIsvName = sIsvName.substring(0,iIndex);
			sIsvNameAppend = ISV_NAME_START + sIsvName + ISV_NAME_END;
			Node.appendToChildren(contentDoc.parseString(sIsvNameAppend), iBodyWithMethod);
			// Attaches the package content, starting at the first element of the duplicated
			// content, beneath the method node after the three prompt elements.
			Node.appendToChildren(Node.getFirstElement(iContent), 0 , iBodyWithMethod);
			// What is sent is the parent of the created message body when a service was named, and
			// otherwise the parent of the method node.
			if(iBody > 0)
				iSoapEnvelope = Node.getParent(iBody);
			else
				iSoapEnvelope = Node.getParent(iBodyWithMethod);
			// A "default" owner keeps the user details set on the request root by
			// updateUserDetails; any other owner replaces the sender user in the SOAP header.
			if(sOwner.equalsIgnoreCase(DEFAULT)){
				updateUserDetails(Node.getRoot(iBodyWithMethod));
			}else{
				changeSenderName(iSoapEnvelope,sOwner);
			}
			// The request nodes are freed straight after sendAndWait, whether or not a response
			// came back.
			int iResponse =oConnector.sendAndWait(iSoapEnvelope);
			if(iSoapEnvelope != 0){
				Node.delete(iSoapEnvelope);
				iSoapEnvelope = 0;
			}
			String sImportStatus = "Unknown";
			// Without a response sImportStatus stays "Unknown", as the unload records it.
			if(iResponse > 0){// REQUEST HAS BEEN SENT SUCCESSFULLY.
				// A response without a status element also leaves the value "Unknown".
				sImportStatus = RuleXPathUtil.firstDataWithDefault(iResponse,
						IMPORT_STATUS_RESPONSE+"/text()", "Unknown");
				Node.delete(iResponse);
			}
			
			// Example tuple for "orders" with service "default": <isv
			// name="orders"><cpcservicedn>default</cpcservicedn><organization>…</organization><ownerdn>…</ownerdn><overwrite>…</overwrite><status>Unknown</status></isv>.
			// unload later reads cpcservicedn, ownerdn, organization and overwrite from it.
			String sXmlStoreBody = "<isv name=\"" +
				sIsvName + "\">" + SOAP_PROCESSOR_START + 
				sSoapProcessorDn + SOAP_PROCESSOR_END + 
				ORGANIZATION_START+sOrganization+ORGANIZATION_END+RULEUSER_START+sOwner+RULEUSER_END+
				OVERWRITE_START+sOverwrite+OVERWRITE_END+STATUS_START+sImportStatus+STATUS_END+ROOT_TAG_END;
		
			int iIsvXmlStoreContent=contentDoc.parseString(sXmlStoreBody);
			if(logger.isEnabled(Severity.INFO))
				logger.log(Severity.INFO,"The ISV tuple to be appended to the catalog file in the XMLStore/log content :" + Node.writeToString(iIsvXmlStoreContent, false));
			
			//retrieve catalog xml file from XMLStore (or) create new catalog file
			oXMLStoreConnector = new XMLStoreConnector();
			iCPCISVCatalog=oXMLStoreConnector.getXmlByKey(XMLSTORECATALOGKEY);
			// A non-positive handle means no catalog is stored yet, so a new cpcisvs root is
			// created and the tuple becomes its first child.
			if(iCPCISVCatalog <= 0){
				if(logger.isEnabled(Severity.INFO))
					logger.log(Severity.INFO,"Catalog file not present in XmlStore. Creating a catalog file.");
				iCPCISVCatalog=contentDoc.createElement("cpcisvs");				
			}else{//check if the isv with this name is already present
				// Removing any earlier tuple with the same name keeps a single entry per package,
				// so a reload replaces the old values instead of adding a second isv.
				int iReqIsv = RuleXPathUtil.firstMatch(iCPCISVCatalog,"//cpcisvs/isv[@name='"+sIsvName+"']");
				if( iReqIsv == 0)//not present : just proceed
				{
					if(logger.isEnabled(Severity.INFO))
						logger.log(Severity.INFO,"Detected cpcisvcatalog file... isv tuple not found...appending information....");
				}else{//present : delete it and continue
					if (iReqIsv != 0)
					{
						Node.delete(iReqIsv);
						iReqIsv = 0;
					}
					if(logger.isEnabled(Severity.INFO))
						logger.log(Severity.INFO,"Detected cpcisvcatalog file..Isv tuple found.Deleted the tuple..appending information....");
				}
			}
			//add the ISV tuple to the log content and the catalog, then store the catalog in XMLStore
			Node.duplicateAndAppendToChildren(iIsvXmlStoreContent, 0, iLogContent);
			Node.appendToChildren(iIsvXmlStoreContent, iCPCISVCatalog);
			int iXmlStoreResponse = oXMLStoreConnector.putXmlObjectInFolder(XMLSTORECATALOGKEY, iCPCISVCatalog);
			// The catalog node is deleted before the upload result is checked, so it is freed on
			// both paths.
			if (iCPCISVCatalog != 0)
			{
				Node.delete(iCPCISVCatalog);
				iCPCISVCatalog = 0;
			}
			// Without the stored catalog unload cannot find the service, owner or organization, so
			// a failed upload fails the whole load.
			if(iXmlStoreResponse <= 0){
				if(logger.isEnabled(Severity.ERROR))
					logger.log(Severity.ERROR,"Catalog details could not be uploaded to XML Store. Unload would not be possible.");
				throw new SOAPFault("ORCH-DPY-2301",
						"Unable to upload the ISV Configuration File",
						"Orchestator LOADER",
"The ISV Configuration file could not be uploaded into XMLStore. Please ensure XMLStore Service is running when loading the ISV");
			}
			if(logger.isEnabled(Severity.INFO))
				logger.log(Severity.INFO, "Configuration file successfully uploaded to XmlStore");			
					
			
			Node.delete(iXmlStoreResponse);
			// Status values other than "Loading ERROR" let the load finish after logging.
			if(sImportStatus == "Unknown")
			{
				if(logger.isEnabled(Severity.INFO))
					logger.log(Severity.INFO,"Could not find status tag in the response.View the Deployment report for further details.");
			}
			else if (sImportStatus.equals("Loading ERROR"))
			{
				if(logger.isEnabled(Severity.ERROR))
					logger.log(Severity.ERROR,"The Rule Engine Deployer has reported Loading ERROR. Please refer to the 'Deployment Reports Page' for a detailed report.");
				throw new SOAPFault("ORCH-DPY-2310","Deployment Unsuccessful","RULE DEPLOYER","The Rule Deployer has reported Loading ERROR. Please refer to the 'Deployment Reports Page' for a detailed report.");
			}
			
			if(iPromptset > 0)
			{
				Node.delete(Node.getRoot(iPromptset));
				iPromptset = 0;
			}

		}catch (ExceptionGroup melvirelException){ 
			// Melvirel failures from any step are reported as fault ORCH-DPY-2302, with the
			// original exception text in the detail.
			melvirelException.printStackTrace();
			if(logger.isEnabled(Severity.ERROR))
				logger.log(Severity.ERROR,"Melvirel exception"+melvirelException);
			throw new SOAPFault("ORCH-DPY-2302",
					"Melvirel Exception Encountered",
					"RULE LOADER",
"A Melvirel Exception was raised when attempting to load the ISV Package. Details : "+melvirelException);
			}catch (XMLException xmlException) {
				xmlException.printStackTrace();
				if(logger.isEnabled(Severity.ERROR))
					logger.log(Severity.ERROR,"XML exception occurred while loading the ISV : \n"+xmlException);
				throw new SOAPFault("ORCH-DPY-2303",
						"XML Exception Encountered",
						"RULE LOADER",
						"A XML Exception was raised when attempting to load the ISV Package. Details : "+xmlException);
			}catch (TimeoutException timeoutException) {
				// A timeout fails the load, as the rule engine's answer is not known.
				if(logger.isEnabled(Severity.ERROR))
					logger.log(Severity.ERROR,"ImportCPCContent request timedout.");
				// The timeout is passed on unchanged rather than wrapped; nothing is written to
				// the catalog because the send did not return.
				throw timeoutException;
			}

	}

	/**
	 * Removes a loaded package from the rule engine. The service, owner, organization and
	 * overwrite come from the catalog tuple stored by load, not from the prompts. The request
	 * lists identifying child elements for each rule group, rule, template and library found in
	 * iCPCContent. A missing catalog gives fault ORCH-DPY-1151, and a missing tuple gives
	 * ORCH-DPY-1152.
	 */
	@Override
	public void unload(ISVPackage isvPackage, int iCPCContent, int iLogContent)
			throws Exception {
		String UNLOADREQUEST = "<UnloadRuleContent xmlns='http://schemas.melvirel.com/ruleengine/4.2'/>";
		String RULETEMPLATE_PATTERN = "//RuleTemplateContent/ruletemplates";
		String RULEGROUP_PATTERN = "//RuleGroupContent/rulegroup";
		String RULE_PATTERN = "//RuleContent/rule";
		String RULELIBRARY_PATTERN = "//RuleLibraryContent/rulelibrary";
		Connector oConnector = null;
		String sSoapProcessorDn = null;
		String  sOrganization = null;
		String  sOwner = null;
		

		// These four XPath matches run before the try block, so an XMLException raised here
		// reaches the caller directly instead of becoming a SOAPFault.
		int[] iRuleTemplateList = RuleXPathUtil.match(iCPCContent,RULETEMPLATE_PATTERN);
		int[] iRuleGroupList = RuleXPathUtil.match(iCPCContent,RULEGROUP_PATTERN);
		int[] iRuleList = RuleXPathUtil.match(iCPCContent,RULE_PATTERN);
		int[] iRuleLibList = RuleXPathUtil.match(iCPCContent,RULELIBRARY_PATTERN);
		
		int iCpcIsvFile = 0;
		int iSoapEnvelope = 0;
		try{
			logger.log(Severity.INFO,"Starting Rule unload operation");
				int iReqIsv = 0;
			XMLStoreConnector oXmlConnector = new XMLStoreConnector();
			oConnector = connector;
			contentDoc = connector.getDocument();
			
			String sIsvName = isvPackage.getisvpZipFile().getName();
			// Cut at the first ".isvp", e.g. "orders.isvp" gives "orders", the same key that load
			// used for the tuple.
			int iIndex = sIsvName.indexOf(".isvp");
			isvFileName = sIsvName.substring(0, iIndex);
			
			iCpcIsvFile = oXmlConnector.getXmlByKey(XMLSTORECATALOGKEY);
			if(iCpcIsvFile <= 0)
			{
				if(logger.isEnabled(Severity.ERROR))
					logger.log(Severity.ERROR,"Could not retrieve the Catalog file from the XMLStore. File may be removed or not in the correct directory structure");
				throw new SOAPFault("ORCH-DPY-1151",
						"Application ISV configuration file could not be retreived from XMLStore" +
				"Please Ensure XMLStore Service is running and that the ISV log is not deleted.");
			}

			// Get the details corresponding to the current ISV
			iReqIsv = RuleXPathUtil.firstMatch(iCpcIsvFile,"//cpcisvs/isv[@name='"+isvFileName+"']");
			if(iReqIsv <= 0)
			{
				if(logger.isEnabled(Severity.ERROR))
					logger.log(Severity.ERROR,"Could not retrieve the details of the ISV from the catalog xml. Suspected tampering of catalog xml.");
				throw new SOAPFault("ORCH-DPY-1152",
						"Loader could not retrieve the ISV details from the Catalog XML or the ISV Log." +
				" Please ensure that the Catalog XML is not corrupted.");
			}

			// A tuple without cpcservicedn or ownerdn yields null here, and the equalsIgnoreCase
			// calls below then throw.
			sSoapProcessorDn = RuleXPathUtil.firstDataWithDefault(iReqIsv,"./cpcservicedn/text()",null);
			sOwner = RuleXPathUtil.firstDataWithDefault(iReqIsv,"./ownerdn/text()",null);

			if(logger.isEnabled(Severity.INFO))
				logger.log(Severity.INFO,"Service & User for Unload : "+sSoapProcessorDn+"\nuser : "+sOwner);

			if (oConnector.isClosed()) {
				oConnector.open();
			}
			oConnector.setTimeout(90000L);
			int iBodyWithMethod = 0 ;
			int iBody = 0 ;
			// Same routing rule as in load: "default" builds the UnloadRuleContent method through
			// the connector, and any other value addresses that service with the request parsed
			// from UNLOADREQUEST.
			if(sSoapProcessorDn.equalsIgnoreCase(DEFAULT)){
				iBodyWithMethod = oConnector.createSOAPMethod(RULEENGINENAMESPACE, UNLOADRULECONTENT);
			}else{
				iBody = oConnector.createSOAPMessage(sSoapProcessorDn, null);
				iBodyWithMethod = Node.appendToChildren(contentDoc.parseString(UNLOADREQUEST), iBody);
			}
			contentDoc.createTextElement("isvname", isvFileName, iBodyWithMethod);
			// Organization and overwrite are copied from the catalog tuple, so the tuple keeps its
			// own elements for the write-back below.
			Node.appendToChildren(Node.duplicate(RuleXPathUtil.firstMatch(iReqIsv, "./organization")), iBodyWithMethod);
			Node.appendToChildren(Node.duplicate(RuleXPathUtil.firstMatch(iReqIsv, "./overwrite")), iBodyWithMethod);
			
			// Each group contributes only its id and name, taken from its first matching
			// descendants. The wrapper is added only when at least one group was found, so empty
			// content sends no RuleGroupContent element.
			if (iRuleGroupList.length > 0)
			{
				int iRuleGroupContent = contentDoc.createElement("RuleGroupContent");
				for (int i=0;i<iRuleGroupList.length;i++)
				{
					int iRuleGroup = contentDoc.createElement("rulegroup",iRuleGroupContent);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleGroupList[i], ".//rulegroupid"),iRuleGroup);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleGroupList[i], ".//rulegroupname"),iRuleGroup);
				}

				Node.appendToChildren(iRuleGroupContent, iBodyWithMethod);
			}
			
			if (iRuleList.length > 0)
			{
				// Rules are matched as direct children (./), unlike the other kinds, and carry
				// four fields: id, version, name and modified time.
				int iRuleContent = contentDoc.createElement("RuleContent");
				for (int i=0;i<iRuleList.length;i++)
				{
					int iRule = contentDoc.createElement("rule",iRuleContent);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleList[i], "./ruleid"),iRule);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleList[i], "./version"),iRule);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleList[i], "./rulename"),iRule);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleList[i], "./modifiedon"),iRule);
				}

				Node.appendToChildren(iRuleContent, iBodyWithMethod);
			}

			if (iRuleTemplateList.length > 0)
			{
				// Templates are found under ruletemplates, but each entry is emitted as a
				// ruletemplate element holding an id and a name.
				int iRuleTemplateContent = contentDoc.createElement("RuleTemplateContent");
				for (int i=0;i<iRuleTemplateList.length;i++)
				{
					int iRuleTemplate = contentDoc.createElement("ruletemplate", iRuleTemplateContent);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleTemplateList[i], ".//ruletemplateid"), iRuleTemplate);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleTemplateList[i], ".//ruletemplatename"), iRuleTemplate);
				}

				Node.appendToChildren(iRuleTemplateContent, iBodyWithMethod);
			}
			
			if (iRuleLibList.length > 0)
			{
				int iRuleLibContent = contentDoc.createElement("RuleLibraryContent");
				for (int i=0;i<iRuleLibList.length;i++)
				{
					int iRuleLib = contentDoc.createElement("rulelibrary",iRuleLibContent);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleLibList[i], ".//object_id"),iRuleLib);
					Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleLibList[i], ".//objectname"),iRuleLib);
				}

				Node.appendToChildren(iRuleLibContent, iBodyWithMethod);
			}

			if(iBody > 0 )
				iSoapEnvelope = Node.getParent(iBody);
			else
				iSoapEnvelope = Node.getParent(iBodyWithMethod);
			// Same sender rule as in load, tested in the opposite order: only a non-"default"
			// owner rewrites the header sender.
			if(!sOwner.equalsIgnoreCase(DEFAULT)){
				changeSenderName(iSoapEnvelope,sOwner);
			}else{
				updateUserDetails(Node.getRoot(iBodyWithMethod));
			}

			int iResponse = oConnector.sendAndWait(iSoapEnvelope);

			//delete the soap envelope after request is processed
			if(iSoapEnvelope != 0)
			{
				Node.delete(iSoapEnvelope);
				iSoapEnvelope = 0;
			}


			// The unload status, or "Unknown" when there is no response or no status element,
			// replaces the tuple's status. The whole catalog is then stored again under the same
			// key.
			if(iResponse > 0)
			{
				String sStatus = RuleXPathUtil.firstDataWithDefault(iResponse,"//status/text()","Unknown");
				Node.setDataElement(iReqIsv,"status",sStatus);
				Node.delete(iResponse);
			}
			else
			{
				Node.setDataElement(iReqIsv,"status","Unknown");
			}

			oXmlConnector.putXmlObjectInFolder(XMLSTORECATALOGKEY, iCpcIsvFile);
			if ( iCpcIsvFile != 0)
			{
				Node.delete(iCpcIsvFile);
				iCpcIsvFile = 0;
			}

		}
		catch(ExceptionGroup melvirelException){
			if(logger.isEnabled(Severity.ERROR))
				logger.log(Severity.ERROR,"Melvirel exception raised "+melvirelException);
			throw new SOAPFault("ORCH-DPY-2360",
					"Melvirel Exception occurred while unloading ISV. Details : \n "+melvirelException);
		}
		catch(XMLException xmlException){
			if(logger.isEnabled(Severity.ERROR))
				logger.log(Severity.ERROR,"XML exception raised "+xmlException);
			throw new SOAPFault("CPC-DPY-2370",
					"XML exception occurred while unloading ISV. Details : \n "+xmlException);
		}
	}

	/**
	 * Sets the sender user in the SOAP header to the given owner.
	 */
	private void changeSenderName(int iSoapEnvelope, String sOwner) {
		// A null owner leaves the header unchanged. Otherwise the user element of the first sender
		// found under header is set to the owner.
		if(sOwner != null){
			Node.setDataElement(RuleXPathUtil.firstMatch(iSoapEnvelope, "//header//sender"), "user", sOwner);
		}
	}

}
