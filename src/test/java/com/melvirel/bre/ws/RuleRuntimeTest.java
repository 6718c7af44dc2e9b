/*
 * Starts a SOAP processor from the shipped configuration once per class, stores a rule group and
 * two linked rules, and sends ApplyRules, ParseExpression and TestRuleExecution envelopes through
 * it, checking the answers by substring. A second path skips the envelope and calls
 * RuleRuntimeRequestHandler.processRequest on parsed body blocks to see its boolean result. All
 * tests share the static processor and the RUN suffix, so stored ids differ from those of runs at
 * other times against the same database.
 */
package com.melvirel.bre.ws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The BREENGINE methods ApplyRules and ParseExpression, driven through the SOAP host. */
public class RuleRuntimeTest
{
    static Processor processor;

    /**
     * Base-36 form of the current time in milliseconds, appended to every group, rule and template
     * id so runs at different times write fresh rows.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @BeforeClass
    public static void start() throws Exception
    {
        processor = Processor.start("config/ruleservice.xml");
        // Created first so the rules added below can name group E plus RUN as their rulegroupid.
        call("CreateRuleGroup", "<tuple><new><rulegroup><rulegroupid>E" + RUN + "</rulegroupid><rulegroupname>evaluator "
            + RUN + "</rulegroupname><rulegrouppriority>5</rulegrouppriority></rulegroup></new></tuple>");
        // The business rule fires when Order.Total exceeds 100: it sets Status to big, fires the
        // passive rule by its id and posts an inbox message whose subject embeds the total; the
        // TestRuleExecution test checks all three effects.
        addRule("main", "business", "<if><condition>Order.Total &gt; 100</condition><then><action>"
            + "<assignment><set><LHS>Order.Status</LHS><RHS>\"big\"</RHS></set></assignment><firerule><ruleid>pas" + RUN
            + "</ruleid></firerule><inbox><parameters><message><subject>order <path>Order.Total</path></subject>"
            + "</message></parameters></inbox></action></then></if>");
        // The request in testRun asks only for business rules, yet its answer must show this
        // passive rule's action, reached through the firerule above; it sets Order.Checked once
        // Status is big.
        addRule("pas", "passive", "<if><condition>Order.Status == \"big\"</condition><then><action><assignment><set>"
            + "<LHS>Order.Checked</LHS><RHS>true</RHS></set></assignment></action></then></if>");
    }

    /**
     * Stores a rule with the given id prefix and type under group E plus RUN, triggered on insert
     * for template T plus RUN; the inner rule element resets the namespace to empty so the
     * definition stays unqualified, and any fault in the answer fails setup.
     */
    static void addRule(String id, String type, String definition)
    {
        String answer = call("AddRule", "<tuple><new><rule xmlns='http://rules/commontypes'><ruleid>" + id + RUN
            + "</ruleid><rulegroupid>E" + RUN + "</rulegroupid><rulename>" + id + "</rulename><ruledescription/>"
            + "<rulepriority>5</rulepriority><effectivedate>2020-01-01T00:00:00.0</effectivedate><enabled>true</enabled>"
            + "<debug>false</debug><toggletype>false</toggletype><ruletype>" + type + "</ruletype><ruledefinition>"
            + "<rule xmlns=''>" + definition + "</rule></ruledefinition><br_triggers><trigger><template_id>T" + RUN
            + "</template_id><template_name>T</template_name><on_insert>true</on_insert><on_update>false</on_update>"
            + "<on_delete>false</on_delete></trigger></br_triggers></rule></new></tuple>");
        assertFalse(answer, answer.contains("Fault"));
    }

    @AfterClass
    public static void stop()
    {
        processor.close();
    }

    /**
     * Wraps the body in a SOAP envelope with the method element in the rule engine namespace and
     * returns the processor's answer as text, whether fault or not.
     */
    static String call(String method, String body)
    {
        return processor.handle("<SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'><SOAP:Body><"
            + method + " xmlns='http://schemas.melvirel.com/ruleengine/4.2'>" + body + "</" + method
            + "></SOAP:Body></SOAP:Envelope>");
    }

    /**
     * One inline rule R1 that sets Order.Discount to a tenth of Total when Total exceeds 100; with
     * Total 250 the condition holds and Discount becomes 25.
     */
    static final String RULES = "<ruleset><rule><if><condition>Order.Total &gt; 100</condition><then><action>"
        + "<assignment><set><LHS>Order.Discount</LHS><RHS>Order.Total * 0.1</RHS></set></assignment></action></then></if>"
        + "<ruleid>R1</ruleid></rule></ruleset>";

    @Test
    public void applyRulesAnswersEvaluatedRulesetAndChangedObjects()
    {
        String answer = call("ApplyRules", RULES + "<objects><Order><Total>250</Total></Order></objects>");
        // The evaluated ruleset is echoed back with the condition marked result 1 and the action
        // tagged with its ruleid.
        assertTrue(answer, answer.contains("<condition result=\"1\">"));
        assertTrue(answer, answer.contains("<action ruleid=\"R1\">"));
        assertTrue(answer, answer.contains("<Discount>25</Discount>"));
    }

    @Test
    public void applyRulesFaultsOnMissingData()
    {
        // Each missing part yields an answer naming that part: without objects it mentions
        // objects, without a ruleset it mentions ruleset.
        assertTrue(call("ApplyRules", RULES).contains("objects"));
        assertTrue(call("ApplyRules", "<objects/>").contains("ruleset"));
        String noId = call("ApplyRules", "<ruleset><rule/></ruleset><objects/>");
        // A rule with no ruleid is reported as a client fault that names the missing ruleid.
        assertTrue(noId, noId.contains("<faultcode>SOAP:Client") && noId.contains("ruleid"));
    }

    @Test
    public void parseExpressionAnswersTokens()
    {
        // Tokens come back in source order, each with a type and a value; operators and keywords
        // use their own text as type, while variables and numbers get var_symbol and integer.
        String answer = call("ParseExpression", "<expression>Order.Total &gt;= 10 and len(\"ab\") == 2</expression>");
        assertTrue(answer, answer.contains("<token><type>var_symbol</type><value>Order.Total</value></token>"
            + "<token><type>&gt;=</type><value>&gt;=</value></token><token><type>integer</type><value>10</value></token>"
            + "<token><type>and</type><value>and</value></token><token><type>len</type>"));
        // An unclosed parenthesis is answered with a fault naming the expected closing bracket.
        String fault = call("ParseExpression", "<expression>Total &gt; (1</expression>");
        assertTrue(fault, fault.contains("Fault") && fault.contains("Expected ')'"));
    }

    /**
     * Parses the method element and an empty response element into one Document, passes both as
     * body blocks to processRequest and returns its boolean; the finally block deletes both node
     * trees even if the call throws.
     */
    static boolean handle(String method, String body) throws Exception
    {
        Document doc = new Document();
        int request = doc.parseString("<" + method + " xmlns='http://schemas.melvirel.com/ruleengine/4.2'>" + body + "</" + method + ">");
        int response = doc.parseString("<" + method + "Response/>");
        try
        {
            return RuleRuntimeRequestHandler.processRequest(new BodyBlock(request), new BodyBlock(response));
        }
        finally
        {
            Node.delete(request);
            Node.delete(response);
        }
    }

    @Test
    public void processRequestTellsAFaultFromAnAnswer() throws Exception
    {
        // True marks a fault: ApplyRules without objects and an empty expression return true,
        // while the complete requests return false.
        assertTrue(handle("ApplyRules", RULES));
        assertTrue(handle("ParseExpression", "<expression/>"));
        assertFalse(handle("ApplyRules", RULES + "<objects><Order><Total>250</Total></Order></objects>"));
        assertFalse(handle("ParseExpression", "<expression>Order.Total &gt; 1</expression>"));
    }

    /**
     * Asks TestRuleExecution to run the business rules stored for template T plus RUN on an insert
     * of an order with Total 250, with or without executing actions.
     */
    static String testRun(boolean executeActions)
    {
        return call("TestRuleExecution", "<template_id>T" + RUN + "</template_id><operation>insert</operation>"
            + "<ruletypes><ruletype>business</ruletype></ruletypes><execute_actions>" + executeActions
            + "</execute_actions><objects><Order><Total>250</Total></Order></objects>");
    }

    @Test
    public void testRuleExecutionRunsStoredRulesetWithPassiveRule()
    {
        String answer = testRun(false);
        // With actions off, the assignments and the passive rule still run, but no response
        // element appears.
        assertTrue(answer, answer.contains("<Status>big</Status>") && answer.contains("<Checked>true</Checked>"));
        assertTrue(answer, answer.contains("<action ruleid=\"pas" + RUN + "\">"));
        assertFalse(answer, answer.contains("<response"));
        // With actions on, the inbox message is sent with its path resolved to 250 and a response
        // element is added.
        answer = testRun(true);
        assertTrue(answer, answer.contains("<message><message><subject>order 250</subject>"));
        assertTrue(answer, answer.contains("<response"));
    }
}
