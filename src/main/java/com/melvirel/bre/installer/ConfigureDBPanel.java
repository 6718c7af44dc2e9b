/*
 * Installer step that creates the rule repository tables on load and drops them on unload. load
 * reads the databaseConfig prompt from the package XML, stores a password-free copy in the install
 * log, and then runs a vendor-specific create script through DatabaseCreator. Any of three
 * conditions skips all of this: an existing older orchestrator entry in LDAP, a missing prompt, or
 * a false createTables option. unload reads the logged copy back, finds the data source objects of
 * the Rule Repository Processor in LDAP, and runs a drop script only for those whose server, user
 * and database still match the log. Each load outcome is appended to the shared load_status
 * property.
 */
package com.melvirel.bre.installer;

import com.valmeren.contentmanagement.ISVContentManager;
import com.valmeren.contentmanagement.ISVPackage;
import com.valmeren.contentmanagement.db.util.DSO;
import com.valmeren.contentmanagement.db.util.DSOFactory;
import com.valmeren.contentmanagement.db.util.DatabaseCreator;
import com.valmeren.contentmanagement.db.util.SQLExecutor;
import com.valmeren.contentmanagement.util.LDAPUtilities;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

public class ConfigureDBPanel extends ISVContentManager {

    /**
     * LDAP root read once at class initialisation; the DN below is built from it.
     */
    private static String LDAP_ROOT = EIBProperties.getProperty("ldap.root");

    /**
     * DN whose presence in LDAP marks an existing older installation, in which case load does
     * nothing.
     */
    private static String OLD_CoBOC_MethodSetdn = ("cn=COBOC Method Set 4.2,cn=Melvirel Orchestrator 4.2," + LDAP_ROOT);

    /**
     * Set by load from the LDAP check; stays false if that check throws.
     */
    private boolean isUpgradeFromC2 = false;

    /**
     * Outcome text that the finally block in load adds to load_status; it stays empty on the early
     * upgrade return.
     */
    private String message = "";

    /**
     * Default Constructor
     * 
     */
    public ConfigureDBPanel() {
        super();
    }

    /**
     * Creates the RuleEngine database schema from the database details given in the package prompts.
     * 
     * @param isvPackage
     * @param contentItemNode
     * @param logcontentItem
     * @throws Exception
     */
    public void load(ISVPackage isvPackage, int contentItemNode, int logcontentItem) throws Exception {
        int rootNode = -1;

        try {

            try {
                // A failed lookup is logged and treated as no older installation, so loading
                // continues.
                isUpgradeFromC2 = LDAPUtilities._isDnExist(OLD_CoBOC_MethodSetdn);
            } catch (Exception e) {

                if (isvpLogger.isErrorEnabled())
                    isvpLogger.error("Check for c2 failed:" + e.getMessage(), e);
            }

            // Returning here still runs the finally block, which updates load_status with the
            // still empty message.
            if (isUpgradeFromC2) {

                if (isvpLogger.isInfoEnabled())
                    isvpLogger.info("C2 installation identified. Going for migrating to C3.");

                return;
            }

            rootNode = isvPackage.getisvpXML();

            int iPrompts = Find.first(rootNode, "promptset");

            // A result of zero or less means the user gave no database details, so the step is
            // skipped with a message.
            if (Find.first(iPrompts, "databaseConfig") <= 0) {
                if (isvpLogger.isInfoEnabled())
                    isvpLogger.info("RuleEngine Database Loading aborted -- No Database details\n"
                            + Node.writeToString(iPrompts, true));

                message = "RuleEngine database configuration skipped. No Database details provided.";
                return;
            }

            // The password is later removed from this cloned node, which goes to the log, while
            // createDatabaseSchema still receives iPrompts.
            int idatabaseConfig = Node.clone(Find.first(iPrompts, "databaseConfig"), true);

            // createTables defaults to true when absent; only a case-insensitive false skips
            // schema creation.
            if ("false".equalsIgnoreCase(Node.getDataWithDefault(Find.first(idatabaseConfig, "createTables"),
                    "true"))) {
                if (isvpLogger.isInfoEnabled()) {
                    isvpLogger
                            .info("Database Schema creation skipped because Create Tables option is not selected.");
                }

                message = "RuleEngine database configuration skipped.";
                // Deleted here because this path returns before the node is appended to the log.
                Node.delete(idatabaseConfig);
                return;
            }

            // Keep the database details in the log without the password
            Node.delete(Find.first(idatabaseConfig, "password"));
            // Stored in the install log so that unload can find it later with the
            // ?<databaseConfig> match and compare it against the processor's current settings.
            Node.appendToChildren(idatabaseConfig, idatabaseConfig, logcontentItem);

            // An exception thrown by createDatabaseSchema is not caught here; it passes out of
            // load after the finally block records the message.
            if (!createDatabaseSchema(iPrompts)) {
                if (isvpLogger.isErrorEnabled())
                    isvpLogger.error("Load Status : RuleEngine Database configuration failed.");

                message = "Errors encountered while configuring RuleEngine database. Refer to \"Melvirel RuleEngine.log\" file in <Melvirel_Install_Dir>/install_log Directory for more details.";
            } else {
                if (isvpLogger.isInfoEnabled())
                    isvpLogger.info("Load Status : Ruleengine Database configuration successful.");

                message = "RuleEngine database configured successfully.";
            }

        } finally {
            // load_status is shared with other installer steps such as ConfigureServicesLoader. An
            // existing non-blank value is kept and this step's message is added on a new line, so
            // a status of A becomes A, a newline, then RuleEngine database configured
            // successfully.
            String msg = reusableProperties.get("load_status");

            if ((msg != null) && !"".equalsIgnoreCase(msg.trim())) {
                message = msg + "\n" + message;
            }
            reusableProperties.put("load_status", message);
        }

    }

    /**
     * Creates Database Schema for RuleRepository Database
     * 
     * @param idbDetails
     * @return true when the tables were created
     * @throws Exception
     */
    private boolean createDatabaseSchema(int idbDetails) throws Exception {
        // CREATE THE DATABASE
        DatabaseCreator dbCreator = new DatabaseCreator(idbDetails);

        // Database creation is optional and decided by DatabaseCreator from the prompt details; if
        // it fails, the error is only logged and table creation is still attempted.
        if (dbCreator.isCreateDatabase()) {
            if (isvpLogger.isInfoEnabled())
                isvpLogger.info("creating Database...");

            if (!dbCreator.createDatabase()) {
                if (isvpLogger.isErrorEnabled())
                    isvpLogger.error(dbCreator.getErrorMessage());
            }
        }

        // The vendor picks the create script under the install directory; the comparison ignores
        // case.
        String sDBVendor = dbCreator.getDBVendor();
        String sFileSql = "";
        if (sDBVendor.equalsIgnoreCase(DatabaseCreator.MSSQL))
            sFileSql = EIBProperties.getInstallDir()
                    + "/components/ruleengine/database/createscripts/RuleRepository_MSSQL.sql";
        else if (sDBVendor.equalsIgnoreCase(DatabaseCreator.ORACLE))
            sFileSql = EIBProperties.getInstallDir()
                    + "/components/ruleengine/database/createscripts/RuleRepository_ORACLE.sql";
        else if (sDBVendor.equalsIgnoreCase(DatabaseCreator.MYSQL))
            sFileSql = EIBProperties.getInstallDir()
                    + "/components/ruleengine/database/createscripts/RuleRepository_MYSQL.sql";

        if (isvpLogger.isInfoEnabled())
            isvpLogger.info("creating tables..." + sFileSql);
        // A false result is turned into an exception carrying the creator's error message, so a
        // normal return from this method yields true.
        boolean bRet = dbCreator.executeSqlFile(sFileSql);
        if (!bRet) {
            if (isvpLogger.isErrorEnabled())
                isvpLogger.error(dbCreator.getErrorMessage());
            throw new Exception(dbCreator.getErrorMessage());
        }
        if (isvpLogger.isInfoEnabled())
            isvpLogger.info("Database Tables creation successful.");

        return bRet;
    }

    /**
     * Drops the tables created during installation.
     * 
     * @param isvPackage
     * @param contentItemNode
     * @param logcontentItem
     * @throws Exception
     */
    public void unload(ISVPackage isvPackage, int contentItemNode, int logcontentItem) throws Exception {

        if (isvpLogger.isInfoEnabled())
            isvpLogger.info("Unloading database content");

        // Matches the databaseConfig node that load appended to the log; a result of zero or less
        // means load stored none, so nothing is dropped.
        int databaseConfig = Find.firstMatch(logcontentItem, "?<databaseConfig>");

        if (databaseConfig > 0) {
            String ldapRoot = EIBProperties.getProperty("ldap.root");
            // The processor DN is nested under its SOAP node, which sits under the system soap
            // nodes entry of the LDAP root.
            String basedn = "cn=soap nodes,o=system," + ldapRoot;
            String soapnodeDN = "cn=Rule Repository Service," + basedn;
            String soapProcessorDN = "cn=Rule Repository Processor," + soapnodeDN;

            // Without the processor entry there are no connection details to drop with, so unload
            // stops.
            if (!LDAPUtilities._isDnExist(soapProcessorDN)) {
                if (isvpLogger.isInfoEnabled())
                    isvpLogger
                            .info("SOAP Processor created by the installer is not available for getting db details.");
                return;
            }

            Vector<String> vImplementationClass = new Vector<String>();
            vImplementationClass.add("com.melvirel.bre.ws.RuleService");

            DSO[] dsoObjects = null;

            try {

                // Collects data source objects for processors that use the RuleService
                // implementation class and the named connection pool; any error is logged and ends
                // unload.
                dsoObjects = DSOFactory.prepareDSOObjects(soapProcessorDN, vImplementationClass,
                        "Rule Repository ConnectionPool");
            } catch (Exception e) {
                if (isvpLogger.isErrorEnabled())
                    isvpLogger.error(e.getMessage(), e);

                return;
            }

            // Null and an empty array both mean there is nothing to drop.
            if ((dsoObjects == null) || (dsoObjects.length == 0)) {
                if (isvpLogger.isInfoEnabled())
                    isvpLogger.info("DSO objects are not found with given processor deatils :\n" + soapProcessorDN);

                return;
            }

            // For all the configured soap processor with Rule Repository Implementation class,
            // drop the db created by the installer.
            for (int i = 0; i < dsoObjects.length; i++) {

                if (isvpLogger.isInfoEnabled())
                    isvpLogger
                            .info("checking whether the soap processor deatils are same as the details given during isvp loading..");
                // check whether the details in the install log are same as db details added to
                // the soap processor.
                boolean canDelete = canDropTables(databaseConfig, dsoObjects[i]);

                if (canDelete) {

                    if (isvpLogger.isInfoEnabled())
                        isvpLogger.info("dropping tables...");

                    // Runs the drop script on the DSO's own connection, built with the document of
                    // the log content item.
                    SQLExecutor dbLoader = new SQLExecutor(dsoObjects[i].getConnection(), Node
                            .getDocument(logcontentItem));

                    String dbVendor = dsoObjects[i].getDBVendor();

                    // Returns from unload entirely, so any later DSOs in the array are not
                    // processed.
                    if (dbVendor == null) {
                        if (isvpLogger.isInfoEnabled())
                            isvpLogger.info("DB vendor is null.");

                        return;
                    }

                    String sFileSql = null;

                    // Vendor names are matched case-sensitively against literal strings here,
                    // unlike the case-insensitive constant comparison in createDatabaseSchema.
                    if ("SQLServer".equals(dbVendor)) {
                        sFileSql = EIBProperties.getInstallDir()
                                + "/components/ruleengine/database/dropscripts/DROP_TABLES_MSSQL.sql";
                    } else if ("MYSQL".equals(dbVendor)) {
                        sFileSql = EIBProperties.getInstallDir()
                                + "/components/ruleengine/database/dropscripts/DROP_TABLES_MYSQL.sql";
                    } else if ("ORACLE".equals(dbVendor)) {
                        sFileSql = EIBProperties.getInstallDir()
                                + "/components/ruleengine/database/dropscripts/DROP_TABLES_ORACLE.sql";
                    }

                    // A failed drop is logged and the loop moves on to the next DSO.
                    if (!dbLoader.executeScripts(sFileSql)) {
                        if (isvpLogger.isErrorEnabled()) {
                            isvpLogger.error("Failed to drop tables :" + dbLoader.getErrorMessage());
                        }
                    } else {

                        if (isvpLogger.isInfoEnabled())
                            isvpLogger.info("Dropping tables scuccessful.");
                    }
                } else {

                    if (isvpLogger.isInfoEnabled())
                        isvpLogger.info("processor db configuration changed after installaation.");
                }
            }
        } else {

            if (isvpLogger.isInfoEnabled())
                isvpLogger.info("Database configuration details are not provided during installation..");
        }
    }

    /**
     * Drops the tables created during installation only when the user chose to.
     * 
     * @param isvPackage
     * @param contentItemNode
     * @param logcontentItem
     * @param option
     * @throws Exception
     */
    public void unload(ISVPackage isvPackage, int contentItemNode, int logcontentItem, boolean option)
            throws Exception {

        // Only a true option delegates to the full unload; false just logs the choice and leaves
        // the tables in place.
        if (option) {
            unload(isvPackage, contentItemNode, logcontentItem);
        } else {

            if (isvpLogger.isInfoEnabled())
                isvpLogger.info("Option from user: " + option);
        }
    }

    /**
     * In some cases after the installation, user may change the processor details. So in such cases
     * we should not drop the tables which belongs to another database(defined after the
     * installation). This check compares the logged database details with the processor details.
     * 
     * @param iDbDetailsFromLog
     * @param dso
     * @return true when server, user and database match
     * @throws Exception
     */
    private boolean canDropTables(int iDbDetailsFromLog, DSO dso) throws Exception {

        // Compares server, username and database from the logged node with the DSO in that order
        // and returns false at the first mismatch; for example, the same server and user with
        // another default database gives false.
        try {

            String sDBServer = Node.getData(Find.first(iDbDetailsFromLog, "server"));
            if (!dso.getDBServer().equals(sDBServer)) {
                return false;
            }

            String dbUser = Node.getData(Find.first(iDbDetailsFromLog, "username"));
            if (!dso.getDBUser().equals(dbUser)) {
                return false;
            }

            String defaultDB = Node.getData(Find.first(iDbDetailsFromLog, "database"));
            if (!dso.getDefaultDB().equals(defaultDB)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            // Any error, such as a null value from the DSO, is logged at info level and counted as
            // a mismatch, so the tables are kept.
            if (isvpLogger.isInfoEnabled())
                isvpLogger.info(e.getMessage());

            return false;
        }
    }

}
