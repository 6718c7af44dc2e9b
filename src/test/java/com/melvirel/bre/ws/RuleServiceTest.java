/*
 * Drives the repository and sync-up methods of the rule service through a SOAP processor started
 * once from the shipped configuration, checking answers by substring and by the val regex helper.
 * Helpers build envelopes in the rule engine or rule admin namespace and compose rule XML, so
 * tests vary only name, template and extra leading elements. Ids carry the RUN suffix, and group G
 * plus RUN, created in setup, holds the rules. Some tests also write a template row by JDBC, start
 * another processor JVM and talk HTTP to it, swap the LDIF directory, or read a JMX MBean.
 */
package com.melvirel.bre.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.Processor;
import com.valmeren.util.system.EIBProperties;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository methods (BRE2) of RuleService as the SOAP processor stand-in drives them, against
 * the MariaDB of .ci/run.
 */
public class RuleServiceTest
{
    static final String RE = " xmlns=\"http://schemas.melvirel.com/ruleengine/4.2\"";
    static final String RA = " xmlns=\"http://schemas.melvirel.com/ruleadmin/4.2\"";
    /**
     * The user the tests expect as owner: the bre.user property if set, else the processor's
     * default user.
     */
    static final String USER = EIBProperties.getProperty("bre.user", Processor.DEFAULT_USER);
    /**
     * Base-36 nanoTime suffix that keeps ids and names of this run apart from rows left by earlier
     * runs.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    static final String GROUP = "G" + RUN;
    static Processor processor;

    @BeforeClass
    public static void start() throws Exception
    {
        processor = Processor.start("config/ruleservice.xml");
        // Group G plus RUN is created once here; rule() assigns every rule to it.
        call("", "CreateRuleGroup", RE, "<tuple><new><rulegroup><rulegroupid>" + GROUP
            + "</rulegroupid><rulegroupname>Orders</rulegroupname></rulegroup></new></tuple>");
    }

    @AfterClass
    public static void stop()
    {
        processor.close();
    }

    /**
     * The header is inserted raw before the body, so an empty string means no header and a
     * SOAP:Header element passes sender details.
     */
    static String envelope(String header, String method, String ns, String content)
    {
        return "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">" + header + "<SOAP:Body><"
            + method + ns + ">" + content + "</" + method + "></SOAP:Body></SOAP:Envelope>";
    }

    static String call(String header, String method, String ns, String content)
    {
        return processor.handle(envelope(header, method, ns, content));
    }

    static String re(String method, String content)
    {
        return call("", method, RE, content);
    }

    /**
     * Returns the text of the first element with that exact name, no attributes and no child
     * elements, or null when none matches; for example val of an answer holding rulename A2 is A2,
     * and with several rules only the first counts.
     */
    static String val(String xml, String element)
    {
        Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Extra goes before rulegroupid, which is how tests inject ruleid, ruleowner, space, openswith
     * or ruletemplateid; the trigger's template_id is what GetRuleset and the template lookups
     * match on.
     */
    static String rule(String name, String template, String extra)
    {
        return "<rule xmlns=\"http://rules/commontypes\">" + extra + "<rulegroupid>" + GROUP + "</rulegroupid><rulename>" + name
            + "</rulename><ruledescription/><rulepriority>5</rulepriority><enabled>true</enabled><debug/><toggletype/><ruletype>business</ruletype>"
            + "<ruledefinition><rule><if><condition>amount &gt; 100</condition></if></rule></ruledefinition>"
            + "<br_triggers><trigger><template_id>" + template + "</template_id><template_name>Order</template_name></trigger></br_triggers></rule>";
    }

    static String add(String name, String template, String extra)
    {
        return re("AddRule", "<tuple><new>" + rule(name, template, extra) + "</new></tuple>");
    }

    /**
     * The old part carries only ruleid and modifiedon, the stamp the service checks; a stale stamp
     * gives the changed-by-other-user fault seen below.
     */
    static String old(String id, String modifiedOn)
    {
        return "<old><rule xmlns=\"http://rules/commontypes\"><ruleid>" + id + "</ruleid><modifiedon>" + modifiedOn + "</modifiedon></rule></old>";
    }

    /**
     * The new part always targets template T plus RUN and sets ruleowner to USER, whatever
     * template the rule was added with.
     */
    static String update(String id, String modifiedOn, String name)
    {
        return re("UpdateRule", "<tuple>" + old(id, modifiedOn) + "<new>"
            + rule(name, "T" + RUN, "<ruleid>" + id + "</ruleid><ruleowner>" + USER + "</ruleowner>") + "</new></tuple>");
    }

    static String byId(String id)
    {
        // Version is fixed at 1.0; tests read modifiedon from this answer to get the current
        // stamp.
        return re("GetRuleByIdAndVersion", "<ruleid>" + id + "</ruleid><version>1.0</version>");
    }

    static String ruleset(String template)
    {
        return re("GetRuleset", "<ruletypes><ruletype>business</ruletype></ruletypes><template_id>" + template
            + "</template_id><operation>insert</operation>");
    }

    @Test
    public void addUpdateAndDeleteRule()
    {
        // Add, update with the current stamp, update with an old stamp which is rejected, then
        // delete with a freshly read stamp because the first update changed it.
        String id = val(add("A", "T" + RUN, ""), "ruleid");
        assertEquals("A2", val(update(id, val(byId(id), "modifiedon"), "A2"), "rulename"));
        assertTrue(update(id, "2000-01-01T00:00:00.0", "A3").contains("Tuple changed by other user"));
        String deleted = re("DeleteRule", "<tuple>" + old(id, val(byId(id), "modifiedon")) + "</tuple>");
        assertTrue(deleted, deleted.contains("<DeleteRuleResponse"));
        // After deletion the lookup answers with no rule elements at all.
        assertFalse(byId(id).contains("<ruleid>"));
    }

    @Test
    public void lookups() throws Exception
    {
        // GetRulesByRuleTemplateName is queried by name below, so a row pairing template L plus
        // RUN with a name is written directly through JDBC.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/ruleengine", "bre", "bre"))
        {
            c.createStatement().executeUpdate("INSERT INTO RULETEMPLATES VALUES ('L" + RUN + "', 'Order " + RUN + "')");
        }
        String id = val(add("L", "L" + RUN, "<ruletemplateid>L" + RUN + "</ruletemplateid>"), "ruleid");
        // Each pair is a method and its body; empty bodies leave the selection to the calling user
        // or organization, and every query must list the new rule.
        for (String[] q : new String[][] { { "GetRulesByOwner", "" }, { "GetRulesByRuleGroupId", "<rulegroupid>" + GROUP + "</rulegroupid>" },
            { "GetRulesByTypeAndTemplateId", "<ruletype>business</ruletype><templateid>L" + RUN + "</templateid>" },
            { "GetRulesByRuleTemplateName", "<ruletemplatename>Order " + RUN + "</ruletemplatename>" },
            { "GetRulesByTemplateId", "<templateid>L" + RUN + "</templateid>" }, { "GetRulesByOrganization", "" } })
        {
            assertTrue(q[0], re(q[0], q[1]).contains("<ruleid>" + id + "</ruleid>"));
        }
    }

    @Test
    public void copyRulesToAnotherTemplate()
    {
        add("C", "C" + RUN, "<openswith>decisiontable</openswith>");
        // CopyRules reports its count as text; exactly one rule is bound to C plus RUN in this
        // run, so the answer says 1.
        assertTrue(re("CopyRules", "<sourceuribinding>C" + RUN + "</sourceuribinding><targeturibinding>D" + RUN
            + "</targeturibinding>").contains(">Number of rules copied 1<"));
        String copy = re("GetRulesByTemplateId", "<templateid>D" + RUN + "</templateid>");
        assertEquals("C", val(copy, "rulename"));
        // The copy lands in a different group than the source but keeps its name and openswith.
        assertNotEquals(GROUP, val(copy, "rulegroupid"));
        assertEquals("decisiontable", val(copy, "openswith"));
    }

    @Test
    public void ruleGroups()
    {
        String group = "<rulegroupid>H" + RUN + "</rulegroupid><rulegroupname>Returns</rulegroupname><rulegroupowner>" + USER
            + "</rulegroupowner><rulegroupdescription>d</rulegroupdescription>";
        // Update and delete send the whole old group including priority, which must match what is
        // stored: 4 before the update, 6 after it.
        re("CreateRuleGroup", "<tuple><new><rulegroup>" + group + "<rulegrouppriority>4</rulegrouppriority></rulegroup></new></tuple>");
        assertTrue(re("GetRuleGroupsByOwner", "").contains("H" + RUN));
        assertTrue(re("GetRuleGroupsByOrganization", "").contains("H" + RUN));
        String updated = re("UpdateRuleGroup", "<tuple><old><rulegroup>" + group + "<rulegrouppriority>4</rulegrouppriority></rulegroup></old>"
            + "<new><rulegroup>" + group + "<rulegrouppriority>6</rulegrouppriority></rulegroup></new></tuple>");
        assertEquals("6", val(updated, "rulegrouppriority"));
        re("DeleteRuleGroup", "<tuple><old><rulegroup>" + group + "<rulegrouppriority>6</rulegrouppriority></rulegroup></old></tuple>");
        assertFalse(re("GetRuleGroupById", "<rulegroupid>H" + RUN + "</rulegroupid>").contains("<rulegroupid>"));
    }

    @Test
    public void rulesetOfATemplate()
    {
        String id = val(add("R", "R" + RUN, ""), "ruleid");
        assertTrue(ruleset("R" + RUN).contains("<ruleid>" + id + "</ruleid>"));
        // An operation other than insert, update or delete is refused with a message listing the
        // allowed values.
        assertTrue(re("GetRuleset", "<template_id>R" + RUN + "</template_id><operation>x</operation>").contains("insert|update|delete"));
    }

    @Test
    public void syncUpConfiguration()
    {
        // Reads the current config and sends its values back unchanged with its lastmodified
        // stamp; the update must bump the stamp, and replaying the now stale stamp faults.
        String config = call("", "GetRuleSyncUpConfig", RA, "");
        String request = "<configname>" + val(config, "configname") + "</configname><multicastIP>" + val(config, "multicastIP")
            + "</multicastIP><portnumber>" + val(config, "portnumber") + "</portnumber>";
        String updated = call("", "UpdateRuleSyncUpConfig", RA, "<lastmodified>" + val(config, "lastmodified") + "</lastmodified>" + request);
        assertNotEquals(val(config, "lastmodified"), val(updated, "lastmodified"));
        assertTrue(call("", "UpdateRuleSyncUpConfig", RA, "<lastmodified>" + val(config, "lastmodified") + "</lastmodified>" + request)
            .contains("<SOAP:Fault>"));
    }

    /** The sample directory with the LDAP processor's computer line replaced, and the given entries added. */
    static File directory(String computerLine, String more) throws Exception
    {
        // Reads the sample LDIF, swaps the first matching computer line and appends more, writing
        // under target to a file named by RUN and the line's hash so each variant gets its own
        // file; if no line matches, nothing is replaced.
        String ldif = new String(Files.readAllBytes(new File("stubs/directory.ldif").toPath()), StandardCharsets.UTF_8);
        File file = new File("target/directory-" + RUN + "-" + computerLine.hashCode() + ".ldif");
        Files.write(file.toPath(), (ldif.replaceFirst("computer: 127.0.0.1\n", computerLine) + more).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void syncUpConfigurationOfAMachineWithoutOne() throws Exception
    {
        // The previous bre.ldif value is kept so finally can restore it, or clear it if unset,
        // leaving later tests unaffected.
        String ldif = System.getProperty("bre.ldif");
        // Moves the processor entry to another computer, so this machine has no sync-up config;
        // the answer then carries no fault and no configname.
        System.setProperty("bre.ldif", directory("computer: 127.0.0.2\n", "").getPath());
        try
        {
            String config = call("", "GetRuleSyncUpConfig", RA, "");
            assertFalse(config, config.contains("Fault"));
            assertEquals(null, val(config, "configname"));
        }
        finally
        {
            if (ldif == null) System.clearProperty("bre.ldif");
            else System.setProperty("bre.ldif", ldif);
        }
    }

    @Test
    public void isvRuleIsCopiedOnUpdateAndNotDeleted()
    {
        String added = add("I", "T" + RUN, "<space>isv</space>");
        String id = val(added, "ruleid");
        // A rule in space isv is not changed in place: the update yields a new ruleid whose
        // parentid is the original, and deleting the original is refused.
        String copy = update(id, val(added, "modifiedon"), "I2");
        assertNotEquals(id, val(copy, "ruleid"));
        assertEquals(id, val(copy, "parentid"));
        assertTrue(re("DeleteRule", "<tuple>" + old(id, val(added, "modifiedon")) + "</tuple>").contains("Deletion of ISV rule not allowed"));
    }

    @Test
    public void faultsAndTheSenderOfAnEnvelope()
    {
        // Empty AddRule is a client fault, and GetRuleGroups answers with the message checked
        // here.
        assertTrue(re("AddRule", "").contains("<faultcode>SOAP:Client</faultcode>"));
        assertTrue(re("GetRuleGroups", "").contains("Depricated method"));
        // With a sender user in the header, the created group's orgcontext is that user's
        // distinguished name without its first two parts.
        String header = "<SOAP:Header><header><sender><user>cn=jdoe,cn=organizational users,o=Acme,dc=melvirel,dc=local</user></sender></header></SOAP:Header>";
        String created = call(header, "CreateRuleGroup", RE, "<tuple><new><rulegroup><rulegroupname>Acme</rulegroupname></rulegroup></new></tuple>");
        assertEquals("o=Acme,dc=melvirel,dc=local", val(created, "orgcontext"));
    }

    @Test
    public void aChangeOnASecondProcessorClearsTheCachedRuleset() throws Exception
    {
        String template = "S" + RUN;
        add("S1", template, "");
        // Splitting on the ruleid tag gives one more piece than matches, so length minus 1 counts
        // the rules; this first GetRuleset is what the later change must invalidate.
        assertEquals(1, ruleset(template).split("<ruleid>").length - 1);
        int port;
        // Binding port 0 and closing the socket yields a currently free port to hand to the second
        // JVM.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Launches a second processor JVM with the same classpath and configuration, listening on
        // the chosen port through bre.soap.port; its output goes to a log under target.
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "-Dbre.soap.port=" + port,
            Processor.class.getName(), "config/ruleservice.xml").redirectErrorStream(true).redirectOutput(new File("target/second-processor.log")).start();
        try
        {
            String answer = null;
            // Polls up to 60 times half a second apart, about 30 seconds, until the second
            // processor accepts the AddRule; an IOException means it is not answering yet.
            for (int i = 0; i < 60 && answer == null; i++)
            {
                try
                {
                    HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
                    http.setDoOutput(true);
                    http.getOutputStream().write(envelope("", "AddRule", RE, "<tuple><new>" + rule("S2", template, "") + "</new></tuple>")
                        .getBytes(StandardCharsets.UTF_8));
                    answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                }
                catch (java.io.IOException notYet)
                {
                    Thread.sleep(500);
                }
            }
            assertTrue(answer, answer.contains("<rulename>S2</rulename>"));
            // The rule added on the other processor must reach this one's ruleset; poll up to 20
            // times, 250 ms apart, while the count stays 1, then expect 2.
            for (int i = 0; i < 20 && ruleset(template).split("<ruleid>").length - 1 == 1; i++)
            {
                Thread.sleep(250);
            }
            assertEquals(2, ruleset(template).split("<ruleid>").length - 1);
        }
        finally
        {
            // Ends the child even when an assertion fails, so no extra JVM keeps running.
            second.destroy();
        }
    }

    @Test
    public void aProcessorStartsWhenTheFirstLdapNodeNamesNoComputer() throws Exception
    {
        // An LDAP 1.1 node whose processor is on this computer, appended after the sample's
        // computer line is removed, so the first LDAP node in the directory names no computer.
        String ldap11 = "\ndn: cn=LDAP 1.1,cn=soap nodes,o=system,dc=melvirel,dc=local\nobjectclass: bussoapnode\ncn: LDAP 1.1\n"
            + "labeleduri: http://schemas.melvirel.com/1.1/ldap\n\ndn: cn=LDAP 1.1 Processor,cn=LDAP 1.1,cn=soap nodes,o=system,"
            + "dc=melvirel,dc=local\nobjectclass: bussoapprocessor\ncn: LDAP 1.1 Processor\ncomputer: 127.0.0.1\n";
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "-Dbre.soap.port=" + port,
            "-Dbre.ldif=" + directory("", ldap11), Processor.class.getName(), "config/ruleservice.xml").redirectErrorStream(true)
            .redirectOutput(new File("target/third-processor.log")).start();
        try
        {
            String answer = null;
            // Also stops once the child exits, so a startup crash leaves answer null and the test
            // fails instead of waiting out all tries.
            for (int i = 0; i < 60 && answer == null && second.isAlive(); i++)
            {
                try
                {
                    HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
                    http.setDoOutput(true);
                    http.getOutputStream().write(envelope("", "GetRuleSyncUpConfig", RA, "").getBytes(StandardCharsets.UTF_8));
                    answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                }
                catch (java.io.IOException notYet)
                {
                    Thread.sleep(500);
                }
            }
            // The second processor must report the same multicast address as this one, found
            // through the later LDAP node.
            assertEquals(val(call("", "GetRuleSyncUpConfig", RA, ""), "multicastIP"), val(answer, "multicastIP"));
        }
        finally
        {
            second.destroy();
        }
    }

    @Test
    public void threadPoolSizeChangesLiveOverJmx() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Takes the first MBean whose name has component RuleRuntimeConfiguration, whatever its
        // other key properties.
        ObjectName name = server.queryNames(new ObjectName("com.valmeren:component=\"RuleRuntimeConfiguration\",*"), null).iterator().next();
        // Attributes are strings; the pool size changes live, and dispatcherQueueSize reads 0
        // under the shipped configuration.
        server.setAttribute(name, new Attribute("threadPoolSize", "7"));
        assertEquals("7", server.getAttribute(name, "threadPoolSize"));
        assertEquals("0", server.getAttribute(name, "dispatcherQueueSize"));
    }

    @Test
    public void auditRecordsCommittedRuleChanges() throws Exception
    {
        File dir = Files.createTempDirectory("audit").toFile();
        // Audit is switched on by system property only for these calls, writing under a temporary
        // install dir; finally clears both so other tests run unaudited.
        System.setProperty("bre.audit.enabled", "true");
        System.setProperty("bre.installdir", dir.getPath());
        try
        {
            // An add, an update with a stale stamp that is rejected, and a second add with the
            // same name; only the adds commit, giving two CREATED records, no UPDATED and an entry
            // with id 2.
            String added = add("Audited" + RUN, "T" + RUN, "");
            update(val(added, "ruleid"), "2000-01-01T00:00:00.0", "Audited" + RUN);
            add("Audited" + RUN, "T" + RUN, "");
        }
        finally
        {
            System.clearProperty("bre.audit.enabled");
            System.clearProperty("bre.installdir");
        }
        // Records are read from audit/RULE.audit.xml under the temporary install dir.
        String records = new String(Files.readAllBytes(new File(dir, "audit/RULE.audit.xml").toPath()), StandardCharsets.UTF_8);
        assertEquals(2, records.split("operation=\"CREATED\"").length - 1);
        assertFalse(records.contains("UPDATED"));
        assertTrue(records.contains("id=\"2\""));
    }
}
