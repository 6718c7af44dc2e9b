/*
 * Writes rule libraries from a deployment package into three tables, DIRECTORY, OBJECT_METADATA
 * and OBJECT_DATA, all keyed by the library's object id, and removes them again. deploy builds one
 * XML update request per library with three new tuples and sends it through the write connection.
 * With overwrite on, it first sends a delete request for the same id and goes on even if that
 * delete fails. The first failed insert stops the run with false. unLoad sends a delete request
 * for each library, continues past failures and returns false if any failed, while request handles
 * live in a shared document and are freed before the next is built and at the end.
 */
package com.melvirel.bre.deployment.components;

import com.melvirel.bre.deployment.Deployer;
import com.melvirel.bre.deployment.DeploymentManager;
import com.melvirel.bre.deployment.ReportHandler;
import com.melvirel.bre.deployment.util.Constants;
import com.melvirel.bre.deployment.util.Utility;
import com.melvirel.bre.util.GUID;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

// RuleLibraryDeployer Class used for Loading Rule Libraries in the deployment package into
// Database.
public final class RuleLibraryDeployer implements Deployer
{
    /**
     * Fetched from ReportHandler at the start of each deploy and unLoad call.
     */
    ReportHandler reporter;
    String sOrgDn;
    String sIsvName;
    String sDns;
    /**
     * Written as the OWNER column of each DIRECTORY row.
     */
    String sOwnerDn = null;
    /**
     * When true, deploy deletes any existing rows for the library's id before inserting.
     */
    boolean isOverwriteOn;

    /**
     * Shared document from DeploymentManager that parses the request templates; every request
     * built here is a node of it and is freed with Node.delete.
     */
    Document oDoc = DeploymentManager.getDocumentInstance();

    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleLibraryDeployer.class);

    /**
     * Creates a new instance of the deployer with the parameters as member fields.
     * 
     * @param sOrgDn The organization DN.
     * @param sIsvName The platform name.
     * @param sDns The DNS name of this platform.
     * @param sOwnerDn The owner to which the release belongs.
     * @param sUserdn The user who started the deployment.
     * @param isOverwriteOn If overwrite is set or not.
     */
    public RuleLibraryDeployer(String sOrgDn, String sIsvName, String sDns, String sOwnerDn,
            String sUserdn, boolean isOverwriteOn)
    {
        this.sOrgDn = sOrgDn;
        this.sIsvName = sIsvName;
        this.sDns = sDns;
        this.sOwnerDn = sOwnerDn;
        this.isOverwriteOn = isOverwriteOn;
    }

    /** 
     * Private constructor, deployer cannot be instanciated without
     * parameters. 
     */
    private RuleLibraryDeployer()
    {
    }

    /**
     * @see Deployer#deploy
     */
    @Override
    public boolean deploy(int[] iRuleLibraries, WCPDBConnection oWriteConnection)
    {
        // Set true only after every library has been inserted, so an empty array gives true.
        boolean isRuleLibraryDeployed = false;
        String sRuleLibraryName = null;
        String sRuleLibraryId = null;
        // Handle of the current request; 0 means none is held.
        int iXQYRequest = 0;
        try
        {
            reporter = ReportHandler.getReporter();

            for (int i = 0; i < iRuleLibraries.length; i++)
            {
                // The name goes into the DIRECTORY row as ENTITY_NAME and into log and report
                // text.
                sRuleLibraryName = RuleXPathUtil.firstDataWithDefault(iRuleLibraries[i],
                        ".//objectname/text()", null);
                if (isOverwriteOn)
                {
                    if (logger.isEnabled(Severity.INFO))
                    {
                        logger.log(Severity.INFO, "Overwrite enabled. Preparing to delete :"
                                + sRuleLibraryName);
                    }
                    // The id is read here only on the overwrite path; getCreateRuleLibraryQuery
                    // reads the same object_id again for the insert.
                    sRuleLibraryId = RuleXPathUtil.firstDataWithDefault(iRuleLibraries[i],
                            ".//object_id/text()", null);
                    // Frees the previous library's request before this one is built.
                    Node.delete(iXQYRequest);
                    iXQYRequest = getDeleteRuleLibraryQuery(sRuleLibraryId);
                    // A return of 0 means the delete succeeded; any other value is only logged,
                    // since a first deployment has no rows to delete, and the insert is attempted
                    // either way.
                    int iXQYResponse = oWriteConnection.update(iXQYRequest, null);
                    if (iXQYResponse == 0)
                    {
                        if (logger.isEnabled(Severity.INFO))
                        {
                            logger.log(Severity.INFO, "Existing version of '" + sRuleLibraryName
                                    + "' deleted successfully.");
                        }
                    }
                    else
                    {
                        if (logger.isEnabled(Severity.WARN))
                        {
                            logger.log(Severity.WARN, "Could not delete earlier version of '"
                                    + sRuleLibraryName
                                    + "'. RuleLibrary may not have existed in database.");
                        }
                        Utility.getErrorMessage(iXQYRequest);
                        if (logger.isEnabled(Severity.ERROR))
                        {
                            logger.log(Severity.ERROR, "XQY Request with Error tag :"
                                    + Node.writeToString(iXQYRequest, true));
                        }
                    }

                    if (logger.isEnabled(Severity.INFO))
                    {
                        logger.log(Severity.INFO, "Proceeding to deploy the current version of '"
                                + sRuleLibraryName + "'");
                    }
                }
                // Frees the delete request so the insert request can take its place.
                Node.delete(iXQYRequest);
                iXQYRequest = getCreateRuleLibraryQuery(iRuleLibraries[i], sRuleLibraryName);
                // The same rule applies here: 0 means all three rows were inserted.
                int iXQYResponse = oWriteConnection.update(iXQYRequest, null);
                if (iXQYResponse == 0)
                {
                    if (logger.isEnabled(Severity.INFO))
                    {
                        logger.log(Severity.INFO, "RuleLibrary '" + sRuleLibraryName
                                + "' inserted successfully");
                    }
                    // Each successful insert gets an ok entry in the report.
                    reporter.appendToReportXml(sRuleLibraryName, "RULELIBRARY", "ok", "", true);
                }
                else
                {
                    if (logger.isEnabled(Severity.ERROR))
                    {
                        logger.log(Severity.ERROR, "RuleLibrary '" + sRuleLibraryName
                                + "' could not be inserted");
                        logger.log(Severity.ERROR, "XQY Request with Error tag :"
                                + Node.writeToString(iXQYRequest, true));
                    }
                    // The failed request carries the error, which becomes the report message;
                    // libraries before this one stay written and later ones are not tried.
                    String l_str_errorMessage = Utility.getErrorMessage(iXQYRequest);
                    reporter.appendToReportXml(sRuleLibraryName, "RULELIBRARY", "ERROR",
                            l_str_errorMessage, true);
                    isRuleLibraryDeployed = false;
                    return isRuleLibraryDeployed;
                }
            }
            isRuleLibraryDeployed = true;
        }
        catch (Exception deployException)
        {
            // Reached on an exception while reading library data or building a request, and unlike
            // an update failure, nothing is added to the report.
            isRuleLibraryDeployed = false;
            if (logger.isEnabled(Severity.ERROR))
            {
                logger.log(Severity.ERROR, deployException);
                logger.log(Severity.ERROR,
                        "Exception encountered while Deploying RuleLibraries : " + deployException);
            }
        }
        finally
        {
            // Frees the last request node when the method returns, including on the early failure
            // return; each earlier one is freed before the next is built.
            if (iXQYRequest != 0)
            {
                Node.delete(iXQYRequest);
                iXQYRequest = 0;
            }
        }
        return isRuleLibraryDeployed;
    }

    /**
     * Gets a query to insert the rule library into the DIRECTORY, OBJECT_METADATA and
     * OBJECT_DATA tables.
     * 
     * @param iRuleLibrary The document containing the rule library.
     * @param sRuleLibraryName The name of the rule library.
     * @return A definition of the query.
     * @throws Exception In case of an error constructing the query.
     */
    private int getCreateRuleLibraryQuery(int iRuleLibrary, String sRuleLibraryName)
            throws Exception
    {
        int iRuleLibraryQuery = 0;

        // Three tuples, each with only a new element, so one update inserts one row into each
        // table.
        String RULELIBRARY_QUERY_BASE = "<update reply=\"no\"><tuple><new><DIRECTORY/></new></tuple>"
                + "<tuple><new><OBJECT_METADATA/></new></tuple><tuple><new><OBJECT_DATA/></new></tuple></update>";

        iRuleLibraryQuery = oDoc.parseString(RULELIBRARY_QUERY_BASE);
        // The same id is used as ENTITY_ID in DIRECTORY and OBJECT_METADATA and as OBJECT_ID in
        // OBJECT_DATA, which lets getDeleteRuleLibraryQuery remove all three rows by this one
        // value.
        String sInstanceId = RuleXPathUtil.firstDataWithDefault(iRuleLibrary, ".//object_id/text()",
                null);

        // Each path picks the single empty table element of its tuple in the template.
        int iDirectoryNode = RuleXPathUtil.firstMatch(iRuleLibraryQuery, ".//new/DIRECTORY");
        int iMetadataNode = RuleXPathUtil.firstMatch(iRuleLibraryQuery, ".//new/OBJECT_METADATA");
        int iDataNode = RuleXPathUtil.firstMatch(iRuleLibraryQuery, ".//new/OBJECT_DATA");

        oDoc.createTextElement("ENTITY_ID", sInstanceId, iDirectoryNode);
        // Missing text in the library node gives a null column; for example, a library without
        // folder_id gets a null PARENT_ID.
        oDoc.createTextElement("PARENT_ID", RuleXPathUtil.firstDataWithDefault(iRuleLibrary,
                ".//folder_id/text()", null), iDirectoryNode);
        oDoc.createTextElement("ENTITY_NAME", sRuleLibraryName, iDirectoryNode);
        // Fixed version text written for every library, independent of the package contents.
        oDoc.createTextElement("VERSION", "1.3", iDirectoryNode);
        oDoc.createTextElement("DESCRIPTION", RuleXPathUtil.firstDataWithDefault(iRuleLibrary,
                ".//description/text()", null), iDirectoryNode);
        // The rule library template id is written as ENTITY_TYPE here and as TEMPLATE_ID in
        // OBJECT_METADATA.
        oDoc.createTextElement("ENTITY_TYPE", Constants.RULELIBRARY_TEMP_ID, iDirectoryNode);
        oDoc.createTextElement("OWNER", sOwnerDn, iDirectoryNode);
        oDoc.createTextElement("ORGANIZATION", sOrgDn, iDirectoryNode);
        // A new GUID string is generated on each call, so redeploying the same library writes a
        // different LASTUPDATED value.
        oDoc.createTextElement("LASTUPDATED", GUID.getGUIDAsString(), iDirectoryNode);

        oDoc.createTextElement("ENTITY_ID", sInstanceId, iMetadataNode);
        oDoc.createTextElement("TEMPLATE_ID", Constants.RULELIBRARY_TEMP_ID, iMetadataNode);
        oDoc.createTextElement("EVENT_FLAG", RuleXPathUtil.firstDataWithDefault(iRuleLibrary,
                ".//event/text()", null), iMetadataNode);
        oDoc.createTextElement("CUSTOMKEY", RuleXPathUtil.firstDataWithDefault(iRuleLibrary,
                ".//customkey/text()", null), iMetadataNode);
        oDoc.createTextElement("HISTORY", RuleXPathUtil.firstDataWithDefault(iRuleLibrary,
                ".//history/text()", null), iMetadataNode);

        oDoc.createTextElement("OBJECT_ID", sInstanceId, iDataNode);
        // The library body is the first child element under the first object element, serialized
        // to a string and stored as the OBJECT text.
        String l_str_object = Node.writeToString(Node.getFirstChildElement(RuleXPathUtil
                .firstMatch(iRuleLibrary, ".//object")), false);
        oDoc.createTextElement("OBJECT", l_str_object, iDataNode);
        return iRuleLibraryQuery;
    }

    /**
     * @see Deployer#unLoad
     */
    @Override
    public boolean unLoad(int[] iRuleLibraries, WCPDBConnection oWriteConnection)
    {
        // Starts true and turns false on any failed delete or exception; later libraries are still
        // tried after a failed update.
        boolean isRuleLibraryUnloaded = true;
        String sRuleLibraryName = null;
        String sRuleLibraryId = null;
        int iXQYRequest = 0;
        try
        {
            reporter = ReportHandler.getReporter();

            for (int i = 0; i < iRuleLibraries.length; i++)
            {
                sRuleLibraryName = RuleXPathUtil.firstDataWithDefault(iRuleLibraries[i],
                        ".//objectname/text()", null);
                    sRuleLibraryId = RuleXPathUtil.firstDataWithDefault(iRuleLibraries[i], 
                            ".//object_id/text()",null);
                // Frees the previous request; the last one is freed in the finally block.
                Node.delete(iXQYRequest);
                iXQYRequest = getDeleteRuleLibraryQuery(sRuleLibraryId);

                int iXQYResponse = oWriteConnection.update(iXQYRequest, null);
                if (iXQYResponse == 0)
                {
                    if (logger.isEnabled(Severity.INFO))
                    {
                        logger.log(Severity.INFO, "RuleLibrary '" + sRuleLibraryName
                                + "' unloaded successfully");
                    }
                    // Every unLoad report entry passes false as the last flag, while deploy passes
                    // true.
                    reporter.appendToReportXml(sRuleLibraryName, "RULELIBRARY", "ok", "", false);
                }
                else
                {
                    if (logger.isEnabled(Severity.ERROR))
                    {
                        logger.log(Severity.ERROR, "RuleLibrary '" + sRuleLibraryName
                                + "' could not be unloaded");
                        logger.log(Severity.ERROR, "XQY Request with Error tag :"
                                + Node.writeToString(iXQYRequest, true));
                    }
                    // The error message comes from the failed request and is reported for this
                    // library only.
                    String l_str_errorMessage = Utility.getErrorMessage(iXQYRequest);
                    reporter.appendToReportXml(sRuleLibraryName, "RULELIBRARY", "ERROR",
                            l_str_errorMessage, false);
                    isRuleLibraryUnloaded = false;
                }
            }
        }
        catch (Exception unloadException)
        {
            isRuleLibraryUnloaded = false;
            if (logger.isEnabled(Severity.ERROR))
            {
                logger.log(Severity.ERROR, unloadException);
                logger.log(Severity.ERROR,
                        "Exception encountered while unloading RuleLibrary : " + unloadException);
            }
        }
        finally
        {
            // Frees the last request, also when an exception ended the loop early.
            if (iXQYRequest != 0)
            {
                Node.delete(iXQYRequest);
                iXQYRequest = 0;
            }
        }
        return isRuleLibraryUnloaded;
    }

    /**
     * Gets a query to delete a rule library.
     * 
     * @return The database query.
     * @throws Exception In case of an error.
     */
    private int getDeleteRuleLibraryQuery(String sRuleLibraryId) throws Exception
    {
        // Builds the three deletes as text in the reverse order of insertion: OBJECT_DATA, then
        // OBJECT_METADATA, then DIRECTORY, each matched by the same id; for example, id L7 yields
        // three old tuples keyed by L7.
        int iDeleteRuleLibraryQuery = 0;
        StringBuffer oStringBuffer = new StringBuffer();
        oStringBuffer
                .append("<update reply=\"no\"><tuple><old><OBJECT_DATA><OBJECT_ID>");
        oStringBuffer.append(sRuleLibraryId);
        oStringBuffer.append("</OBJECT_ID></OBJECT_DATA></old></tuple>"
                + "<tuple><old><OBJECT_METADATA><ENTITY_ID>");
        oStringBuffer.append(sRuleLibraryId);
        oStringBuffer.append("</ENTITY_ID></OBJECT_METADATA></old></tuple>"
                + "<tuple><old><DIRECTORY><ENTITY_ID>");
        oStringBuffer.append(sRuleLibraryId);
        oStringBuffer.append("</ENTITY_ID></DIRECTORY></old></tuple></update>");
        // Parsed into the shared document, and the caller frees the returned handle.
        iDeleteRuleLibraryQuery = oDoc.parseString(oStringBuffer.toString());
        return iDeleteRuleLibraryQuery;
    }
}
