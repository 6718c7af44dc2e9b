/*
 * Tests trigger rule firing from end to end. storeRules runs once: it stores one rule group and
 * twelve rules in the rule repository database and starts a SOAP processor that soaprpc actions
 * call. Each test gets an engine from RuleEngineFactory over that repository, opens a session for
 * a rule type, a template and a trigger event, sets an Obj order as the trigger object, runs it,
 * and then checks the changed XML, the session flags, the effects that reach the processor and the
 * outbox, or the audit trace read back through AuditQueries. Effects that arrive later are polled
 * with await.
 */
package com.melvirel.bre.core;

import static org.junit.Assert.*;

import com.melvirel.bre.audit.AuditQueries;
import com.melvirel.bre.core.actions.SoapMethod;
import com.melvirel.bre.engine.*;
import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.melvirel.bre.persistence.DBTransaction;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.repository.*;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.Processor;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trigger rule firing through RuleEngineFactory on rules stored in MariaDB; Obj plays the caller's XObject. */
public class TriggerRulesTest
{
    /**
     * Falls back to the processor's default user when the bre.user property is unset; the
     * organization used for storing rules is cut out of this value at 264.
     */
    static final String USER = EIBProperties.getProperty("bre.user", Processor.DEFAULT_USER);
    /**
     * The current time in milliseconds, written in base 36. It is appended to every rule id, group
     * id and template id, so each run stores its own rows and queries match only this run's rules.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    static final String NS = "http://schemas.melvirel.com/ruleengine/4.2";
    /**
     * Owns every parsed node. Nodes are int handles into this document, which is why Obj and the
     * builders pass ints around.
     */
    static final Document DOC = new Document();
    /**
     * Set once in storeRules and shared by all tests; the processor is closed in stopProcessor.
     */
    static RuleRepository repository;
    static Processor processor;

    /**
     * The caller's object, held as a node handle. Its identifier is the element's local name, so
     * two Order objects share the identifier "Order"; toOriginalXml and getMetadata return 0.
     */
    static class Obj implements XObject
    {
        int xml;

        Obj(String text) throws Exception { xml = DOC.parseString(text); }
        public int toXml() { return xml; }
        public void setXml(int node) { xml = node; }
        public int toOriginalXml() { return 0; }
        public int getMetadata() { return 0; }
        public void cleanUp() { }
        public String getIdentifier() { return Node.getLocalName(xml); }
        /**
         * Reads a child element's text, or null when the child is missing. An empty element such
         * as <status/> reads as "", which the tests use to show that no rule changed it.
         */
        String get(String name) { return Node.getDataElement(xml, name, null); }
    }

    /** A custom action: records the rule it ran for. */
    public static class Stamp extends Action
    {
        /**
         * Static and never cleared, so it collects across tests and engines; assertions use
         * contains rather than an exact list.
         */
        static final List<String> RAN = new ArrayList<>();

        /**
         * The (session, rule, node) constructor that the engine uses when it creates this handler
         * for a <stamp/> action element.
         */
        public Stamp(RuleSession session, IRule rule, int node) { super(session, rule, node); }
        /**
         * Records the id of the rule whose action held the stamp element, e.g. "main" plus RUN for
         * template T2.
         */
        public void execute() { RAN.add(getRule().getRuleID()); }
    }

    /** A custom action with only an empty constructor: it gets its arguments through the setters. */
    public static class Mark extends Action
    {
        /**
         * Passes null and 0 to Action, so a session and node exist on it only if the engine sets
         * them after creating it; handlerWithAnEmptyConstructorIsRegisteredAndCreated checks that.
         */
        public Mark() { super(null, null, 0); }
        public void execute() { }
    }

    /** An object whose identifier is not its element name. */
    static Obj customer(String id) throws Exception
    {
        // The anonymous subclass overrides getIdentifier, so customer("c1") is found as "c1" while
        // its element is still named Customer.
        return new Obj("<Customer><level>gold</level></Customer>") { public String getIdentifier() { return id; } };
    }

    /** A stored rule: id, type, priority, template, on insert/update, extra flags, then "condition", operations. */
    static String rule(String id, String type, int priority, String template, boolean insert, boolean update,
        String flags, String condition, String operations)
    {
        // The id, group id and template id all get RUN appended. A flags text that contains "off"
        // makes enabled false, and the rest of the flags text is inserted as is, e.g.
        // "<expirydate>…</expirydate>" for rule exp. Only the rule "main" gets the precondition
        // "load customer". The trigger is always off for delete.
        return "<rule xmlns='http://rules/commontypes'><ruleid>" + id + RUN + "</ruleid><rulegroupid>G" + RUN
            + "</rulegroupid><rulename>" + id + "</rulename><ruledescription/><rulepriority>" + priority
            + "</rulepriority><effectivedate>2020-01-01T00:00:00.0</effectivedate><enabled>" + !flags.contains("off")
            + "</enabled>" + flags.replace("off", "") + "<debug>false</debug><toggletype>false</toggletype><ruletype>"
            + type + "</ruletype><ruledefinition><rule xmlns=''><usexpath>true</usexpath>"
            + (id.equals("main") ? "<precondition>load customer</precondition>" : "") + "<if><condition>" + condition
            + "</condition><then><action>" + operations + "</action></then></if></rule></ruledefinition><br_triggers>"
            + "<trigger><template_id>" + template + RUN + "</template_id><template_name>" + template + "</template_name>"
            + "<on_insert>" + insert + "</on_insert><on_update>" + update + "</on_update><on_delete>false</on_delete>"
            + "</trigger></br_triggers></rule>";
    }

    static String set(String lhs, String rhs)
    {
        // One assignment whose set element carries the target path (LHS) and the value expression
        // (RHS).
        return "<assignment><set><LHS>" + lhs + "</LHS><RHS>" + rhs + "</RHS></set></assignment>";
    }

    static String soap(String method, String body)
    {
        // A soaprpc action that calls method in NS with body inside an element named after the
        // method, e.g. soap("GetRuleGroupById", …) gives <GetRuleGroupById>…</GetRuleGroupById> as
        // its parameters.
        return "<soaprpc><method>" + method + "</method><namespace>" + NS + "</namespace><parameters><" + method + ">"
            + body + "</" + method + "></parameters></soaprpc>";
    }

    /**
     * Starts process ShipOrder with a Shipment message. The <path>Order/id</path> is filled from
     * the trigger object, and actionsReachProcessorAndOutbox looks for that filled id in the
     * outbox.
     */
    static final String FLOW = "<flow><parameters><processname>ShipOrder</processname><modelspace>organization"
        + "</modelspace><message><Shipment><order><path>Order/id</path></order></Shipment></message></parameters></flow>";

    @BeforeClass
    public static void storeRules() throws Exception
    {
        // The engine here only supplies the repository that the configuration file names; every
        // test builds its own engine over that repository.
        repository = RuleEngineFactory.getInstance()
            .createRuleEngine(new Configuration(DOC.load("config/ruleservice.xml"), null)).getRuleRepository();
        processor = Processor.start("config/ruleservice.xml");
        try
        {
            // A BindException means another processor already serves on the port, and the soaprpc
            // actions then reach that one.
            processor.serve(Integer.parseInt(EIBProperties.getProperty("bre.soap.port", "8085")));
        }
        catch (BindException running)
        {
            // a SOAP processor already serves on the port
        }
        // Takes everything after the first ",o"; for a user "cn=a,o=x,dc=y" this gives "o=x,dc=y".
        String org = USER.substring(USER.indexOf(",o") + 1);
        // initialize must come before getInstance, so the manager works on this repository.
        RuleRepositoryManager.initialize(repository);
        RuleRepositoryManager manager = RuleRepositoryManager.getInstance();
        // One transaction for the group and all rules, committed at 292. The group is created
        // first because every rule names G plus RUN as its group.
        DBTransaction tx = repository.createTransaction();
        manager.createRuleGroup(DOC.parseString("<rulegroup xmlns='" + NS + "'><rulegroupid>G" + RUN + "</rulegroupid>"
            + "<rulegroupname>group " + RUN + "</rulegroupname><rulegrouppriority>5</rulegrouppriority></rulegroup>"), USER, org, tx);
        // T1 holds rules for priority, event, type, disabled and expired. In T2, main needs the
        // precondition's customer, fires the passive rule pas, which is bound only to T2p, and
        // stamps, while gone fires an id that is not stored. T3 aborts, T4 drives the processor,
        // the inbox and a flow, and T5 is traced.
        String[] rules = {
            rule("hi", "business", 9, "T1", true, false, "", "true()", set("Order/status", "'A'")),
            rule("lo", "business", 2, "T1", true, false, "", "true()", set("Order/status", "concat(Order/status,'B')")),
            rule("upd", "business", 5, "T1", false, true, "", "true()", set("Order/status", "'updated'")),
            rule("con", "constraint", 5, "T1", true, false, "", "true()", set("Order/status", "'checked'")),
            rule("dis", "business", 5, "T1", true, false, "off", "true()", set("Order/status", "'disabled'")),
            rule("exp", "business", 5, "T1", true, false, "<expirydate>2021-01-01T00:00:00.0</expirydate>", "true()",
                set("Order/status", "'expired'")),
            rule("main", "business", 5, "T2", true, false, "", "Customer/level = 'gold'", set("Order/discount", "'10'")
                + "<firerule><ruleid>pas" + RUN + "</ruleid><version>1.0</version></firerule><stamp/>"),
            rule("pas", "passive", 5, "T2p", true, false, "", "true()", set("Order/status", "'passive'")),
            rule("gone", "business", 1, "T2", true, false, "", "true()", "<firerule><ruleid>none</ruleid></firerule>"),
            rule("stop", "business", 5, "T3", true, false, "", "Order/total > 100", "<abort>total too high</abort>"),
            rule("act", "business", 5, "T4", true, false, "", "true()", soap("CreateRuleGroup", "<tuple><new><rulegroup>"
                + "<rulegroupid>S" + RUN + "</rulegroupid><rulegroupname><path>Order/id</path></rulegroupname>"
                + "<rulegrouppriority>3</rulegrouppriority></rulegroup></new></tuple>") + "<inbox><parameters><DeliverMessage>"
                + "<subject>order <path>Order/id</path> placed</subject></DeliverMessage></parameters></inbox>" + FLOW),
            rule("trace", "business", 5, "T5", true, false, "", "true()", set("Order/status", "'traced'")
                + soap("GetRuleGroupById", "<rulegroupid>G" + RUN + "</rulegroupid>") + FLOW),
        };
        for (String r : rules)
            manager.addRule(DOC.parseString(r), USER, org, tx);
        tx.commit();
    }

    @AfterClass
    public static void stopProcessor()
    {
        processor.close();
    }

    /**
     * A new engine per test from the factory, over the repository stored in storeRules.
     */
    static RuleEngine engine()
    {
        return RuleEngineFactory.getInstance().createRuleEngine(repository);
    }

    static RuleSession session(RuleEngine engine, String type, String template, TriggerEvents event) throws Exception
    {
        // The template gets RUN appended to match the template_id stored by rule().
        RuleSession session = engine.createRuleSession(type, template + RUN, event);
        session.setUser(USER);
        // Empty status and discount show whether a rule wrote them. The total of 250 is above 100,
        // which makes the condition of stop in T3 hold.
        session.setTriggerObject(new Obj("<Order><id>O" + RUN + "</id><status/><discount/><total>250</total></Order>"));
        return session;
    }

    static Obj fire(RuleEngine engine, String type, String template, TriggerEvents event) throws Exception
    {
        RuleSession session = session(engine, type, template, event);
        session.executeRules();
        return (Obj) session.getTriggerObject();
    }

    static <T> T await(Callable<T> probe) throws Exception
    {
        // At most 100 probes; the sleep in the update part runs after each probe that returns
        // null, so the wait is about 10 seconds.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
        {
            // null means not yet; the first value that is not null is returned at once.
            T value = probe.call();
            if (value != null)
                return value;
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void templateRulesFireInPriorityOrder() throws Exception
    {
        RuleSession session = session(engine(), "business", "T1", TriggerEvents.INSERT);
        session.executeRules();
        // hi (priority 9) runs before lo (2); the disabled and the expired rule are left out
        assertEquals("AB", ((Obj) session.getTriggerObject()).get("status"));
        assertTrue(session.actionExecuted());
        assertTrue(session.hasSatifiedRuleCondition());
    }

    @Test
    public void triggerEventAndRuleTypeSelectRules() throws Exception
    {
        RuleEngine engine = engine();
        // UPDATE selects only upd and the constraint type selects only con. No T1 rule fires on
        // DELETE, so the status keeps its "" from the empty <status/>.
        assertEquals("updated", fire(engine, "business", "T1", TriggerEvents.UPDATE).get("status"));
        assertEquals("checked", fire(engine, "constraint", "T1", TriggerEvents.INSERT).get("status"));
        assertEquals("", fire(engine, "business", "T1", TriggerEvents.DELETE).get("status"));
    }

    @Test
    public void givenRulesRunOnce() throws Exception
    {
        // The session is built from an explicit rule list instead of a template and event, with
        // rule hi, version 1.0.
        RuleSession session = engine().createRuleSession(new IRule[] { repository.getRule("hi" + RUN, "1.0") });
        session.setUser(USER);
        session.setTriggerObject(new Obj("<Order><status/></Order>"));
        session.executeRules();
        assertEquals("A", ((Obj) session.getTriggerObject()).get("status"));
        session.setTriggerObject(new Obj("<Order><status/></Order>"));
        session.executeRules();
        // A second executeRules on the same session with a fresh object changes nothing: the given
        // rules ran once.
        assertEquals("", ((Obj) session.getTriggerObject()).get("status"));
    }

    @Test
    public void emptyRulesetAnswersLookups() throws Exception
    {
        IRuleSet ruleset = engine().createRuleSession(new IRule[0]).getRuleSet();
        // A session over no rules still has a ruleset, which reports empty and answers null for an
        // unknown id.
        assertTrue(ruleset.isEmpty());
        assertNull(ruleset.getRule("hi" + RUN));
    }

    @Test
    public void objectIsRemovedByItsIdentifier() throws Exception
    {
        RuleSession session = session(engine(), "business", "T1", TriggerEvents.INSERT);
        Obj customer = customer("c1");
        session.addObject(customer);
        session.removeObject(customer);
        // After the removal, neither a lookup by the identifier "c1" nor an XPath over the object
        // context finds the Customer.
        assertNull(session.getObject("c1"));
        assertEquals(0, RuleXPathUtil.match(session.getObjectContext(), "Customer").length);
    }

    @Test
    public void updateReplacesTheObjectOfTheSameIdentifier() throws Exception
    {
        ObjContext context = new ObjContext(DOC.createElement("objects"));
        Obj customer = customer("c1");
        context.addObject(customer);
        // Updating with the same identifier "c1" replaces the element, so one Customer remains
        // rather than two.
        context.updateObject(customer);
        assertEquals(1, RuleXPathUtil.match(context.getObjects(), "Customer").length);
    }

    @Test
    public void handlerWithAnEmptyConstructorIsRegisteredAndCreated() throws Exception
    {
        RuleEngine engine = engine();
        engine.registerActionHandlerClass("mark", Mark.class);
        RuleSession session = engine.createRuleSession(new IRule[0]);
        // Rule null, node 7. The engine creates Mark through its empty constructor and must then
        // give it the session and node, which the asserts check.
        Action mark = engine.getActionHandlerInstance("mark", 7, null, session);
        assertSame(session, mark.getRuleSession());
        assertEquals(7, mark.getActionNode());
    }

    @Test
    public void passiveRulePreconditionCustomActionAndPublishAudit() throws Exception
    {
        RuleEngine engine = engine();
        List<String> preconditions = new ArrayList<>(), published = new ArrayList<>();
        // Runs for main's precondition: it records the precondition text and adds a gold customer,
        // so main's condition Customer/level = 'gold' holds. The checked exception is wrapped
        // because the lambda cannot throw it.
        engine.setPreconditionProcessor((node, rule, session) -> {
            preconditions.add(Node.getData(node));
            try
            {
                session.addObject(new Obj("<Customer><level>gold</level></Customer>"));
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        engine.registerActionHandlerClass("stamp", Stamp.class);
        // Records each published action as element name and status, e.g. "assignment:Open".
        engine.setAuditListner((session, rule, node, status) -> published.add(Node.getName(node) + ":" + status));
        engine.enablePublishAudit();
        // "gone" fires a passive rule that is not stored: it is skipped and executeRules throws nothing
        Obj order = fire(engine, "business", "T2", TriggerEvents.INSERT);
        assertEquals("[load customer]", preconditions.toString());
        // main sets the discount to "10", and its firerule runs pas, which sets the status to
        // "passive"; the stamp records main.
        assertEquals("10", order.get("discount"));
        assertEquals("passive", order.get("status"));
        assertTrue(Stamp.RAN.contains("main" + RUN));
        assertTrue(published.toString(), published.containsAll(Arrays.asList("stamp:Open", "assignment:Open")));
    }

    @Test
    public void abortActionStopsWithItsMessage() throws Exception
    {
        try
        {
            fire(engine(), "business", "T3", TriggerEvents.INSERT);
            fail("no abort");
        }
        catch (RuleExecutionException e)
        {
            // stop's condition holds because the total is 250, and the abort action's text must
            // show in the message.
            assertTrue(e.isAbortAction());
            assertTrue(e.getMessage(), e.getMessage().contains("total too high"));
        }
    }

    @Test
    public void actionsReachProcessorAndOutbox() throws Exception
    {
        fire(engine(), "business", "T4", TriggerEvents.INSERT);
        // The soaprpc creates group S plus RUN through the processor, named with the filled order
        // id. Each probe opens and commits its own transaction until the group is there with that
        // name.
        String group = await(() -> {
            DBTransaction tx = repository.createTransaction();
            String xml = Node.writeToString(RuleRepositoryManager.getInstance().getRuleGroupById("S" + RUN, tx), false);
            tx.commit();
            return xml != null && xml.contains("O" + RUN) ? xml : null;
        });
        assertTrue(group, group.contains("<rulegrouppriority>3</rulegrouppriority>"));
        File outbox = new File(EIBProperties.getProperty("bre.outbox.dir", "target/outbox"));
        await(() -> {
            StringBuilder sent = new StringBuilder();
            // listFiles gives null while the outbox directory does not exist; the empty array
            // keeps the probe polling.
            for (File f : Objects.requireNonNullElse(outbox.listFiles(), new File[0]))
                sent.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            // Both the inbox subject and the flow message must show the order id filled in for
            // their path elements.
            return sent.indexOf("<subject>order O" + RUN + " placed</subject></DeliverMessage>") > 0
                && sent.indexOf("<message><Shipment><order>O" + RUN + "</order>") > 0 ? sent : null;
        });
    }

    @Test
    public void soapMethodWithoutSoapNodeIsSent() throws Exception
    {
        // Built with null as the third argument and sent directly. sendSOAPRequest returns the
        // answer's node, whose group name holds RUN.
        int response = new SoapMethod(USER, NS, null, "GetRuleGroupById", DOC.parseString("<GetRuleGroupById xmlns='" + NS
            + "'><rulegroupid>G" + RUN + "</rulegroupid></GetRuleGroupById>")).sendSOAPRequest(true);
        String answer = Node.writeToString(response, false);
        assertTrue(answer, answer.contains("group " + RUN));
    }

    @Test
    public void runtimeTraceIsWrittenAndReadBack() throws Exception
    {
        RuleEngine engine = engine();
        // Rule audit is enabled before the session is created and run, so that the session writes
        // a trace.
        engine.enableRuleAudit();
        RuleSession session = session(engine, "business", "T5", TriggerEvents.INSERT);
        session.executeRules();
        String id = session.getSessionId();
        AuditQueries queries = AuditQueries.getInstance();
        WCPDBConnection db = repository.getConnectionPool().getReadConnection();
        try
        {
            // The trace is written after executeRules returns, so the query is polled until it
            // lists this session id.
            String sessions = await(() -> {
                String xml = Node.writeToString(queries.getSessionsForUriBindingRuleTypeAndTriggerEvent("T5" + RUN,
                    "business", 1, db), false);
                return xml.contains(id) ? xml : null;
            });
            assertTrue(sessions, sessions.contains("<TRIGGER_EVENT>INSERT</TRIGGER_EVENT>"));
            // The same query with 2 instead of 1, and a query for another template, must both
            // leave this session out.
            assertFalse(Node.writeToString(queries.getSessionsForUriBindingRuleTypeAndTriggerEvent("T5" + RUN,
                "business", 2, db), false).contains(id));
            assertFalse(Node.writeToString(queries.getSessionsForUriBinding("T1" + RUN, db), false).contains(id));
            // The test expects three RULEINSTANCE_ID elements in this session's instance data.
            int[] instances = RuleXPathUtil.match(queries.getInstanceDataForSession(id, db), ".//RULEINSTANCE_ID");
            assertEquals(3, instances.length);
            StringBuilder actions = new StringBuilder();
            // Collects the action data of each instance into one text for the check below.
            for (int instance : instances)
                actions.append(Node.writeToString(queries.getActionDataForInstance(Node.getData(instance), db), false));
            // the soaprpc's answer from the processor and the flow's request are both in the trace
            assertTrue(actions.toString(), actions.indexOf("group " + RUN) > 0 && actions.indexOf("ExecuteProcess") > 0);
        }
        finally
        {
            // The read connection goes back to the pool even when an assertion fails.
            repository.getConnectionPool().putReadConnection(db);
        }
    }
}
