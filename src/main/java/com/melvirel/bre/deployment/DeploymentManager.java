package com.melvirel.bre.deployment;

import com.melvirel.bre.deployment.util.Utility;
import com.melvirel.bre.util.AlertMessages;
import com.melvirel.bre.util.RuleXPathUtil;
import com.melvirel.bre.ws.RuleService;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.fault.Fault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.internal.XmlUtil;

/**
 * This class is responsible for parsing the input request into various
 * components and doing the validations like tag, attributes presence and
 * validity. After that it sanitizes or splits the Import/Unload request into
 * components like Rules, Rule group, Rule library and Decision Case Objects.
 * These sanitized components are used by Load and UnLoad managers.
 */
public abstract class DeploymentManager {

  /**
   * Initializes the organization DN
   */
  protected String sOrgDn = null;

  /**
   * Initializes the ISV Name
   */
  protected String sIsvName = null;

  /**
   * DNS derived from the organization where the objects needs to be deployed
   */
  protected String sDns = null;

  /**
   * DN of the owner for deployed Objects
   */
  protected String sOwnerDn = null;

  /**
   * DN of the user performing the deployment
   */
  protected String sUserDn = null;

  /**
   * SOAP request handle of the imported document
   */
  protected int iSoapRequest = 0;

  /**
   * SOAP response handle for the imported document
   */
  protected int iSoapResponse = 0;

  /**
   * Overwrite the existing objects?
   */
  protected boolean isOverwriteOn = false;

  /**
   * Array of rulegroup objects deployed using import request and used for
   * processing
   */
  protected int[] iRuleGroups;

  /**
   * Array of rule objects deployed using import request and used for processing
   */
  protected int[] iRules;

  /**
   * Array of rule library objects deployed using import request and used for
   * processing
   */
  protected int[] iRuleLibraries;

  /**
   * Array of decision case objects deployed using import request and used for
   * processing
   */

  protected int[] iDecisionCases;

  /**
   * Database connector to execute queries
   */
  protected WCPDBConnection oWriteConnection;

  /**
   * Helper to deploy RuleGroups, Rules, RuleLibraries, Decision cases
   */
  protected Deployer oDeployer;

  /**
   * SOAP response used to raise faults during validation.
   */
  private BodyBlock oSoapResponse;

  /**
   * To create an element.
   */
  private static Document oDoc = RuleService.SUPER_DOC;

  /**
   * The logger variable to log messages
   */
  private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(DeploymentManager.class);

  /**
   * Constructor of class <code>DeploymentManager</code>.
   * @param iRequest
   *       SOAP request handle of the imported document.
   * @param iResponse
   *       SOAP reponse handle for the imported document.
   * @param oResponse
   *       SOAP response for the imported document.
   * @param oDBConnection
   *       Database connection to write into database.
   * @param sUserName
   *       User DN for Owner.
   */
  public DeploymentManager(int iRequest, int iResponse, BodyBlock oResponse, WCPDBConnection oDBConnection,
      String sUserName) {

    // These fields must be set before the two calls below, which read the request handle, the
    // response and the connection.
    iSoapRequest = iRequest;
    iSoapResponse = iResponse;
    oSoapResponse = oResponse;
    sUserDn = sUserName;
    oWriteConnection = oDBConnection;
    // Validation only records a SOAP fault and does not throw, so the split still runs and a
    // subclass can be built with sOrgDn, sIsvName, sDns and sOwnerDn left null.
    validateAndSetContext();
    splitRequestIntoComponents();
  }

  /**
   * Logs the message of an entity type which is empty.
   * @param sComponentName
   *      Component name which is empty.
   */
  protected void logNoContentMessage(String sComponentName) {
    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "Skipping the type '" + sComponentName + "'");
    }
  }

  /**
   * Sets the response status while Loading/Unloading.
   * @param sStatus
   *       The operation status.
   */
  protected void setResponse(String sStatus) {
    if (sStatus != null) {
      Node.setDataElement(iSoapResponse, "status", sStatus);
    }
  }

  /**
   * This function validates the request to see if all the required attributes
   * are present or not and creates a SOAP fault for the first required
   * field found missing in the request XML.
   * Retrieves the attribute values which are required for load and unload.
   */
  private void validateAndSetContext() {
    // Each check after the first runs only while the request is still valid, so at most one fault
    // is created: for the first missing, empty or invalid field among organization, isvname and
    // overwrite, in that order.
    boolean isRequestValid = true;
    String requestName = Node.getLocalName(iSoapRequest);

    // Check whether 'organization' tag is present in the request.
    if (RuleXPathUtil.firstMatch(iSoapRequest, ".//organization") <= 0) {
      if (logger.isEnabled(Severity.ERROR)) {
        logger.log(Severity.ERROR, "Missing 'organization' tag in the request");
      }
      oSoapResponse.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST, new Object[] {
          "organization", requestName + "/organization" });
      isRequestValid = false;
    }

    // Check whether 'organization' tag has a valid value.
    if (isRequestValid) {
      sOrgDn = RuleXPathUtil.firstDataWithDefault(iSoapRequest, ".//organization/text()", null);
      // An element that is present but has no text fails here with the same fault as a missing
      // one.
      if (sOrgDn == null || sOrgDn.length() == 0) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR, "organization tag is empty. Unable to determine the dn");
        }
        oSoapResponse.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST, new Object[] {
            "organization", requestName + "/organization" });
        isRequestValid = false;
      }
    }

    // Check the presence of 'isv name' tag in the request.
    if (isRequestValid && RuleXPathUtil.firstMatch(iSoapRequest, ".//isvname") <= 0) {
      if (logger.isEnabled(Severity.ERROR)) {
        logger.log(Severity.ERROR, "Missing 'isvname' tag in the request");
      }
      oSoapResponse.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST, new Object[] {
          "isvname", requestName + "/isvname" });
      isRequestValid = false;
    }

    // Check whether 'isvname' tag has a valid value.
    if (isRequestValid) {
      sIsvName = RuleXPathUtil.firstDataWithDefault(iSoapRequest, ".//isvname/text()", null);

      if (sIsvName == null || sIsvName.length() == 0) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR, "isvname tag is empty. Unable to determine the ISV name");
        }
        oSoapResponse.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST, new Object[] {
            "isvname", requestName + "/isvname" });
        isRequestValid = false;
      }
    }

    // Check the presence of 'overwrite' tag in the request.
    if (isRequestValid && RuleXPathUtil.firstMatch(iSoapRequest, ".//overwrite") <= 0) {
      if (logger.isEnabled(Severity.ERROR)) {
        logger.log(Severity.ERROR, "Missing 'overwrite' tag in the request");
      }
      oSoapResponse.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.MISSING_DATA_IN_REQUEST, new Object[] {
          "overwrite", requestName + "/overwrite" });
      isRequestValid = false;
    }

    // Check whether the 'overwrite' tag is present and has a valid value.
    if (isRequestValid) {
      /*
       * NOTE : Option 'OverWrite' has only two valid values : 'yes' and 'no'
       */
      String sOverwrite = RuleXPathUtil.firstDataWithDefault(iSoapRequest, ".//overwrite/text()", null);

      // Values are compared ignoring case, so YES and No are accepted. A value other than yes or
      // no creates the same fault as an empty one.
      if (sOverwrite == null || !(sOverwrite.equalsIgnoreCase("yes") || sOverwrite.equalsIgnoreCase("no"))) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR, "overwrite tag is empty or invalid");
        }
        oSoapResponse.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.INVALID_DATA_IN_REQUEST, new Object[] {
            "overwrite", requestName + "/overwrite", "yes or no" });
        isRequestValid = false;
      } else if (sOverwrite.equalsIgnoreCase("yes")) {
        isOverwriteOn = true;
      } else if (sOverwrite.equalsIgnoreCase("no")) {
        isOverwriteOn = false;
      }
    }

    // Set the context only if all the input parameters are received.
    if (isRequestValid) {
      // The owner DN is a fixed prefix joined to the DNS derived from the organization, so both
      // stay null when validation fails.
      sDns = Utility.getDNS(sOrgDn);
      sOwnerDn = "cn=Orchestrator Admin,cn=Melvirel Orchestrator 4.2," + sDns;
    }

    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "\nDeployment Organization : " + sOrgDn + "\nDerieved DNS : " + sDns +
          "\nOverWrite : " + isOverwriteOn + "\nOwner DN : " + sOwnerDn);
    }
  }

  /**
   * This function splits the depoyment into subcomponents.
   */
  private void splitRequestIntoComponents() {
    // The rule group, rule and library paths start with //, so they search the whole document of
    // the request; the decision case path is relative to the request node and includes the node
    // itself.
    iRuleGroups = RuleXPathUtil.match(iSoapRequest, "//RuleGroupContent/rulegroup");
    iRules = RuleXPathUtil.match(iSoapRequest, "//RuleContent/rule");
    iRuleLibraries = RuleXPathUtil.match(iSoapRequest, "//RuleLibraryContent/rulelibrary");
    iDecisionCases = RuleXPathUtil.match(iSoapRequest, "descendant-or-self::DecisionCaseContent/decisioncase");
    // Only rules are moved into the commontypes namespace; the other components keep the namespace
    // they arrived with.
    changeNameSpace(iRules, "http://rules/commontypes");
  }
  
  /**
   * This function changes the namespace of the sub contents to the specified namespace. 
   * @param contentNodes
   *       The content node whose namespace has to be changed.
   * @param nameSpace
   *       The namespace to which the content needs to be set.
   */
  private void changeNameSpace(int[] contentNodes, String nameSpace) {
    // A node is rewritten only when its namespace URI does not compare equal to the target; an
    // empty array does nothing.
    for (int i = 0; i < contentNodes.length; i++) {
      if (Node.getNamespaceURI(contentNodes[i]) != nameSpace) {
        // The xmlns attribute is set first and the namespace context is then updated from the
        // parent, in that order.
        Node.setAttribute(contentNodes[i], "xmlns", nameSpace);
        XmlUtil.updateToParentNSContext(contentNodes[i]);
      }
    }
  }
  
  /**
   * Private constructor, not used; subclasses go through the public constructor.
   */
  private DeploymentManager() {
  }

  /**
   * Gets the XML document instance used for Deployment.
   */
  public static Document getDocumentInstance() {
    // Every caller, ReportHandler included, shares this one static document.
    return oDoc;
  }
}
