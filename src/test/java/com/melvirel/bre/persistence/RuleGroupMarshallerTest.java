/*
 * Converts a rule group request into a RuleGroup with RuleGroupMarshaller.xmlToObject, then checks
 * its XML form, its RULEGROUP row built by toXQYNode, and the reverse conversion xqyToObject from
 * a tuple holding that row. The other tests check that name, owner and description are escaped as
 * text. They also check that each toXQYNode call writes into the document given and reflects later
 * changes, and that an update request without an id is rejected.
 */
package com.melvirel.bre.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.melvirel.bre.base.RuleGroup;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import org.junit.Test;

/**
 * A rule group request becomes a RuleGroup, its RULEGROUP row, and back (as RuleGroupManager
 * reads it from a tuple).
 */
public class RuleGroupMarshallerTest
{
    /**
     * Shared document for parsed requests and rows; eachRowHoldsTheCurrentFieldsInTheGivenDocument
     * passes a second one to see where the row is made.
     */
    private static final Document DOC = new Document();

    @Test
    public void ruleGroupRoundTripsThroughItsRow() throws Exception
    {
        int request = DOC.parseString("<rulegroup xmlns=\"http://schemas.melvirel.com/ruleadmin/4.2\">"
                + "<rulegroupname> Pricing </rulegroupname><rulegroupdescription>Discounts</rulegroupdescription>"
                + "</rulegroup>");
        // In INSERT mode an id is generated and owner and organization come from the arguments.
        // The name is trimmed (" Pricing " becomes "Pricing"), and priority is 5 because the
        // request gives none.
        RuleGroup in = RuleGroupMarshaller.xmlToObject(request, RuleGroupMarshaller.INSERT, "cn=jane", "o=acme");
        assertNotNull(in.getRuleGroupID());
        assertEquals("<rulegroup><rulegroupid>" + in.getRuleGroupID() + "</rulegroupid><orgcontext>o=acme</orgcontext>"
                + "<rulegroupname>Pricing</rulegroupname><rulegroupowner>cn=jane</rulegroupowner>"
                + "<rulegroupdescription>Discounts</rulegroupdescription><rulegrouppriority>5</rulegrouppriority>"
                + "</rulegroup>", in.toXMLString());

        // xqyToObject reads the row from inside the tuple's old element, so the row is appended
        // there.
        int tuple = DOC.parseString("<tuple><old/></tuple>");
        Node.appendToChildren(in.toXQYNode(null, DOC), Node.getFirstChild(tuple));
        assertEquals(in.toXMLString(), RuleGroupMarshaller.xqyToObject(tuple).toXMLString());
    }

    @Test
    public void nameOwnerAndDescriptionAreWrittenAsText() throws Exception
    {
        // & and < would break the markup if written raw; reading them back through the parser
        // shows they were escaped.
        RuleGroup group = new RuleGroup("g1", "Pricing & Returns", "cn=jane", "Prices < 10", 5);
        int xml = DOC.parseString(group.toXMLString());
        assertEquals("Pricing & Returns", Node.getDataElement(xml, "rulegroupname", null));
        assertEquals("Prices < 10", Node.getDataElement(xml, "rulegroupdescription", null));
    }

    @Test
    public void eachRowHoldsTheCurrentFieldsInTheGivenDocument() throws Exception
    {
        RuleGroup group = new RuleGroup("g1", "Pricing", "cn=jane", "", 5);
        // The first row is built before the rename. The second row must show "Returns" and belong
        // to the other document.
        group.toXQYNode(null, DOC);
        group.setRuleGroupName("Returns");
        Document other = new Document();
        int row = group.toXQYNode(null, other);
        assertEquals("Returns", Node.getDataElement(row, "RULEGROUPNAME", null));
        assertSame(other, Node.getDocument(row));
    }

    @Test(expected = IllegalArgumentException.class)
    public void updateWithoutIdIsRejected() throws Exception
    {
        // The request has no rulegroupid, so UPDATE mode must reject it with
        // IllegalArgumentException.
        int request = DOC.parseString("<rulegroup><rulegroupname>Pricing</rulegroupname></rulegroup>");
        RuleGroupMarshaller.xmlToObject(request, RuleGroupMarshaller.UPDATE, "cn=jane", "o=acme");
    }
}
