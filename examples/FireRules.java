// README example: the caller's part of trigger rule firing. It stores one rule in the rule
// repository, fires it on an object made here, shows the changed object, and reads the
// runtime trace back. Run from the repository root (see README, "Fire rules from Java").

import com.melvirel.bre.audit.AuditQueries;
import com.melvirel.bre.engine.RuleEngine;
import com.melvirel.bre.engine.RuleEngineFactory;
import com.melvirel.bre.engine.RuleSession;
import com.melvirel.bre.engine.TriggerEvents;
import com.melvirel.bre.engine.XObject;
import com.melvirel.bre.persistence.DBTransaction;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.repository.Configuration;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

public class FireRules
{
    /** The caller's object: here simply one XML element. */
    static class XmlObject implements XObject
    {
        int xml;

        XmlObject(int xml) { this.xml = xml; }
        public int toXml() { return xml; }
        public void setXml(int xml) { this.xml = xml; }
        public int toOriginalXml() { return 0; }
        public int getMetadata() { return 0; }
        public void cleanUp() { }
        public String getIdentifier() { return Node.getLocalName(xml); }
    }

    public static void main(String[] args) throws Exception
    {
        String user = "cn=admin,cn=organizational users,o=system,dc=melvirel,dc=local";
        String org = user.substring(user.indexOf(",o") + 1);
        String run = Long.toString(System.currentTimeMillis(), 36);
        Document doc = new Document();

        // 1. The engine, on the processor configuration that names the rule repository database.
        RuleEngine engine = RuleEngineFactory.getInstance()
            .createRuleEngine(new Configuration(doc.load("config/ruleservice.xml"), null));
        engine.enableRuleAudit();

        // 2. A rule group and a rule bound to template "Order-<run>" on INSERT, stored through
        //    the repository (the same calls the BRE2 methods CreateRuleGroup and AddRule make).
        RuleRepositoryManager.initialize(engine.getRuleRepository());
        RuleRepositoryManager repository = RuleRepositoryManager.getInstance();
        DBTransaction tx = engine.getRuleRepository().createTransaction();
        repository.createRuleGroup(doc.parseString(
            "<rulegroup xmlns='http://schemas.melvirel.com/ruleengine/4.2'><rulegroupid>G-" + run
                + "</rulegroupid><rulegroupname>Orders</rulegroupname><rulegrouppriority>5</rulegrouppriority></rulegroup>"),
            user, org, tx);
        repository.addRule(doc.parseString(
            "<rule xmlns='http://rules/commontypes'><ruleid>R-" + run + "</ruleid><rulegroupid>G-" + run
                + "</rulegroupid><rulename>Large order</rulename><ruledescription/><rulepriority>5</rulepriority>"
                + "<effectivedate>2020-01-01T00:00:00.0</effectivedate><enabled>true</enabled><debug>false</debug>"
                + "<toggletype>false</toggletype><ruletype>business</ruletype>"
                + "<ruledefinition><rule xmlns=''><usexpath>true</usexpath><if><condition>Order/total &gt; 100</condition>"
                + "<then><action><assignment><statement><LHS>Order/status</LHS><RHS>'review'</RHS></statement></assignment>"
                + "<inbox><parameters><DeliverMessage><subject>Order <path>Order/id</path> needs a review</subject></DeliverMessage>"
                + "</parameters></inbox></action></then></if></rule></ruledefinition>"
                + "<br_triggers><trigger><template_id>Order-" + run + "</template_id><template_name>Order</template_name>"
                + "<on_insert>true</on_insert><on_update>false</on_update><on_delete>false</on_delete></trigger></br_triggers></rule>"),
            user, org, tx);
        tx.commit();

        // 3. One session: the object was inserted, so the template's business rules for INSERT run.
        RuleSession session = engine.createRuleSession("business", "Order-" + run, TriggerEvents.INSERT);
        session.setUser(user);
        XmlObject order = new XmlObject(doc.parseString("<Order><id>4711</id><total>250</total><status>new</status></Order>"));
        System.out.println("before: " + Node.writeToString(order.toXml(), false));
        session.setTriggerObject(order);
        session.executeRules();
        System.out.println("after:  " + Node.writeToString(session.getTriggerObject().toXml(), false));
        System.out.println("condition met: " + session.hasSatifiedRuleCondition() + ", action executed: "
            + session.actionExecuted() + " (the inbox message goes to the outbox folder)");

        // 4. The runtime trace, written once the session's actions are done.
        WCPDBConnection db = engine.getRuleRepository().getConnectionPool().getReadConnection();
        String instances = "";
        for (int i = 0; i < 100 && !instances.contains("inbox"); i++)
        {
            Thread.sleep(100);
            instances = Node.writeToString(AuditQueries.getInstance().getInstanceDataForSession(session.getSessionId(), db), true);
        }
        System.out.println("trace of session " + session.getSessionId() + ":\n" + instances);
        engine.getRuleRepository().getConnectionPool().putReadConnection(db);
        // The repository's cluster sync-up receiver thread runs until the JVM ends.
        System.exit(0);
    }
}
