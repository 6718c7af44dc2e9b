/*
 * Runs one Engine through rule evaluation, expression evaluation and tokenizing against a single
 * NOM document, with all three calls sharing one error element, then checks that a refused call
 * reports into that same element.
 */
package com.valmeren.util.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

import org.junit.Test;

/** The platform evaluator wrapper Engine over the same library. */
public class EngineTest
{
    @Test
    public void engineEvaluatesRulesExpressionsAndTokens() throws Exception
    {
        Document doc = new Document();
        Engine engine = new Engine();
        int objects = doc.parseString("<objects><Order><Total>5</Total></Order></objects>");
        int ruleset = doc.parseString("<ruleset><rule><if><condition>Total &gt; 1</condition><then><action><assignment>"
            + "<set><LHS>Order.Ok</LHS><RHS>Total * 2</RHS></set></assignment></action></then></if><ruleid>r</ruleid></rule></ruleset>");
        int error = doc.createElement("error");
        // The condition Total > 1 holds for 5, so the one rule fires and its assignment stores 5 *
        // 2 = 10 as Ok under Order, which the next assertion reads back.
        assertEquals(1, engine.evaluateRules(objects, ruleset, doc.createElement("result"), error));
        assertEquals("10", Node.getDataElement(Node.getFirstElement(objects), "Ok", null));
        assertEquals(1, engine.evaluateExpression("Order.Ok == 10", objects, error));
        Vector<Object> tokens = new Vector<>();
        engine.parseExpression("Ok + 1", tokens, error);
        assertEquals(3, tokens.size());
        // The shared error element must still have no child here, showing that none of the three
        // calls above reported a problem.
        assertEquals(0, Node.getFirstElement(error));
        // the access check belongs to the platform security: refused, with the reason
        assertEquals(0, engine.evaluate(null, objects, "GetRules", error));
        assertTrue(Node.getData(Node.getFirstElement(error)).contains("platform security"));
    }
}
