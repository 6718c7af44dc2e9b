/*
 * Tests the ImportRuleContent and UnloadRuleContent SOAP methods by handing whole SOAP envelopes
 * to an in-process Processor. Results are checked in the answer text, in rules read back with
 * GetRuleByIdAndVersion, in the deployment report in the XML store, and in row counts read over
 * JDBC from the MariaDB rule repository. start first unloads TestIsv's content, so the first
 * import in importOverwriteAndUnload, which does not overwrite, starts from an empty repository.
 * CONTENT carries one rule group, one rule and one rule library, and decisionCase carries the
 * sample decision case.
 */
package com.melvirel.bre.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvirel.bre.deployment.util.XMLStoreConnector;
import com.valmeren.soap.Processor;
import com.valmeren.xml.nom.Node;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ImportRuleContent and UnloadRuleContent through RuleService as the SOAP host stand-in runs it. */
public class DeploymentTest
{
    /**
     * Organization sent in every request head; it takes the same form as the part after the user's
     * ",o".
     */
    private static final String ORG = "o=system,dc=melvirel,dc=local";
    private static Processor processor;

    @BeforeClass
    public static void start() throws Exception
    {
        processor = Processor.start("config/ruleservice.xml");
        // Runs before any test, so content left from an earlier run does not make the first import
        // report an error.
        call("UnloadRuleContent", head("no", "TestIsv") + CONTENT + decisionCase());
    }

    @AfterClass
    public static void stop()
    {
        processor.close();
    }

    static String call(String method, String body)
    {
        // Puts the body inside an element named after the method, in the rule engine namespace,
        // inside a SOAP Body. handle returns the whole answer, faults included, as text.
        return processor.handle("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><"
            + method + " xmlns=\"http://schemas.melvirel.com/ruleengine/4.2\">" + body + "</" + method
            + "></SOAP:Body></SOAP:Envelope>");
    }

    static String head(String overwrite, String isv)
    {
        // Organization, overwrite and isvname: missingDataFaults shows that a missing organization
        // or isvname makes the request fail.
        return "<organization>" + ORG + "</organization><overwrite>" + overwrite + "</overwrite><isvname>" + isv + "</isvname>";
    }

    /**
     * Group TG1 with rule TR1, version 1.0, bound to template ORDER, plus library TL1 with one
     * function named twice.
     */
    private static final String CONTENT =
        "<RuleGroupContent><rulegroup><rulegroupid>TG1</rulegroupid><rulegroupname>Test group</rulegroupname>"
        + "<rulegroupdescription>Deployed</rulegroupdescription><rulegrouppriority>5</rulegrouppriority></rulegroup></RuleGroupContent>"
        + "<RuleContent><rule><ruleid>TR1</ruleid><version>1.0</version><rulename>Test rule</rulename><rulegroupid>TG1</rulegroupid>"
        + "<ruledescription>Deployed rule</ruledescription><rulepriority>5</rulepriority><enabled>true</enabled><debug>false</debug>"
        + "<toggletype>false</toggletype><ruletype>business</ruletype><ruletemplateid/><modifiedon>2024-01-01T00:00:00.0</modifiedon>"
        + "<ruledefinition><rule><if><condition>Order.Amount &gt; 10</condition><then><action><empty/></action></then></if></rule></ruledefinition>"
        + "<br_triggers><trigger><template_id>ORDER</template_id><template_name>Order</template_name></trigger></br_triggers></rule></RuleContent>"
        + "<RuleLibraryContent><rulelibrary><object_id>TL1</object_id><folder_id>F1</folder_id><objectname>Test library</objectname>"
        + "<description>Functions</description><event>0</event><customkey>k</customkey><history>0</history>"
        + "<object><library><function name=\"twice\">x * 2</function></library></object></rulelibrary></RuleLibraryContent>";

    /** The sample decision case as the deployment request carries it. */
    static String decisionCase() throws Exception
    {
        // The path is relative, so the test must run from the repository root.
        String sample = new String(Files.readAllBytes(Paths.get("src/main/java/com/melvirel/bre/migration/sampledecisioncase.xml")), "UTF-8");
        // Keeps the text from <DecisionCase> up to the first </object>; neither the object element
        // nor its end tag goes into the request.
        String dc = sample.substring(sample.indexOf("<DecisionCase>"), sample.indexOf("</object>"));
        // The entity id DC_ORDERDISCOUNT also gives the rule id DC_ORDERDISCOUNT_business that
        // decisionCaseRulesFire checks after unloading.
        return "<DecisionCaseContent><decisioncase><tuple name=\"OrderDiscount\" lastModified=\"1700000000000\">"
            + "<ENTITY_ID>DC_ORDERDISCOUNT</ENTITY_ID><PARENT_ID>F1</PARENT_ID><DESCRIPTION>Order discounts</DESCRIPTION>"
            + "<ENTITY><OBJECT>" + dc + "</OBJECT></ENTITY></tuple></decisioncase></DecisionCaseContent>";
    }

    static String rule(String id)
    {
        // The answer holds the rule name only while TR1 is stored, so callers test for "Test
        // rule".
        return call("GetRuleByIdAndVersion", "<ruleid>" + id + "</ruleid><version>1.0</version>");
    }

    /** Rows of the rule repository for which the query counts. */
    static int count(String sql) throws Exception
    {
        // A new connection for each query; the query must give at least one row, and its first
        // column is read as an int.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/ruleengine", "bre", "bre");
             ResultSet r = c.createStatement().executeQuery(sql))
        {
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    public void importOverwriteAndUnload() throws Exception
    {
        String answer = call("ImportRuleContent", head("no", "TestIsv") + CONTENT);
        assertTrue(answer, answer.contains("<status>LOADED</status>"));
        assertTrue(rule("TR1").contains("Test rule"));
        int report = new XMLStoreConnector().getXmlByKey("/Melvirel/ruleengine/deployment/TestIsv");
        assertTrue(Node.writeToString(report, false).contains("<name>Test library</name><entitytype>RULELIBRARY</entitytype><status>ok</status>"));
        // The rows for library TL1 in the three tables must add up to 3 after the import.
        assertEquals(3, count("SELECT (SELECT COUNT(*) FROM DIRECTORY WHERE ENTITY_ID='TL1') + (SELECT COUNT(*) FROM OBJECT_METADATA WHERE ENTITY_ID='TL1')"
            + " + (SELECT COUNT(*) FROM OBJECT_DATA WHERE OBJECT_ID='TL1')"));

        answer = call("ImportRuleContent", head("no", "TestIsv") + CONTENT);
        // The same content again without overwrite fails; with overwrite "yes" it loads.
        assertTrue(answer, answer.contains("<status>Loading ERROR</status>"));
        answer = call("ImportRuleContent", head("yes", "TestIsv") + CONTENT);
        assertTrue(answer, answer.contains("<status>LOADED</status>"));

        answer = call("UnloadRuleContent", head("no", "TestIsv") + CONTENT);
        assertTrue(answer, answer.contains("<status>UNLOADED</status>"));
        assertFalse(rule("TR1").contains("Test rule"));
        // Unloading removes the rule and the library's directory row.
        assertEquals(0, count("SELECT COUNT(*) FROM DIRECTORY WHERE ENTITY_ID='TL1'"));
    }

    @Test
    public void failingItemRollsBackTheImport() throws Exception
    {
        // The group is renamed TG2 and the rule loses its ruledescription. The import then fails,
        // and no TG2 row may remain, so the group stored with it was rolled back.
        String answer = call("ImportRuleContent", head("no", "TestIsv") + CONTENT.replace("TG1", "TG2").replace("<ruledescription>Deployed rule</ruledescription>", ""));
        assertTrue(answer, answer.contains("<status>Loading ERROR</status>"));
        assertEquals(0, count("SELECT COUNT(*) FROM RULEGROUP WHERE RULEGROUPID='TG2'"));
    }

    @Test
    public void missingDataFaults()
    {
        String answer = call("ImportRuleContent", "<overwrite>no</overwrite><isvname>X</isvname>");
        // A missing element is named in the fault by its path under the method, e.g.
        // ImportRuleContent/organization.
        assertTrue(answer, answer.contains("Fault") && answer.contains("ImportRuleContent/organization"));
        answer = call("ImportRuleContent", "<organization>" + ORG + "</organization><overwrite>no</overwrite>");
        assertTrue(answer, answer.contains("ImportRuleContent/isvname"));
        answer = call("UnloadRuleContent", "<organization>" + ORG + "</organization><isvname>X</isvname>");
        assertTrue(answer, answer.contains("UnloadRuleContent/overwrite"));
    }

    @Test
    public void decisionCaseRulesFire() throws Exception
    {
        String answer = call("ImportRuleContent", head("yes", "TestDC") + decisionCase());
        assertTrue(answer, answer.contains("<status>LOADED</status>"));
        // Asks for the business and constraint rules that fire on insert for template ORDER, where
        // the decision case's rules were stored.
        String ruleset = call("GetRuleset", "<template_id>ORDER</template_id><operation>insert</operation>"
            + "<ruletypes><ruletype>business</ruletype><ruletype>constraint</ruletype></ruletypes>");
        // Cuts the ruleset element out of the answer (10 is the length of "</ruleset>") and drops
        // empty xmlns declarations before sending it to ApplyRules.
        ruleset = ruleset.substring(ruleset.indexOf("<ruleset"), ruleset.lastIndexOf("</ruleset>") + 10).replace(" xmlns=\"\"", "");
        answer = call("ApplyRules", "<objects><Order><Amount>2000</Amount><Country>NL</Country><Discount/></Order></objects>" + ruleset);
        // An Order with an amount of 2000 in NL must get a discount of 10 from the decision case's
        // rules.
        assertTrue(answer, answer.contains("<Discount>10</Discount>"));
        call("UnloadRuleContent", head("no", "TestDC") + decisionCase());
        // After the unload, the rule generated from the decision case no longer answers with the
        // case's name.
        assertFalse(rule("DC_ORDERDISCOUNT_business").contains("OrderDiscount"));
    }
}
