package com.melvirel.bre.deployment;

import com.melvirel.bre.deployment.util.XMLStoreConnector;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is used by all deployment processes to log the status / error
 * during deployment. A new status/error is added to the report by calling
 * appendToReportXml() method. The file is automatically saved to the XML
 * store when the <code>saveReport()</code> is invoked. Initially
 * <code>initReporter()</code> method will be invoked. After the load/unload is
 * been done the <code>saveReport()</code> method will be invoked which will
 * save the data to the XML Store.
 */
public final class ReportHandler {

  /**
   * Reporter object for the deployment, one per thread
   */
  private static final ThreadLocal<ReportHandler> reporter = new ThreadLocal<ReportHandler>();

  /**
   * To create an element
   */
  private Document oDoc = DeploymentManager.getDocumentInstance();

  /**
   * XML Store connector to save and retrieve report from Melvirel XML store
   */
  private XMLStoreConnector oXmlConnector;

  /**
   * The path of the report XML in the Melvirel XMLStore
   */

  private String sIsvPath = null;

  /**
   * Handle to the actual report XML in memory
   */
  private int iReportXML = 0;

  /**
   * The date used for the start and end times
   */
  private Date oDate = null;

  /**
   * Formatter for above date
   */
  private SimpleDateFormat oDateFormatter = new SimpleDateFormat("hh:mm:ss a 'on' dd/MM/yyyy");

  
  /**
   * Logger to log messages
   */
  private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(ReportHandler.class);

  /**
   * Returns the reference to the Instance of this object for the current thread,
   * so deployments running at the same time each keep their own report.
   */
  public static ReportHandler getReporter() {
    // The path and report handle set by initReporter are shared only by the callers on this
    // thread: the deployment's manager and its deployers.
    if (reporter.get() == null) {
      reporter.set(new ReportHandler());
    }
    return reporter.get();
  }

  /**
   * Initializes the reporter to maintain the report in the ISV report XML.
   * 
   * @param sIsvName
   *          ISV Name.
   * @param isLoad
   *          Flag to determine load or unload.
   */
  public void initReporter(String sIsvName, boolean isLoad) {
    // For an ISV name MyIsv the report is stored under /Melvirel/ruleengine/deployment/MyIsv.
    sIsvPath = "/Melvirel/ruleengine/deployment/" + sIsvName;

    oXmlConnector = new XMLStoreConnector();
    // The document comes from DeploymentManager and is created here only if that was null.
    if (oDoc == null) {
      oDoc = new Document();
    }

    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "The Report XML will be saved in the path : " + sIsvPath);
    }

    oDate = new Date();
    if (isLoad) {
      // A load always starts a new report, dropping whatever is stored for the ISV, its unload
      // section included. The time uses a 12-hour clock with an AM/PM marker, followed by
      // day/month/year.
      String sReportXML = "<report>" + "<load>" + "<meta>" + "<starttime>" + oDateFormatter.format(oDate)
          + "</starttime>" + "<endtime/>" + "</meta>" + "</load>" + "</report>";

      try {
        iReportXML = oDoc.parseString(sReportXML);
      } catch (Exception initException) {
        if (logger.isEnabled(Severity.ERROR)) {
          logger.log(Severity.ERROR, "Exception while initializing the reporter : " + initException);
        }
      }
    } else {
      iReportXML = oXmlConnector.getXmlByKey(sIsvPath);

      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Report File as received : \n" + Node.writeToString(iReportXML, false));
      }

      // Create an unload tag for report from existing data.
      int iUnloadNode = RuleXPathUtil.firstMatch(iReportXML, ".//unload");
      // The first earlier unload section is removed and a fresh one appended, so the stored load
      // section survives while the unload section restarts.
      if (iUnloadNode != 0) {
        Node.delete(iUnloadNode);
        iUnloadNode = 0;
      }

      iUnloadNode = oDoc.createElement("unload", iReportXML);
      int iMetaNode = oDoc.createElement("meta", iUnloadNode);
      oDoc.createTextElement("starttime", oDateFormatter.format(oDate), iMetaNode);
      oDoc.createElement("endtime", iMetaNode);
    }
  }

  /**
   * Initializes the reporter, reusing the report already in the XML store
   * where possible.
   * 
   * @param sIsvName
   *          ISV Name.
   * @param isLoad
   *          Flag to determine load or unload.
   */
  public void initReporterForNS(String sIsvName, boolean isLoad) {
    sIsvPath = "/Melvirel/ruleengine/deployment/" + sIsvName;

    oXmlConnector = new XMLStoreConnector();
    if (oDoc == null) {
      oDoc = new Document();
    }

    if (logger.isEnabled(Severity.INFO)) {
      logger.log(Severity.INFO, "The Report XML will be saved in the path : " + sIsvPath);
    }

    oDate = new Date();
    if (isLoad) {
      // Unlike initReporter, a load here reuses the stored report when it has no unload section,
      // so new entries join its existing load section and its original start time stays.
      iReportXML = oXmlConnector.getXmlByKey(sIsvPath);
      if (iReportXML > 0) {
        if (logger.isEnabled(Severity.INFO)) {
          logger.log(Severity.INFO, "Report File as received : \n" + Node.writeToString(iReportXML, false));
        }

        int iUnloadNode = RuleXPathUtil.firstMatch(iReportXML, ".//unload");
        // A stored report that already has an unload section is replaced by a fresh load-only
        // report.
        if (iUnloadNode > 0) {
          String sReportXML = "<report>" + "<load>" + "<meta>" + "<starttime>" + oDateFormatter.format(oDate)
              + "</starttime>" + "<endtime/>" + "</meta>" + "</load>" + "</report>";

          try {
            iReportXML = oDoc.parseString(sReportXML);
          } catch (Exception initException) {
            if (logger.isEnabled(Severity.ERROR)) {
              logger.log(Severity.ERROR, "Exception while initializing the reporter : " + initException);
            }
          }
        }

      } else {
        String sReportXML = "<report>" + "<load>" + "<meta>" + "<starttime>" + oDateFormatter.format(oDate)
            + "</starttime>" + "<endtime/>" + "</meta>" + "</load>" + "</report>";

        try {
          iReportXML = oDoc.parseString(sReportXML);
        } catch (Exception initException) {
          if (logger.isEnabled(Severity.ERROR)) {
            logger.log(Severity.ERROR, "Exception while initializing the reporter : " + initException);
          }
        }
      }
    } else {
      iReportXML = oXmlConnector.getXmlByKey(sIsvPath);

      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Report File as received : \n" + Node.writeToString(iReportXML, false));
      }

      // Create an unload tag for report from existing data.
      int iUnloadNode = RuleXPathUtil.firstMatch(iReportXML, ".//unload");

      // An existing unload section is kept with its start time; one is created only when missing.
      if (iUnloadNode <= 0) {
        iUnloadNode = oDoc.createElement("unload", iReportXML);
        int iMetaNode = oDoc.createElement("meta", iUnloadNode);
        oDoc.createTextElement("starttime", oDateFormatter.format(oDate), iMetaNode);
        oDoc.createElement("endtime", iMetaNode);
      }

    }
  }

  /**
   * Adds a status/error message to the content of the actual report.
   * 
   * @param sName
   *          The name of the object for which the report entry needs to be
   *          added.
   * @param sEntitytype
   *          Type of Entity for which report needs to be updated.
   * @param sStatus
   *          Loading/Unloading Status of the entity.
   * @param sError
   *          Error if any while Loading/Unloading of the Entity from RuleEngine.
   * @param isLoad
   *          Flag which indicates Loading/Unloading.
   */
  public void appendToReportXml(String sName, String sEntitytype, String sStatus, String sError, boolean isLoad) {
    // Entries go under the first load or unload element of the current report, so initReporter or
    // initReporterForNS must have run first.
    int iReportEntry = oDoc.createElement("entry");

    Node.createTextElement("name", sName, iReportEntry);
    Node.createTextElement("entitytype", sEntitytype, iReportEntry);
    Node.createTextElement("status", sStatus, iReportEntry);
    Node.createTextElement("error", sError, iReportEntry);

    if (isLoad) {
      Node.appendToChildren(iReportEntry, RuleXPathUtil.firstMatch(iReportXML, ".//load"));
    } else {
      Node.appendToChildren(iReportEntry, RuleXPathUtil.firstMatch(iReportXML, ".//unload"));
    }
  }

  /**
   * Invoked once at the end of load or unload operation, Saves the report to
   * the XML Store.
   * 
   * @param isLoad
   *          Flag which indicates Loading/Unloading.
   */
  public void saveReport(boolean isLoad) {
    try {
    	// Set the deployed time or the unloaded time of the object.
      oDate = new Date();
      if (isLoad) {
        // The end time is overwritten at each save.
        Node.setDataElement(RuleXPathUtil.firstMatch(iReportXML, ".//load/meta"), "endtime", oDateFormatter.format(oDate));
      } else {
        Node.setDataElement(RuleXPathUtil.firstMatch(iReportXML, ".//unload/meta"), "endtime", oDateFormatter
            .format(oDate));
      }

      if (logger.isEnabled(Severity.INFO)) {
        logger.log(Severity.INFO, "Report file : " + Node.writeToString(iReportXML, false));
      }
      // Stored at the ISV path with level isv; any exception here is swallowed, so a failed save
      // never reaches the caller.
      oXmlConnector.putXmlObject(sIsvPath, iReportXML, "isv");
    } catch (Exception oException) {
      // Ignore exception while saving.
    }
  }
}
