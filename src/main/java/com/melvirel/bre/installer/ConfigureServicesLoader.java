/*
 * Installer step that creates the Rule Repository SOAP service and fills its component
 * configuration with the database details from the databaseConfig prompt. load skips the service
 * when an older installation's LDAP entry exists or no prompt was given; otherwise it remembers
 * the prompt node in idbConfig and hands off to the inherited load.
 * getBusSOAPProcessorConfiguration turns that node into DatabaseDetails, and
 * setComponentDBProperties writes them into the configuration, so both rely on load having set
 * idbConfig first. Errors in load are logged and swallowed, and the outcome is appended to the
 * shared load_status property.
 */
package com.melvirel.bre.installer;

import com.valmeren.contentmanagement.ISVPackage;
import com.valmeren.contentmanagement.ISVSOAPServiceManager;
import com.valmeren.contentmanagement.db.DatabaseDetails;
import com.valmeren.contentmanagement.util.LDAPUtilities;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class ConfigureServicesLoader extends ISVSOAPServiceManager {

    /**
     * Same older-installation DN as in ConfigureDBPanel, built from the inherited root.
     */
    private static String OLD_CoBOC_MethodSetdn = ("cn=COBOC Method Set 4.2,cn=Melvirel Orchestrator 4.2," + root);

    private boolean isUpgradeFromC2 = false;

    /**
     * Prompt node handle set by load; zero until then.
     */
    private int idbConfig = 0;

    /**
     * Filled by getBusSOAPProcessorConfiguration and read by setComponentDBProperties.
     */
    DatabaseDetails dbDetails;

    private String message = "";

    public ConfigureServicesLoader() {
        super();
    }

    /**
     * Creates SOAP Service with the given Database Connection Details
     * 
     * @param isvPackage
     * @param contentItemNode
     * @param logcontentItem
     * @throws Exception
     */
    @Override
    public void load(ISVPackage isvPackage, int contentItemNode, int logcontentItem) throws Exception {
        try {
            try {
                // A failed lookup is only logged and treated as no older installation.
                isUpgradeFromC2 = LDAPUtilities._isDnExist(OLD_CoBOC_MethodSetdn);
            } catch (Exception e) {

                if (isvpLogger.isErrorEnabled())
                    isvpLogger.error("Check for c2 failed:" + e.getMessage(), e);
            }

            if (isUpgradeFromC2) {

                if (isvpLogger.isInfoEnabled())
                    isvpLogger.info("C2 installation identified. Going for migrating to C3.");

                return;
            }

            int rootNode = isvPackage.getisvpXML();
            int iPrompts = Find.first(rootNode, "promptset");
            idbConfig = Find.first(iPrompts, "databaseConfig");

            if (idbConfig <= 0) {
                if (isvpLogger.isInfoEnabled())
                    isvpLogger.info("No database details entered by the user. Loader Exiting");

                message = "RuleEngine SOAP service configuration skipped.";
                return;
            }
            if (isvpLogger.isInfoEnabled())
                isvpLogger.info("Creating RuleRepository SOAP Service");
            super.load(isvPackage, contentItemNode, logcontentItem);
        } catch (Exception e) {
            // Log and just continue
            if (isvpLogger.isErrorEnabled())
                isvpLogger.error("Exception in CustomLoader" + e.getMessage());
        } finally {
            // Runs on every exit. The message stays empty after a successful super.load, so a
            // non-blank earlier status is kept, followed by a newline.
            String msg = reusableProperties.get("load_status");

            if ((msg != null) && !"".equalsIgnoreCase(msg.trim())) {
                message = msg + "\n" + message;
            }
            reusableProperties.put("load_status", message);
        }
    }

    /**
     * Reads information from Prompt and sets appropriate properties in
     * SOAPServiceContainer/SOAPService/ServiceConfiguration Node.
     * 
     * @param staticConfiguration
     * @return the given configuration node
     */
    protected int getBusSOAPProcessorConfiguration(int staticConfiguration) {
        try {
            // On failure the configuration node is returned unchanged, without any database
            // settings written.
            dbDetails = new DatabaseDetails(idbConfig);
        } catch (Exception e) {
            if (isvpLogger.isErrorEnabled())
                isvpLogger.error(e.getMessage(), e);

            return staticConfiguration;
        }

        // Only the first component under configuration is filled; if none matches, the node is
        // returned as is.
        int icomponent = Find.firstMatch(staticConfiguration, "?<configuration><component>");
        if (icomponent > 0) {
            setComponentDBProperties(icomponent);
        }
        return staticConfiguration;
    }

    /**
     * Writes the database connection details into the component node.
     * 
     * @param icomponent
     */
    protected void setComponentDBProperties(int icomponent) {
        Node.setDataElement(icomponent, "userName", dbDetails.getDBUser());
        Node.setDataElement(icomponent, "password", dbDetails.getUserEncodedPwd());
        Node.setDataElement(icomponent, "server", dbDetails.getDBServer());
        Node.setDataElement(icomponent, "defaultDatabase", dbDetails.getDefaultDB());
        Node.setDataElement(icomponent, "driverName", dbDetails.getDBDriver());
        // The provider is written only when a driver name is present, and jdbcDriver with
        // connectionString only when a JDBC driver is present.
        if (dbDetails.getDBDriver() != null) {
            Node.setDataElement(icomponent, "provider", dbDetails.getDBProvider());
        }
        if (dbDetails.getJDBCDriver() != null) {
            Node.setDataElement(icomponent, "jdbcDriver", dbDetails.getJDBCDriver());
            Node.setDataElement(icomponent, "connectionString", dbDetails.getConnectionString());
        }
    }
}
