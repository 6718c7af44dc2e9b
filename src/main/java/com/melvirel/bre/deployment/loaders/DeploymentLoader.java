package com.melvirel.bre.deployment.loaders;

import com.melvirel.bre.deployment.util.XMLStoreConnector;
import com.melvirel.bre.util.RuleXPathUtil;
import com.melvirel.bre.util.message.Messages;
import com.valmeren.connector.nom.Connector;
import com.valmeren.contentmanagement.ISVContentManager;
import com.valmeren.contentmanagement.ISVPackage;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

public class DeploymentLoader extends ISVContentManager // com.valmeren.contentmanagement.ISVContentManager
{
  /*Variables and Objects declaration*/
  private static Document oDocument;
  private Connector oConnector;
  private XMLStoreConnector oXMLStoreConnector = null;
  /*Node variables*/
  private int iContent = 0;
  private int iSOAPBody = 0;
  private int iSOAPEnvelope = 0;
  private int iRequest = 0;
  private int iResponse = 0;
  private int iCurrentISVNode = 0;
  private int iIndexFile = 0;
  private int iPromptSet = 0;
  /*
   * Define supporting/utility variables
   */
  private String sSoapProcessor = null;
  private String sOrganization = null;
  private String sOverwrite = null;
  private String sProxyUser = null;
  private String sISVName = null;
  private String sStatus = null;

  private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(DeploymentLoader.class);
  //For handling anomaly
  private static boolean isLoadSuccess = true;

  public void load(ISVPackage isvPackage, int iContentItemNode, int iLogContentItemNode)
        throws Exception {
    try {
      //Initialize variables
      initialize(isvPackage, iContentItemNode, iLogContentItemNode, true);
      //xml request to load the ISV
      prepareRequest(true);
      //append the content to request node
      Node.appendToChildren(Node.getFirstElement(iContent), 0, iRequest);
      //Dispatch the request to the service
      dispatchRequest();
      //Retrieve the response status for loading ISV.
      sStatus = RuleXPathUtil.firstDataWithDefault(iResponse, LoaderConstants.IMPORT_STATUS_RESPONSE,
            "Unknown");
      //Register ISV in the index file
      registerISVinIndexFile();
      //Confirm the deployment status
      verifyStatus();
    }
    catch (Exception oException) {
      // Marks the failure so that the following unload returns without contacting the service.
      isLoadSuccess = false;
      throw oException;
    }
    finally {
      if (iContent != 0) {
        Node.delete(iContent);
        iContent = 0;
      }
      if (iIndexFile != 0) {
        Node.delete(iIndexFile);
        iIndexFile = 0;
      }
      if (iRequest != 0) {
        Node.delete(iRequest);
        iRequest = 0;
      }
      if (iSOAPEnvelope != 0) {
        Node.delete(iSOAPEnvelope);
        iSOAPEnvelope = 0;
      }
      if (iResponse != 0) {
        Node.delete(iResponse);
        iResponse = 0;
      }
      if (iPromptSet != 0) {
        // Deletes the whole tree the prompt set belongs to, not only the prompt node.
        Node.delete(Node.getRoot(iPromptSet));
        iPromptSet = 0;
      }
    }
  }

  public void unload(ISVPackage isvPackage, int iContentItemNode, int iLogContentItemNode)
        throws Exception {
    // The flag is static, so a failed load in any instance makes the next unload a no-op. The flag
    // is reset here, so only that one unload is skipped.
    if (!isLoadSuccess) {
      //This is an anomalous case. Unload should not be called when load has failed.
      //Just in case we need to adhere to assumption.
      isLoadSuccess = true;
      return;
    }
    try {
      //Initialize variables
      initialize(isvPackage, iContentItemNode, iLogContentItemNode, false);
      //Unload source prepared
      prepareRequest(false); //prepare the unload request
      //Use XPath expression to get the rules, rule groups and the rule libraries from the ISV content
      int[] iRuleGroups = RuleXPathUtil.match(iContent, "//RuleGroupContent/rulegroup");
      int[] iRules = RuleXPathUtil.match(iContent, "//RuleContent/rule");
      int[] iRuleLibraries = RuleXPathUtil.match(iContent, "//RuleLibraryContent/rulelibrary");
      // The unload request carries only the identifying fields of each rule group, rule and
      // library, not their full definitions.
      if (iRuleGroups.length > 0) {
        int iRuleGroupContent = oDocument.createElement("RuleGroupContent");
        for (int i = 0; i < iRuleGroups.length; i++) { //create the rule group content
          int iRuleGroup = oDocument.createElement("rulegroup", iRuleGroupContent);
          //Append the rule group id and name to the rule group
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleGroups[i], ".//rulegroupid"),
                iRuleGroup);
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleGroups[i], ".//rulegroupname"),
                iRuleGroup);
        }
        Node.appendToChildren(iRuleGroupContent, iRequest); //append the rule group content to the soap request
      }
      if (iRules.length > 0) {
        int iRuleContent = oDocument.createElement("RuleContent");
        for (int i = 0; i < iRules.length; i++) {
          int iRule = oDocument.createElement("rule", iRuleContent);
          //Append the rule id, version, name and modified on to the rule
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRules[i], "./ruleid"), iRule);
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRules[i], "./version"), iRule);
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRules[i], "./rulename"), iRule);
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRules[i], "./modifiedon"), iRule);
        }
        Node.appendToChildren(iRuleContent, iRequest);
      }
      if (iRuleLibraries.length > 0) {
        int iRuleLibraryContent = oDocument.createElement("RuleLibraryContent");
        for (int i = 0; i < iRuleLibraries.length; i++) {
          //Append the rulelibrary object_id and name to the rulelibrary
          int iRuleLib = oDocument.createElement("rulelibrary", iRuleLibraryContent);
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleLibraries[i], ".//object_id"), iRuleLib);
          Node.appendToChildren(RuleXPathUtil.firstMatch(iRuleLibraries[i], ".//objectname"), iRuleLib);
        }
        Node.appendToChildren(iRuleLibraryContent, iRequest);
      }
      //Dispatch the request to the respective service
      dispatchRequest();
      //Fetch the status from the response
      sStatus = RuleXPathUtil.firstDataWithDefault(iResponse, LoaderConstants.UNLOAD_STATUS_RESPONSE,
            "Unknown");
      //Update the ISV entry in the index file with the new status
      Node.setDataElement(iCurrentISVNode, "status", sStatus);
      //Re-upload the file to the XMLStore
      oXMLStoreConnector.putXmlObjectInFolder(LoaderConstants.INDEXFILE, iIndexFile);
      //Confirm the deployment status
      verifyStatus();
    }
    catch (Exception oException) {
      throw oException;
    }
    finally {
      if (iContent != 0) {
        Node.delete(iContent);
        iContent = 0;
      }
      if (iRequest != 0) {
        Node.delete(iRequest);
        iRequest = 0;
      }
      if (iSOAPEnvelope != 0) {
        Node.delete(iSOAPEnvelope);
        iSOAPEnvelope = 0;
      }
      if (iResponse != 0) {
        Node.delete(iResponse);
        iResponse = 0;
      }
      // This node lies inside iIndexFile, so it is deleted before the index tree.
      if (iCurrentISVNode != 0) {
        Node.delete(iCurrentISVNode);
        iCurrentISVNode = 0;
      }
      if (iIndexFile != 0) {
        Node.delete(iIndexFile);
        iIndexFile = 0;
      }
    }
  }

  private void initialize(ISVPackage isvPackage, int iContentItemNode, int iLogContentItemNode, boolean isLoad)
        throws Exception {
    // connector is inherited from ISVContentManager and is opened on every load and unload call.
    oConnector = connector;
    oConnector.open();

    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "Initializing parameters for deployment loader...");
    }
    /*Duplicate the original contents of ISVPackage to avoid modifying them*/
    iContent = Node.duplicate(iContentItemNode);
    /* Keep the connector's document for any new xml creation*/
    oDocument = oConnector.getDocument();
    oXMLStoreConnector = new XMLStoreConnector();

    /*Derive the ISV name from its DN*/
    sISVName = isvPackage.getisvpDN();
    int iIndex = sISVName.indexOf(",cn=");
    //Strip the leading "cn=" and everything from ",cn=" onwards
    sISVName = sISVName.substring(3, iIndex);
    if (isLoad) { //fetch content from prompt definition
      iPromptSet = Node.getParent(getPromptsFromRequest(iContent, isvPackage));
      //Validate prompt information before proceeding further
      int[] iPrompts = RuleXPathUtil.match(iPromptSet, LoaderConstants.PROMPTSEARCH);
      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Number of prompts detected in the ISV :" + iPrompts.length);
      }
      //Validate mandatory prompt set only; note the ISV package may include some other extra prompts too.
      if (iPrompts.length < 4) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR, "Invalid number of prompts in the ISV package");
        }
        throw new SOAPFault("ORCH-DPY-1101", "Invalid number of prompts in the ISV package",
              "Orchestrator loader",
              Messages.getInvalidNumberOfPromptsMessage("ImportCPCContent", "4"));
      }
      sSoapProcessor = RuleXPathUtil.firstDataWithDefault(iPromptSet,
            LoaderConstants.SOAPPROCESSOR_SEARCH, null);
      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Deployment service : " + sSoapProcessor);
      }
      sOrganization = RuleXPathUtil.firstDataWithDefault(iPromptSet,
            LoaderConstants.ORGANIZATION_SEARCH, null);
      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Deployment organization : " + sOrganization);
      }
      sOverwrite = RuleXPathUtil.firstDataWithDefault(iPromptSet, LoaderConstants.OVERWRITE_SEARCH,
            null);
      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Overwrite : " + sOverwrite);
      }
      sProxyUser = RuleXPathUtil.firstDataWithDefault(iPromptSet,
            LoaderConstants.PROXYUSER_SEARCH, null);
      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Deployment proxy user : " + sProxyUser);
      }
      /*Validate for incomplete prompts*/
      if (sSoapProcessor == null | sOrganization == null
            | sOverwrite == null
            | sProxyUser == null) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR, "Invalid prompts");
        }
        throw new SOAPFault("ORCH-DPY-1102", "Invalid prompts in the ISV package",
              "Orchestrator loader", Messages.getInvalidPromptsMessage("ImportCPCContent"));
      }
    }
    else {
      /*Incase content is to be unloaded, fetch the info from the XMLStore.
      This forms a prerequisite that only those ISVs can be unloaded, whose info is stored in
      the XMLStore. */
      iIndexFile = oXMLStoreConnector.getXmlByKey(LoaderConstants.INDEXFILE);
      // A value of zero or less means the index file could not be read, so there is nothing to
      // unload from.
      if (iIndexFile <= 0) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR,
                "Unable to retrieve the index file from XMLStore. Check if service is running and/or file exists.");
        }
        throw new SOAPFault("ORCH-DPY-1151",
              Messages.getIndexFileNotRetrievedMessage("UnloadCPCContent"));
      }
      //retrieve the current ISV entry
      iCurrentISVNode = RuleXPathUtil.firstMatch(iIndexFile,
            "//cpcisvs/isv[@name='" + sISVName +
            "']");
      if (iCurrentISVNode <= 0) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR, "Unable to retrieve the details of the ISV from the index file.");
        }
        throw new SOAPFault("ORCH-DPY-1152",
              Messages.getIndexEntryMissingMessage("UnloadCPCContent"));
      }
      //get the deployer details from the index file itself
      sOrganization = RuleXPathUtil.firstDataWithDefault(iCurrentISVNode, LoaderConstants.ORGANIZATION + "/text()",
            null);
      // On unload, these values come from the entry written at load time. They are not validated
      // here, and a null proxy user leaves the sender unchanged.
      sSoapProcessor = RuleXPathUtil.firstDataWithDefault(iCurrentISVNode, LoaderConstants.SERVICETAG + "/text()",
            null);
      sProxyUser = RuleXPathUtil.firstDataWithDefault(iCurrentISVNode, LoaderConstants.PROXYUSER + "/text()", null);
      sOverwrite = RuleXPathUtil.firstDataWithDefault(iCurrentISVNode, LoaderConstants.OVERWRITE + "/text()", null);
      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO,
              "Deployment service : " + sSoapProcessor +
              "ProxyUser : " + sProxyUser);
      }

    } //else
    //Set the timeout value for content loading.
    oConnector.setTimeout(90000);
    // The message is addressed to the service DN taken from the prompts or the index entry. The
    // request is attached under the returned body node.
    iSOAPBody = oConnector.createSOAPMessage(sSoapProcessor, null);
  }

  private void prepareRequest(boolean isLoad)
        throws Exception {
    //create the request xml
    if (isLoad) {
      iRequest = Node.appendToChildren(oDocument.parseString(LoaderConstants.IMPORTREQUEST),
            iSOAPBody);
    }
    else {
      iRequest = Node.appendToChildren(oDocument.parseString(LoaderConstants.UNLOADREQUEST),
            iSOAPBody);
    }
    //add the prompt values to the request
    oDocument.createTextElement("organization", sOrganization, iRequest);
    oDocument.createTextElement("overwrite", sOverwrite, iRequest);
    oDocument.createTextElement("isvname", sISVName, iRequest);
    // The request's grandparent is the envelope (request, then body, then envelope). This is the
    // node that gets sent, and it is deleted afterwards.
    iSOAPEnvelope = Node.getParent(Node.getParent(iRequest));
    changeSenderName();
  }

  private void changeSenderName() {
    if (sProxyUser != null) {
      // Replaces the header's sender user so the request runs as the proxy user.
      Node.setDataElement(RuleXPathUtil.firstMatch(iSOAPEnvelope, "//header/sender"), "user",
            sProxyUser);
    }
  }

  private void dispatchRequest()
        throws Exception {
    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "Request dispatched from loader : " + Node.writeToString(iSOAPEnvelope, false));
    }
    iResponse = oConnector.sendAndWait(iSOAPEnvelope);
    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "Response received : " + Node.writeToString(iResponse, false));
    }
    //check here for the varified fault
    int iFaultCode = RuleXPathUtil.firstMatch(iResponse, "//SOAP:Fault");
    // Any SOAP fault in the response becomes an exception. When the fault has no string or actor,
    // the defaults shown are used.
    if (iFaultCode > 0) {
      String stFaultSt = RuleXPathUtil.firstDataWithDefault(iResponse, "//faultstring/text()",
            "Exception Occurred while loading the ISV ");
      String stFaultActor = RuleXPathUtil.firstDataWithDefault(iResponse, "//faultactor/text()",
            "DeploymentLoader");
      throw new SOAPFault("ns0:Server", stFaultSt, stFaultActor, null);
    }
  }

  private void registerISVinIndexFile()
        throws Exception {
    int iIndexFileRegister = 0, iEntryNode = 0, iXMLStoreResponse = 0, iCheckEntry = 0;
    try {
	    //Append the info to the index file and re-upload
	    iEntryNode = oDocument.createElement("isv");
	    Node.setAttribute(iEntryNode, "name", sISVName);
	    oDocument.createTextElement("cpcservicedn", sSoapProcessor, iEntryNode);
	    oDocument.createTextElement("organization", sOrganization, iEntryNode);
	    oDocument.createTextElement("ownerdn", sProxyUser, iEntryNode);
	    oDocument.createTextElement("overwrite", sOverwrite, iEntryNode);
	    oDocument.createTextElement("status", sStatus, iEntryNode);
	    if (logger.isEnabled(Severity.INFO)) {
	      logger.log(Severity.INFO, "Entry to be appended to index file : " + Node.writeToString(iEntryNode, true));
	    }
	    //Create index file in case it does not exist. (For first time exec)
	    iIndexFileRegister = oXMLStoreConnector.getXmlByKey(LoaderConstants.INDEXFILE);
	    if (iIndexFileRegister <= 0) {
	      if (logger.isEnabled(Severity.INFO)) {
	        logger.log(Severity.INFO, "Index file not present in XMLStore. Creating a new index file....");
	      }
	      iIndexFileRegister = oDocument.createElement("cpcisvs");
	    } // if
	    else { //File already present in XMLStore
	      // Any existing entry with the same name is removed first, so the index keeps one entry
	      // per ISV name.
	      iCheckEntry = RuleXPathUtil.firstMatch(iIndexFileRegister, "//cpcisvs/isv[@name='" + sISVName + "']");
	      if (iCheckEntry == 0) {
	        if (logger.isEnabled(Severity.INFO)) {
	          logger.log(Severity.INFO, "Detected index file. ISV entry not found. Creating entry...");
	        }
	      } //if
	      else { //Entry already present.
	        if (logger.isEnabled(Severity.INFO)) {
	          logger.log(Severity.INFO, "Detected the entry in the index file. Updating the entry...");
	        }
	        if (iCheckEntry != 0) {
	          Node.delete(iCheckEntry);
	          iCheckEntry = 0;
	        }
	      } //else
	    } //else
	    // iEntryNode now points to the copy inside the index tree. The finally block deletes that
	    // copy before deleting the tree itself.
	    iEntryNode = Node.duplicateAndAppendToChildren(iEntryNode, 0, iIndexFileRegister);
	    iXMLStoreResponse = oXMLStoreConnector.putXmlObjectInFolder(LoaderConstants.INDEXFILE, iIndexFileRegister);
	    // A failed upload is only logged and the load still succeeds. A later unload of this ISV
	    // then fails with ORCH-DPY-1151 or ORCH-DPY-1152.
	    if (iXMLStoreResponse > 0) {
	      if (logger.isEnabled(Severity.INFO)) {
	        logger.log(Severity.INFO, "Index file successfully uploaded to XMLStore");
	      }
	    }
	    else {
	      if (logger.isEnabled(Severity.ERROR)) {
	        logger.log(Severity.ERROR,
	              "Index file could not be uploaded to XMLStore. Unload of this ISV would not be possible.");
	      }
	    }
    } catch (Exception oException) {
        throw oException;
      } finally {
    if (iCheckEntry != 0) {
      Node.delete(iCheckEntry);
      iCheckEntry = 0;
    }
    if (iEntryNode != 0) {
      Node.delete(iEntryNode);
      iEntryNode = 0;
    }
    if (iIndexFileRegister != 0) {
      Node.delete(iIndexFileRegister);
      iIndexFileRegister = 0;
    }
    if (iXMLStoreResponse != 0) {
      Node.delete(iXMLStoreResponse);
      iXMLStoreResponse = 0;
    }      
    }
  } //RegisterISV

  /**
   * Only the two error statuses throw. Any other value, including the "Unknown" default, lets the
   * call return normally.
   */
  private void verifyStatus()
        throws Exception {
    if (sStatus == "Unknown") {
      if (logger.isEnabled(Severity.ERROR)) {
        logger.log(Severity.ERROR,
              "The deployment status is unknown. Please check the deployment report to see whether the operation was successful.");
      }
    }
    else if (sStatus.equals("Loading ERROR") || sStatus.equals("Unloading ERROR")) {
      if (logger.isEnabled(Severity.ERROR)) {
        logger.log(Severity.ERROR, "Deployment service has returned an error.");
      }
      throw new SOAPFault("ORCH-DPY-2310", "Deployment Unsuccessful", "Orchestrator deployer",
            Messages.getDeploymentFailedMessage("ImportCPCContent"));
    }
  }
} // class
