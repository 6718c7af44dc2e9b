/*
 * Tests RuleManager, RuleGroupManager, RuleTriggerManager, MutexManager and Converter against
 * MariaDB, through a DBConnectionPool built once from config/ruleservice.xml. Most tests take a
 * write connection into conn and insert rule groups and rules with random ids. A random template
 * id for each test instance keeps their triggers apart. release aborts the open transaction and
 * returns the connection, so rows stay only where a test commits, as the ruleset order test does.
 * The last test builds a second pool on a missing database to check that a failed read becomes a
 * SOAPFault.
 */
package com.melvirel.bre.persistence.xqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.base.RuleTrigger;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.repository.IRule;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.UUID;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules and rule groups through RuleManager and RuleGroupManager against the MariaDB of .ci/run. */
public class RuleManagerDBTest
{
    /**
     * Organization of every inserted rule; the ruleset lookup searches it.
     */
    private static final String ORG = "o=dbtest,cn=melvirel,dc=melvirel,dc=local";
    /**
     * Owner and modifier DN passed to every insert, update and delete.
     */
    private static final String USER = "cn=tester,cn=organizational users," + ORG;
    private static DBConnectionPool pool;
    private static Document doc;
    /**
     * JUnit makes a new instance for each test, so each test's triggers carry their own template
     * id, and get4Ruleset sees only that test's rules.
     */
    private final String template = "urn:dbtest:" + UUID.randomUUID();
    /**
     * Stays null in tests that never take a connection; release then skips it.
     */
    private WCPDBConnection conn;

    @BeforeClass
    public static void openPool() throws Exception
    {
        // getInstance is called before getDocument, and that document is shared by all tests for
        // parsing and row building.
        RuleRepositoryManager.getInstance();
        doc = RuleRepositoryManager.getDocument();
        // The pool's settings come from the DSO node of the service configuration file.
        Configuration config = new Configuration(doc.load("config/ruleservice.xml"), null);
        pool = DBConnectionPool._createInstance(config.getDsoNode(), null, Configuration.DB_CONNECTION_POOL_NAME,
                                                Configuration.DB_CONNECTION_POOL_DESC);
    }

    @After
    public void release()
    {
        // Tests that take no connection leave conn null.
        if (conn != null)
        {
            // Aborting before the connection goes back to the pool removes every uncommitted
            // insert of the test.
            conn.abortCurrentTransaction();
            pool.putWriteConnection(conn);
        }
    }

    /**
     * Inserts a group with a random id, name "g" plus the priority and no description, and checks
     * that one row was written.
     */
    private String group(int priority) throws SOAPFault
    {
        String id = UUID.randomUUID().toString();
        assertEquals(1, RuleGroupManager.getInstance().insert(new RuleGroup(id, "g" + priority, USER, null, priority), conn, doc));
        return id;
    }

    /**
     * Builds a rule in memory, not stored, at version 1.1. Its effective date lies one minute in
     * the past, and its one trigger carries this test's template id and the name "order".
     */
    private Rule rule(String groupId, int priority) throws Exception
    {
        String id = UUID.randomUUID().toString();
        Rule rule = new Rule(id, groupId, "1.1", "r" + priority, USER, "<rule><if/></rule>");
        rule.setOrgContext(ORG);
        rule.setRuleType("business");
        rule.setRulePriority(priority);
        rule.setEffectiveDate(new Date(System.currentTimeMillis() - 60000));
        rule.setModifiedOn(new Date());
        RuleTrigger trigger = new RuleTrigger("new", id, "1.1", template);
        trigger.templateName = "order";
        rule.setTriggers(new RuleTrigger[] {trigger});
        return rule;
    }

    /**
     * Checks that the insert reports exactly one rule row and answers the same rule.
     */
    private Rule insert(Rule rule) throws Exception
    {
        assertEquals(1, RuleManager.insert(rule, USER, conn, true, doc, "test"));
        return rule;
    }

    @Test
    public void ruleWithTriggerMutexAndOverrideIsInsertedReadUpdatedAndDeleted() throws Exception
    {
        conn = pool.getWriteConnection();
        String groupId = group(5);
        // The mutex and override rules are stored first;
        // overrideOfAMissingRuleIsRefusedAlsoWithoutMutexRules shows that links to unstored rules
        // are refused.
        Rule mutex = insert(rule(groupId, 3));
        Rule over = insert(rule(groupId, 4));
        Rule rule = rule(groupId, 6);
        rule.setMutex(new Rule[] {mutex});
        rule.setOverrides(new Rule[] {over});
        insert(rule);

        // The version is given as the float 1.1f but read back as the text "1.1".
        Rule read = RuleManager.getRuleByIdAndVersion(rule.getRuleID(), 1.1f, conn)[0];
        assertEquals("1.1", read.getVersion());
        assertEquals(6, read.getRulePriority());
        assertEquals(template, read.getTriggers()[0].getTemplateId());
        assertEquals(mutex.getRuleID(), read.getMutex()[0].getRuleID());
        assertEquals(over.getRuleID(), read.getOverrides()[0].getRuleID());

        Rule changed = RuleManager.getRuleByIdAndVersion(rule.getRuleID(), 1.1f, conn)[0];
        changed.setRulePriority(9);
        changed.setModifiedOn(new Date(System.currentTimeMillis() + 2000));
        // The modifiedon read earlier is passed as the stamp the stored row must still have, and
        // the new modifiedon is 2 seconds later; a mismatch is refused, as
        // updateWithStaleModifiedOnIsRefused shows.
        assertEquals(1, RuleManager.update(changed, read.getFormattedModifiedOn(), read.getTriggers(), USER, conn, doc));
        Rule updated = RuleManager.getRule(rule.getRuleID(), "1.1", conn);
        assertEquals(9, updated.getRulePriority());

        assertEquals(1, RuleManager.delete(updated, USER, conn, doc, "test"));
        assertNull(RuleManager.getRuleByIdAndVersion(rule.getRuleID(), 1.1f, conn));
        // Deleting the rule also removes its trigger rows and the mutex link, which can no longer
        // be found from the mutex rule's side.
        assertEquals(0, new RuleTriggerManager().getRuleTriggers(rule.getRuleID(), "1.1", conn).length);
        assertEquals(0, new MutexManager().getMutexRules(mutex, conn).length);
    }

    @Test
    public void triggersWithoutIdsGetIdsOfTheirOwn() throws Exception
    {
        conn = pool.getWriteConnection();
        Rule rule = rule(group(5), 5);
        RuleTrigger second = new RuleTrigger(null, rule.getRuleID(), "1.1", template + "-2");
        second.templateName = "invoice";
        // Both triggers have a null id; the insert must give each its own id, so two trigger rows
        // are read back.
        rule.getTriggers()[0].setTriggerId(null);
        rule.setTriggers(new RuleTrigger[] {rule.getTriggers()[0], second});
        insert(rule);
        assertEquals(2, new RuleTriggerManager().getRuleTriggers(rule.getRuleID(), "1.1", conn).length);
    }

    @Test
    public void overrideOfAMissingRuleIsRefusedAlsoWithoutMutexRules() throws Exception
    {
        conn = pool.getWriteConnection();
        String groupId = group(5);
        Rule rule = rule(groupId, 5);
        // The override target is built but never inserted, and no mutex rules are set; the insert
        // must still be refused.
        rule.setOverrides(new Rule[] {rule(groupId, 4)});
        try
        {
            insert(rule);
            fail("an override of a rule that is not stored was accepted");
        }
        catch (SOAPFault expected)
        {
            assertEquals("mutex/overrides rules do not exist", expected.getMessage());
        }
    }

    @Test
    public void mutexRuleWithAnAmpersandInItsIdIsStored() throws Exception
    {
        conn = pool.getWriteConnection();
        Rule rule = rule(group(5), 5);
        Rule mutex = new Rule();
        mutex.setRuleID("R&D " + UUID.randomUUID());
        rule.setMutex(new Rule[] {mutex});
        // The rule itself is never inserted; setMutex writes only the link, whose id contains an
        // ampersand, and getMutexRules must answer it unchanged.
        new MutexManager().setMutex(rule, conn);
        assertEquals(mutex.getRuleID(), new MutexManager().getMutexRules(rule, conn)[0].getRuleID());
    }

    @Test
    public void columnTextThatIsNotXmlIsKept() throws Exception
    {
        // The column text "price &lt; 10" is not XML markup once parsed, so setTextAsXml must keep
        // it as the text "price < 10".
        int column = doc.parseString("<RULEDESCRIPTION>price &lt; 10</RULEDESCRIPTION>");
        Converter.setTextAsXml(column);
        assertEquals("price < 10", Node.getData(column));
        // Removes the parsed node so it does not stay in the shared document.
        Node.delete(column);
    }

    @Test
    public void updateWithStaleModifiedOnIsRefused() throws Exception
    {
        conn = pool.getWriteConnection();
        Rule rule = insert(rule(group(5), 5));
        rule.setRulePriority(2);
        try
        {
            // The 2001 stamp does not match the stored modifiedon, so the update must fail.
            RuleManager.update(rule, "2001-01-01T00:00:00.0", rule.getTriggers(), USER, conn, doc);
            fail("a stale modifiedon was accepted");
        }
        catch (SOAPFault expected)
        {
            assertEquals("Tuple changed by other user", expected.getMessage());
        }
    }

    @Test
    public void ruleGroupUpdateFromAChangedGroupIsRefused() throws Exception
    {
        conn = pool.getWriteConnection();
        String id = group(5);
        // The group as seen has a name that differs from the stored "g5", so the update must fail
        // with the generic database failure message.
        RuleGroup seen = new RuleGroup(id, "renamed meanwhile", USER, null, 5);
        try
        {
            RuleGroupManager.getInstance().update(seen, new RuleGroup(id, "g6", USER, null, 6), conn, doc);
            fail("an update from a changed group was applied");
        }
        catch (SOAPFault expected)
        {
            assertEquals("db operation failure", expected.getMessage());
        }
    }

    @Test
    public void linkHeldByAnotherRuleIsRefusedAndFreedWhenItsTargetIsDeleted() throws Exception
    {
        conn = pool.getWriteConnection();
        String groupId = group(5);
        Rule target = insert(rule(groupId, 5));
        Rule first = rule(groupId, 5);
        first.setLink(target.getRuleID());
        // The first rule takes the target as its link; a second rule asking for the same link must
        // be refused.
        insert(first);
        Rule second = rule(groupId, 5);
        second.setLink(target.getRuleID());
        try
        {
            insert(second);
            fail("a link held by another rule was given again");
        }
        catch (SOAPFault expected)
        {
            assertTrue(expected.getMessage().endsWith("is not free"));
        }
        // Deleting the target must clear the link held by the first rule.
        RuleManager.delete(target, USER, conn, doc, "test");
        assertNull(RuleManager.getRule(first.getRuleID(), "1.1", conn).getLink());
    }

    @Test
    public void rulesetComesInGroupThenRulePriorityOrder() throws Exception
    {
        conn = pool.getWriteConnection();
        String low = group(2);
        String high = group(8);
        Rule a = insert(rule(low, 9));
        Rule b = insert(rule(high, 1));
        Rule c = insert(rule(high, 7));
        Rule d = insert(rule(low, 3));
        // get4Ruleset reads through the pool rather than conn, so the rows are committed first;
        // this test's rows therefore stay in the database.
        conn.commitCurrentTransaction();

        IRule[] rules = RuleManager.get4Ruleset(template, ORG, "business", 1, pool).getRules();
        // Groups come in descending priority and rules within a group in descending priority:
        // group 8 gives c (7) then b (1), and group 2 gives a (9) then d (3).
        String[] expected = {c.getRuleID(), b.getRuleID(), a.getRuleID(), d.getRuleID()};
        assertEquals(expected.length, rules.length);
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], rules[i].getRuleID());
        }
    }

    @Test(expected = SOAPFault.class)
    public void rulesetThatCannotBeReadIsAFault() throws Exception
    {
        String text = new String(Files.readAllBytes(Paths.get("config/ruleservice.xml")), "UTF-8");
        // Replacing "/ruleengine<" in the configuration points a second pool at the database
        // ruleengine_absent, so get4Ruleset must throw a SOAPFault.
        Configuration config = new Configuration(doc.parseString(text.replace("/ruleengine<", "/ruleengine_absent<")), null);
        DBConnectionPool absent = DBConnectionPool._createInstance(config.getDsoNode(), null, Configuration.DB_CONNECTION_POOL_NAME,
                                                                   Configuration.DB_CONNECTION_POOL_DESC);
        RuleManager.get4Ruleset(template, ORG, "business", 1, absent);
    }
}
