package com.melvirel.bre.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvirel.bre.installer.upgrade.CreateRuleEngineProcessor;
import com.valmeren.connector.nom.Connector;
import com.valmeren.contentmanagement.Installer;
import com.valmeren.contentmanagement.util.LDAPUtilities;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPFault;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The installer plug-ins, run through the installer stand-in's start, against MariaDB and the directory stand-in. */
public class InstallerTest
{
    /**
     * Each property that start or directory sets; stop clears every one, so later test classes
     * start without them.
     */
    private static final String[] SETTINGS = { "bre.ldif", "bre.soap.port", "bre.xmlstore.dir", "bre.isvlog.dir" };
    /**
     * Processor entry under the system organization. The sample package writes its database
     * settings here and unloading removes the entry; the upgrade test expects its configuration to
     * stay the same.
     */
    private static final String SYSTEM =
        "cn=Rule Repository Processor,cn=Rule Repository Service,cn=soap nodes,o=system,dc=melvirel,dc=local";
    /**
     * Service entry under the ACME organization. The upgrade creates it from the earlier release's
     * entries, and a failed upgrade must leave it absent.
     */
    private static final String ACME = "cn=Rule Repository Service,cn=soap nodes,o=Acme,dc=melvirel,dc=local";
    /**
     * Started in start and shared by every test; rule sends requests to it without going through
     * the network port.
     */
    private static Processor processor;
    /**
     * Temporary root folder for the store, the log folder, the directory files and the package
     * files.
     */
    private static Path dir;

    @BeforeClass
    public static void start() throws Exception
    {
        // The folder must exist before directory is called, because the LDIF copy is created
        // inside it.
        dir = Files.createTempDirectory("installer");
        System.setProperty("bre.xmlstore.dir", dir + "/xmlstore");
        System.setProperty("bre.isvlog.dir", dir + "/isvlog");
        directory("");
        // Starts with no ruleengine_isv database, so table counts begin at zero; the empty value
        // is ignored because the statement has no placeholder.
        sql("DROP DATABASE IF EXISTS ruleengine_isv", "");
        // Binding port 0 lets the system choose a free loopback port. The socket closes at the end
        // of the try block, which frees that port for the processor to take.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            System.setProperty("bre.soap.port", "" + s.getLocalPort());
        }
        // All four properties are set before the processor starts; serve then listens on the port
        // chosen above.
        processor = Processor.start("config/ruleservice.xml");
        processor.serve(Integer.parseInt(System.getProperty("bre.soap.port")));
    }

    @AfterClass
    public static void stop()
    {
        processor.close();
        // Clears the properties even though the temporary folder itself stays on disk.
        for (String s : SETTINGS) System.clearProperty(s);
    }

    /** A fresh copy of the sample directory, with the extra entries, for the directory stand-in. */
    static void directory(String extra) throws Exception
    {
        // Each call writes a new file, so files from earlier tests stay as they were, and bre.ldif
        // then names the newest file.
        Path file = Files.createTempFile(dir, "directory", ".ldif");
        Files.writeString(file, Files.readString(Paths.get("stubs/directory.ldif")) + extra);
        System.setProperty("bre.ldif", file.toString());
    }

    /**
     * Writes name.xml into the temporary folder and answers its path for Installer.run. The
     * package DN and zip name come from name: "BusDL" gives cn=BusDL,cn=isv packages,... and
     * BusDL.isvp.
     */
    static String pkg(String name, String prompts, String items) throws Exception
    {
        Path file = dir.resolve(name + ".xml");
        Files.writeString(file, "<isvpackage dn=\"cn=" + name + ",cn=isv packages,o=system,dc=melvirel,dc=local\" zip=\"" + name
            + ".isvp\"><promptset>" + prompts + "</promptset><content>" + items + "</content></isvpackage>");
        return file.toString();
    }

    /**
     * Builds four prompts: the service DN given, the system organization, overwrite set to yes,
     * and the processor's default user as proxy user. aShortPromptSetFailsTheLoad removes the
     * overwrite prompt to leave three.
     */
    static String prompts(String service)
    {
        return "<ruleengine xmlns=\"http://schemas.melvirel.com/1.0/isvpackage\"><prompt id=\"ruleServiceDn\">" + service + "</prompt>"
            + "<prompt id=\"organizationDn\">o=system,dc=melvirel,dc=local</prompt><prompt id=\"overwrite\">yes</prompt>"
            + "<prompt id=\"proxyuser\">" + Processor.DEFAULT_USER + "</prompt></ruleengine>";
    }

    /**
     * Builds one content item for the named loader class, with a rule group and a rule that both
     * use id. group is placed inside the rule as its group reference, so passing "" leaves the
     * rule without a rule group, which aFailedImportFailsTheLoad relies on.
     */
    static String content(String loader, String id, String group)
    {
        return "<contentitem class=\"com.melvirel.bre.deployment.loaders." + loader + "\"><RuleGroupContent><rulegroup>"
            + "<rulegroupid>" + id + "</rulegroupid><rulegroupname>" + id + "</rulegroupname><rulegrouppriority>5</rulegrouppriority>"
            + "</rulegroup></RuleGroupContent><RuleContent><rule><ruleid>" + id + "</ruleid><version>1.0</version><rulename>Rule " + id
            + "</rulename><ruledescription>d</ruledescription>" + group + "<rulepriority>5</rulepriority><enabled>true</enabled>"
            + "<debug>false</debug><toggletype>false</toggletype><ruletype>business</ruletype><ruletemplateid/>"
            + "<modifiedon>2024-01-01T00:00:00.0</modifiedon><ruledefinition><rule><if><condition>Order.Amount &gt; 10</condition>"
            + "<then><action><empty/></action></then></if></rule></ruledefinition><br_triggers><trigger><template_id>BUS</template_id>"
            + "<template_name>Bus</template_name></trigger></br_triggers></rule></RuleContent></contentitem>";
    }

    /** The rule of an id as the BRE2 lookup answers it (an empty response when there is none). */
    static String rule(String id)
    {
        // The request goes straight to processor.handle. Tests look for "<ruleid>" in the answer
        // to tell a found rule from the empty response.
        return processor.handle("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
            + "<GetRuleByIdAndVersion xmlns=\"http://schemas.melvirel.com/ruleadmin/4.2\"><ruleid>" + id + "</ruleid><version>1.0</version>"
            + "</GetRuleByIdAndVersion></SOAP:Body></SOAP:Envelope>");
    }

    /** Runs an SQL statement that takes one string value; answers the first column of its first row. */
    static int sql(String statement, String value) throws Exception
    {
        // Fixed credentials at the server's root URL with no default database, so each statement
        // names its own database.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "bre", "bre");
             PreparedStatement s = c.prepareStatement(statement))
        {
            // A value is bound only when the statement has a placeholder; for the others it is
            // ignored.
            if (statement.contains("?")) s.setString(1, value);
            // Statements that produce no result set, such as DROP or CREATE, answer 0.
            if (!s.execute()) return 0;
            ResultSet r = s.getResultSet();
            // Only the first row is read, which is enough for COUNT(*), since it always yields one
            // row.
            r.next();
            return r.getInt(1);
        }
    }

    /**
     * Counts the tables in a schema; this is 0 once the database is dropped or left empty.
     */
    static int tables(String database) throws Exception
    {
        return sql("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?", database);
    }

    /**
     * Answers the text of the entry's bussoapprocessorconfiguration attribute, which holds the
     * processor's XML configuration.
     */
    static String configuration(String dn) throws Exception
    {
        return new LDAPDirectory().read(dn).getAttribute("bussoapprocessorconfiguration").getStringValue();
    }

    @Test
    public void theSamplePackageInstallsAndUninstalls() throws Exception
    {
        directory("");
        assertEquals("RuleEngine database configured successfully.", Installer.run("load", "packages/SampleRules.xml", false));
        String script = Files.readString(Paths.get("components/ruleengine/database/createscripts/RuleRepository_MYSQL.sql"));
        // The load must create one table for each CREATE TABLE in the script. Splitting on that
        // text gives one piece more than there are matches: a script with 12 statements gives 13
        // pieces, hence the minus 1.
        assertEquals(script.split("CREATE TABLE").length - 1, tables("ruleengine_isv"));
        assertTrue(configuration(SYSTEM).contains("<password>YnJl</password><server>127.0.0.1:3306</server>"
            + "<defaultDatabase>ruleengine_isv"));
        // The sample's ACME_BIG_ORDER rule is reported under the ACME organization context, not
        // the system one.
        assertTrue(rule("ACME_BIG_ORDER").contains("<orgcontext>o=Acme,dc=melvirel,dc=local</orgcontext>"));

        // After the unload there must be no tables, no processor entry and no rule for the id.
        Installer.run("unload", "packages/SampleRules.xml", true);
        assertEquals(0, tables("ruleengine_isv"));
        assertNull(new LDAPDirectory().read(SYSTEM));
        assertFalse(rule("ACME_BIG_ORDER").contains("<ruleid>"));
    }

    @Test
    public void deploymentLoaderLoadsAndUnloads() throws Exception
    {
        // The rule's group reference equals its own id, so the rule points at the group loaded in
        // the same item.
        String pkg = pkg("BusDL", prompts(SYSTEM), content("DeploymentLoader", "BUS_DL", "<rulegroupid>BUS_DL</rulegroupid>"));
        Installer.run("load", pkg, false);
        assertTrue(rule("BUS_DL").contains("<rulename>Rule BUS_DL</rulename>"));
        Installer.run("unload", pkg, false);
        assertFalse(rule("BUS_DL").contains("<ruleid>"));
    }

    @Test
    public void deploymentLoaderUnloadsEachRuleByItsOwnId() throws Exception
    {
        // The second rule is taken from its own content item: 13 is the length of "<RuleContent>",
        // so the substring is only what lies between the tags.
        String second = content("DeploymentLoader", "BUS_DL3", "<rulegroupid>BUS_DL2</rulegroupid>");
        second = second.substring(second.indexOf("<RuleContent>") + 13, second.indexOf("</RuleContent>"));
        // The package holds two rules in one group. The first rule's action now fires BUS_ELSE,
        // and the second rule is spliced in before the closing tag; the unload must then remove
        // BUS_DL3 by its own id.
        String pkg = pkg("BusDL2", prompts(SYSTEM), content("DeploymentLoader", "BUS_DL2", "<rulegroupid>BUS_DL2</rulegroupid>")
            .replace("<empty/>", "<firerule><ruleid>BUS_ELSE</ruleid><version>1.0</version></firerule>")
            .replace("</RuleContent>", second + "</RuleContent>"));
        Installer.run("load", pkg, false);
        assertTrue(rule("BUS_DL3").contains("<ruleid>"));
        Installer.run("unload", pkg, false);
        assertFalse(rule("BUS_DL3").contains("<ruleid>"));
    }

    @Test
    public void aFailedImportFailsTheLoad() throws Exception
    {
        // The content has no rule group reference, so the import fails and the load must throw
        // fault ORCH-DPY-2310; the same package is then unloaded.
        String pkg = pkg("BusBad", prompts("default"), content("RuleDeploymentLoader", "BUS_BAD", ""));
        try
        {
            Installer.run("load", pkg, false);
            fail("a rule without a rule group loads");
        }
        catch (SOAPFault e)
        {
            assertEquals("ORCH-DPY-2310", e.getFaultCode());
        }
        Installer.run("unload", pkg, false);
    }

    @Test
    public void aShortPromptSetFailsTheLoad() throws Exception
    {
        try
        {
            // Removing the overwrite prompt leaves three, and the load must fail with fault
            // ORCH-DPY-1101.
            Installer.run("load", pkg("BusShort", prompts("default").replaceFirst("<prompt id=\"overwrite\">yes</prompt>", ""),
                content("RuleDeploymentLoader", "BUS_SHORT", "<rulegroupid>BUS_SHORT</rulegroupid>")), false);
            fail("three prompts load");
        }
        catch (SOAPFault e)
        {
            assertEquals("ORCH-DPY-1101", e.getFaultCode());
        }
    }

    /**
     * Two content items as a format string. %s becomes the path of the SQL script that the upgrade
     * manager item runs; the second item configures the Rule Repository Service SOAP node with its
     * processor and connection pool.
     */
    static final String UPGRADE_ITEMS = "<contentitem class=\"com.melvirel.bre.installer.upgrade.RuleEngineUpgradeManager\">"
        + "<dbcontent><script>%s</script></dbcontent></contentitem>"
        + "<contentitem class=\"com.melvirel.bre.installer.ConfigureServicesLoader\"><soapnode name=\"Rule Repository Service\">"
        + "<processor name=\"Rule Repository Processor\"><configurations>"
        + "<configuration implementation=\"com.melvirel.bre.ws.RuleService\"><component name=\"Rule Repository ConnectionPool\"/>"
        + "</configuration></configurations></processor></soapnode></contentitem>";

    @Test
    public void theUpgradeTurnsTheEarlierReleaseIntoRuleRepositoryServices() throws Exception
    {
        // Adds the earlier release's entries to the directory, then records the system processor's
        // configuration to compare at the end.
        directory(Files.readString(Paths.get("packages/earlier-release.ldif")));
        String system = configuration(SYSTEM);
        // The script creates a marker table; finding it later shows that the migration ran the
        // script.
        Path script = Files.writeString(dir.resolve("migrate.sql"), "CREATE TABLE IF NOT EXISTS BUS_MIGRATED (ID INT);");
        // This load answers an empty string, unlike the sample package's success message. The
        // prompt set is followed by a databaseConfig naming server and database.
        assertEquals("", Installer.run("load", pkg("BusUpgrade", prompts("default") + "<databaseConfig><server>127.0.0.1:3306</server>"
            + "<database>ruleengine_isv</database></databaseConfig>", String.format(UPGRADE_ITEMS, script)), false));
        // The new processor under ACME gets the database ruleengine, although the databaseConfig
        // above names ruleengine_isv.
        assertTrue(configuration("cn=Rule Repository Processor," + ACME).contains("<defaultDatabase>ruleengine</defaultDatabase>"));
        assertNotNull(new LDAPDirectory().read("cn=connectionPoint,cn=Rule Repository Processor," + ACME));
        // The database of the earlier release's processor was migrated.
        assertEquals(1, sql("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME = ?", "BUS_MIGRATED"));
        // Drops the marker table, so a later run again counts exactly 1.
        sql("DROP TABLE ruleengine.BUS_MIGRATED", "");
        // The earlier release was found, so the new release's service was not configured.
        assertEquals(system, configuration(SYSTEM));
    }

    /** Runs the directory part of the upgrade alone. */
    static boolean createRuleEngineProcessor() throws Exception
    {
        // Opens the upgrade connector only when it is not already open, then runs the directory
        // migration with it and a null second argument and answers its result.
        Connector connector = Connector.getInstance("upgrade");
        if (!connector.isOpen()) connector.open();
        return new CreateRuleEngineProcessor().migrate(connector, null);
    }

    @Test
    public void theUpgradeKeepsAnAmpersandInTheDescription() throws Exception
    {
        // An ampersand in the earlier description must reach the new ACME service entry unchanged.
        directory(Files.readString(Paths.get("packages/earlier-release.ldif")).replace("of Acme", "of Acme & Sons"));
        assertTrue(createRuleEngineProcessor());
        assertEquals("COBOC service of Acme & Sons", new LDAPDirectory().read(ACME).getAttribute("description").getStringValue());
    }

    @Test
    public void theUpgradeKeepsTheJreConfigAndRoutingOfTheEarlierProcessor() throws Exception
    {
        // The earlier release's processor, whose configuration gets extra settings before the
        // migration runs.
        String coboc = "cn=COBOC Processor,cn=COBOC,cn=soap nodes,o=Acme,dc=melvirel,dc=local";
        directory(Files.readString(Paths.get("packages/earlier-release.ldif")));
        String settings = "<jreconfig><param value=\"-Xmx256m\"/></jreconfig><routing><numprocessors>2</numprocessors></routing>";
        // Puts the jreconfig and routing settings before the first configuration element. The
        // migration must keep them in the earlier processor and copy them into the new Rule
        // Repository Processor.
        LDAPUtilities._updateProcessorConfiguration(coboc, configuration(coboc).replace("<configuration ", settings + "<configuration "), 0);
        assertTrue(createRuleEngineProcessor());
        assertTrue(configuration(coboc).contains(settings));
        assertTrue(configuration("cn=Rule Repository Processor," + ACME).contains(settings));
    }

    @Test
    public void aFailedUpgradeIsRolledBack() throws Exception
    {
        // The extra COBOC SOAP node under the system organization makes the node creation fail
        // with "Failed to create SOAPNode". The script path "none.sql" is never reached.
        directory(Files.readString(Paths.get("packages/earlier-release.ldif"))
            + "\ndn: cn=COBOC,cn=soap nodes,o=system,dc=melvirel,dc=local\nobjectclass: bussoapnode\ncn: COBOC\n"
            + "labeleduri: http://schemas.melvirel.com/1.0/coboc\n");
        try
        {
            Installer.run("load", pkg("BusRollback", prompts("default"), String.format(UPGRADE_ITEMS, "none.sql")), false);
            fail("a SOAP node that exists is created again");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to create SOAPNode"));
        }
        // The ACME service entry must be absent after the failure, which shows that entries made
        // before it were removed.
        assertNull(new LDAPDirectory().read(ACME));
    }
}
