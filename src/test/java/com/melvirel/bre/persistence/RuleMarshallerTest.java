/*
 * Builds a Rule from an AddRule-style request with RuleMarshaller.xmlToObject, writes it as a
 * BIZRULE row with toXQYNode, reads it back with xqyToObject and compares the XML forms of both.
 * The other tests check that the copy constructor keeps the parent rule, that the name,
 * description and trigger template name are escaped, that triggers without a template name compare
 * equal, and that a rule with no triggers is rejected.
 */
package com.melvirel.bre.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleTrigger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Date;

import org.junit.Test;

/**
 * An AddRule request becomes a Rule, its BIZRULE row, and back (as RuleManager reads rows).
 */
public class RuleMarshallerTest
{
    private static final Document DOC = new Document();

    /**
     * The triggers fragment goes between ruletemplateid and ruledefinition; passing "" gives a
     * request with no br_triggers element at all.
     */
    private static String request(String triggers)
    {
        return "<rule xmlns=\"http://rules/commontypes\"><rulegroupid>g1</rulegroupid><rulename>Discount</rulename>"
                + "<ruledescription>Gold customers</ruledescription><rulepriority>3</rulepriority>"
                + "<effectivedate/><enabled>true</enabled><debug/><toggletype/><ruletype>business</ruletype>"
                + "<ruletemplateid>t7</ruletemplateid>" + triggers
                + "<ruledefinition><rule><if><condition>1 = 1</condition></if></rule></ruledefinition></rule>";
    }

    @Test
    public void ruleRoundTripsThroughItsRow() throws Exception
    {
        Rule in = RuleMarshaller.xmlToObject(DOC.parseString(request(
                "<br_triggers><trigger><template_name>Order</template_name><on_delete>false</on_delete></trigger></br_triggers>")),
                RuleMarshaller.INSERT, "cn=jane");
        // what AddRule sets before the insert
        in.setOrgContext("o=acme");
        in.setModifiedBy("cn=jane");
        in.setModifiedOn(new Date());
        // The row is built in the shared document and read straight back, with no database between
        // the two steps.
        Rule out = RuleMarshaller.xqyToObject(in.toXQYNode(null, DOC));
        // triggers live in their own table; the empty columns read back as empty texts
        out.setTriggers(in.getTriggers());
        // The expected text is the input's XML with three empty elements added: modeldata before
        // space, and parentid and parentversion after it.
        assertEquals(in.toXMLString().replace("<space>", "<modeldata></modeldata><space>")
                .replace("</space>", "</space><parentid></parentid><parentversion></parentversion>"),
                out.toXMLString());
    }

    /**
     * A valid insert request with one trigger, named Order, for tests that change the rule
     * afterwards.
     */
    private static Rule rule() throws Exception
    {
        return RuleMarshaller.xmlToObject(DOC.parseString(request(
                "<br_triggers><trigger><template_name>Order</template_name></trigger></br_triggers>")),
                RuleMarshaller.INSERT, "cn=jane");
    }

    @Test
    public void copyKeepsTheParentRule() throws Exception
    {
        Rule in = rule();
        in.setParentRuleId("p1");
        in.setParentRuleVersion("1.0");
        // The copy must serialise exactly like the original, including the parent id and version
        // set just above.
        assertEquals(in.toXMLString(), new Rule(in).toXMLString());
    }

    @Test
    public void nameAndDescriptionAreWrittenAsText() throws Exception
    {
        Rule in = rule();
        in.setRuleName("Gold & Silver");
        in.setRuleDescription("Orders < 10");
        // The trigger inside the array that getTriggers answers is changed in place, and the
        // change must show in toXMLString.
        in.getTriggers()[0].templateName = "Orders & Returns";
        int xml = DOC.parseString(in.toXMLString());
        assertEquals("Gold & Silver", Node.getDataElement(xml, "rulename", null));
        assertEquals("Orders < 10", Node.getDataElement(xml, "ruledescription", null));
        assertEquals("Orders & Returns", Node.getData(Find.firstMatch(xml, "?<template_name>")));
    }

    @Test
    public void triggersWithoutTemplateNameCompare()
    {
        // Built with three arguments and no template name; equals must still hold for equal ids,
        // version and template.
        assertTrue(new RuleTrigger("r1", "1.0", "t1").equals(new RuleTrigger("r1", "1.0", "t1")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void ruleWithoutTriggersIsRejected() throws Exception
    {
        // request("") has no br_triggers, so the insert is rejected with IllegalArgumentException.
        RuleMarshaller.xmlToObject(DOC.parseString(request("")), RuleMarshaller.INSERT, "cn=jane");
    }
}
