package com.melvirel.bre.deployment;

import com.melvirel.bre.util.AlertMessages;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.fault.Fault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Node;

/**
 * This class handles incoming deployment requests
 */
public final class DeploymentHandler {

  /**
   * The SOAP request node
   */
  private int iRequest;

  /**
   * The SOAP response node
   */
  private int iResponse = 0;

  /**
   * The logger variable to log messages
   */
  private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(DeploymentHandler.class);

  /**
   * Processes the deployment
   * @param oRequest
   *       The SOAP request to the deployment
   * @param oResponse
   *       The response where alerts and other deployment status
   *       messages should be stored
   * @param sUserName
   *       DN of the user performing the deployment
   * @param oDBConnection
   *       The DB connection to write into the database
   * @return boolean
   *        Notification of whether deployment is successful (success = false)
   */
  public synchronized boolean processRequest(BodyBlock oRequest, BodyBlock oResponse, String sUserName, WCPDBConnection oDBConnection) {
    // One request at a time, as the request and response handles are fields of this shared handler.
    // Starts as failure; only a recognised method can clear it. The return is inverted: true means
    // the deployment failed.
    boolean isNotSuccessful = true;
    iRequest = oRequest.getXMLNode();
    iResponse = oResponse.getXMLNode();
    String sMethodName = Node.getLocalName(iRequest);

    // Dispatch uses the local name only, so any namespace prefix is ignored; the match is
    // case-sensitive.
    if (sMethodName.equals("ImportRuleContent")) {
      LoadManager oLoadManager = new LoadManager(iRequest, iResponse, oResponse, oDBConnection, sUserName);
      isNotSuccessful = oLoadManager.load();
    } else if (sMethodName.equals("UnloadRuleContent")) {
      UnLoadManager oUnLoadManager = new UnLoadManager(iRequest, iResponse, oResponse, oDBConnection, sUserName);
      isNotSuccessful = oUnLoadManager.unLoad();
    } else {
      if (logger.isEnabled(Severity.ERROR)) {
        logger.log(Severity.ERROR, "Deployment does not recognize the method : " + sMethodName);
      }

      // Unknown methods get a fault quoting the full prefixed element name rather than the local
      // name.
      oResponse.createSOAPFault(Fault.Codes.CLIENT, AlertMessages.METHOD_NOT_IMPLEMENTED, new Object[] { Node
          .getName(iRequest) });
      isNotSuccessful = true;
    }

    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "Deployment transaction response : " + isNotSuccessful);
    }

    // The request node is freed here once either manager has finished with it; the response node
    // is left to the caller.
    if (iRequest != 0) {
      Node.delete(iRequest);
      iRequest = 0;
    }

    return isNotSuccessful;
  }
}
