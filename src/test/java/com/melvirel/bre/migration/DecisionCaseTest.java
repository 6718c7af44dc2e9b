/*
 * Loads the sample decision case from the source tree, converts it with DecisionCase.convertToRule
 * and checks the resulting update document by XPath. It checks the rule group id, the business
 * rule row, the rule definition and model data parsed from that row's column text, and the row's
 * trigger. The second test changes the sample text before parsing, so the conversion must throw a
 * SOAPFault.
 */
package com.melvirel.bre.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.soap.SOAPFault;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The shipped sample decision case turned into rules by decisioncasetorule.xsl (no database). */
public class DecisionCaseTest
{
    @Test
    public void sampleBecomesRules() throws Exception
    {
        int sample = new Document().load("src/main/java/com/melvirel/bre/migration/sampledecisioncase.xml");
        // convertToRule answers the node handle of the update document, whose rows are checked
        // below.
        int update = new DecisionCase(sample).convertToRule();

        assertEquals("DC_ORDERDISCOUNT_rulegroup", RuleXPathUtil.firstDataWithDefault(update, ".//RULEGROUP/RULEGROUPID/text()", ""));
        int business = RuleXPathUtil.firstMatch(update, ".//BIZRULE[RULEID='DC_ORDERDISCOUNT_business']");
        assertEquals("1", Node.getDataElement(business, "ENABLED", ""));
        // RULEDEFINITION and MODELDATA hold XML as text, so each is parsed into its own document
        // before XPath matching.
        int definition = new Document().parseString(Node.getDataElement(business, "RULEDEFINITION", ""));
        int[] rules = RuleXPathUtil.match(definition, "rule");
        assertEquals(2, rules.length);
        // The first rule's condition joins the two sample tests with "and", each in parentheses.
        assertEquals("(Order/Amount > 1000) and (Order/Country = 'NL')", RuleXPathUtil.firstDataWithDefault(rules[0], "if/condition/text()", ""));
        assertEquals("10", RuleXPathUtil.firstDataWithDefault(rules[0], "if/then/action/assignment/set[LHS='Order/Discount']/RHS/text()", ""));
        // The rule definition must not carry conditionModel markup; the model is kept separately
        // in MODELDATA.
        assertFalse(Node.writeToString(definition, false).contains("conditionModel"));

        int model = new Document().parseString(Node.getDataElement(business, "MODELDATA", ""));
        assertEquals("2", Node.getAttribute(model, "ruleCount"));
        assertEquals("Order/Discount", RuleXPathUtil.firstDataWithDefault(model, "header/action/xpath/text()", ""));
        // In the second rule, the condition on Order/Country has the value type "single".
        assertEquals("single", RuleXPathUtil.firstDataWithDefault(model, "rules/rule[2]/condition[xpath='Order/Country']/valueType/text()", ""));
        // The business rule's trigger row names the template ORDER.
        assertEquals("ORDER", RuleXPathUtil.firstDataWithDefault(update, ".//BR_TRIGGERS[RULE_ID='DC_ORDERDISCOUNT_business']/TEMPLATE_ID/text()", ""));
    }

    /** An action type that is no element name makes the stylesheet fail: the conversion fails too. */
    @Test(expected = SOAPFault.class)
    public void aRuleTheStylesheetCannotConvertFailsTheConversion() throws Exception
    {
        String sample = Files.readString(Paths.get("src/main/java/com/melvirel/bre/migration/sampledecisioncase.xml"));
        new DecisionCase(new Document().parseString(sample.replace("type=\"abort\"", "type=\"send mail\""))).convertToRule();
    }
}
