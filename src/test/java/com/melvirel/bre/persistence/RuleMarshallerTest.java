package com.melvirel.bre.persistence;

import static org.junit.Assert.assertEquals;

import com.melvirel.bre.base.Rule;
import com.valmeren.xml.nom.Document;

import java.util.Date;

import org.junit.Test;

/**
 * An AddRule request becomes a Rule, its BIZRULE row, and back (as RuleManager reads rows).
 */
public class RuleMarshallerTest
{
    private static final Document DOC = new Document();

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
        Rule out = RuleMarshaller.xqyToObject(in.toXQYNode(null, DOC));
        // triggers live in their own table; the empty columns read back as empty texts
        out.setTriggers(in.getTriggers());
        assertEquals(in.toXMLString().replace("<space>", "<modeldata></modeldata><space>")
                .replace("</space>", "</space><parentid></parentid><parentversion></parentversion>"),
                out.toXMLString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void ruleWithoutTriggersIsRejected() throws Exception
    {
        RuleMarshaller.xmlToObject(DOC.parseString(request("")), RuleMarshaller.INSERT, "cn=jane");
    }
}
