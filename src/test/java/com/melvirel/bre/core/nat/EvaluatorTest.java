/*
 * Tests the expression evaluator: tokenizing, evaluating conditions and assignments through the
 * factory's ExpressionInterpreter, and running whole rulesets with CRMLInterpreter on in-memory
 * XML, with no database involved. objects builds an objects root with one Order whose numbers make
 * the expected results easy to work out. rule and set build ruleset entries in which conditions
 * use dot paths unless a rule sets usexpath. Failing cases are checked through the exception type
 * and its exact message.
 */
package com.melvirel.bre.core.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvirel.bre.engine.ExpressionInterpreter;
import com.melvirel.bre.engine.ExpressionToken;
import com.melvirel.bre.engine.RuleEngineFactory;
import com.melvirel.bre.engine.TokenConstants;
import com.melvirel.bre.engine.exception.ExpressionEvaluationException;
import com.melvirel.bre.engine.exception.LexicalException;
import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

import org.junit.Test;

/** The evaluator behind NativeInterpreter, through ExpressionInterpreterImpl and CRMLInterpreter. */
public class EvaluatorTest
{
    final Document doc = new Document();
    /**
     * One interpreter serves all tests; each test parses its own objects, so assignments made in
     * one test do not reach another.
     */
    final ExpressionInterpreter interpreter = RuleEngineFactory.getInstance().getExpressionInterpreter();

    int objects() throws Exception
    {
        // The Order has Total 250 and two Item prices, 2.5 and 4, which sum to 6.5. Total div 10
        // gives 25, and Total * 0.2 gives 50.
        return doc.parseString("<objects><Order><Total>250</Total><Item><Price>2.5</Price></Item>"
            + "<Item><Price>4</Price></Item></Order></objects>");
    }

    static String rule(String id, String condition, String operations)
    {
        // Without usexpath, these conditions and paths use dots, as in Order.Total; the ruleid
        // comes after the if element.
        return "<rule><if><condition>" + condition + "</condition><then><action>" + operations
            + "</action></then></if><ruleid>" + id + "</ruleid></rule>";
    }

    static String set(String lhs, String rhs)
    {
        return "<assignment><set><LHS>" + lhs + "</LHS><RHS>" + rhs + "</RHS></set></assignment>";
    }

    @Test
    public void expressionInterpreterApi() throws Exception
    {
        Vector<ExpressionToken> tokens = interpreter.parseExpression("Total >= 10 * 2", doc);
        // "Total >= 10 * 2" splits into Total, >=, 10, * and 2. The first token is a variable and
        // the operator stays one token.
        assertEquals(5, tokens.size());
        assertEquals(TokenConstants.VAR_SYMBOL, tokens.get(0).getType());
        assertEquals(">=", tokens.get(1).getValue());
        assertEquals("10", tokens.get(2).getValue());
        int objects = objects();
        assertTrue(interpreter.evaluateExpression("Order.Total > 200", objects));
        assertTrue(interpreter.evaluateXPathExpression("sum(Order/Item/Price) = 6.5", objects, 0));
        // Writes 250 div 10 = 25 into a new Discount element under Order, which is read back as
        // the first element of objects.
        interpreter.evaluateXPathAssignment("Order/Discount", "Order/Total div 10", objects, 0);
        assertEquals("25", Node.getDataElement(Node.getFirstElement(objects), "Discount", null));
    }

    @Test
    public void integerFunctionIsBuiltInAndIntegerLiteralIsNot() throws Exception
    {
        Vector<ExpressionToken> tokens = interpreter.parseExpression("int(2.5) + 1", doc);
        assertEquals(TokenConstants.INT, tokens.get(0).getType());
        assertTrue(tokens.get(0).getType().isBuiltInFunction());
        // The tokens are int, (, 2.5, ), + and 1, so index 5 is the literal 1. The literal's type
        // is INTEGER, and only the int function's type INT counts as a built-in function.
        assertEquals(TokenConstants.INTEGER, tokens.get(5).getType());
        assertFalse(tokens.get(5).getType().isBuiltInFunction());
    }

    @Test
    public void precedenceAndTypes() throws Exception
    {
        int objects = objects();
        // Worked values: 1 + 2 * 3 ^ 2 = 1 + 18 = 19, so ^ binds tighter than *. -2 ^ 2 is -4, so
        // the power is taken before the minus. \ divides whole numbers (7 \ 2 = 3) while / gives
        // 3.5. & joins "1" and 2 into "12". Price[2] counts from 1 and gives 4. "false implies
        // Nothing" holds although Nothing is unknown, which elsewhere raises "Unknown variable".
        String[] holds = { "1 + 2 * 3 ^ 2 == 19", "-2 ^ 2 == -4", "7 \\ 2 == 3", "7 / 2 == 3.5", "\"1\" & 2 == \"12\"",
            "Total == \"250\"", "Price[2] == 4", "sum(Price) == 6.5", "not 1 > 2 and 2 > 1", "false or true ? 1 : 0",
            "false implies Nothing", "Total in (1, 250)", "\"A12\" == `[A-Z]\\d+`", "len(substr(\"hello\", 2, 3)) == 3" };
        for (String expression : holds)
            assertTrue(expression, interpreter.evaluateExpression(expression, objects));
        // Strings compare by characters: "abc" sorts before "abd", so > is false.
        assertFalse(interpreter.evaluateExpression("\"abc\" > \"abd\"", objects));
    }

    @Test
    public void falseConditionLeavesItsActionAndAssignmentChangesObjects() throws Exception
    {
        int objects = objects();
        int ruleset = doc.parseString("<ruleset>" + rule("small", "Order.Total &lt; 100", set("Order.Size", "\"small\""))
            + rule("big", "Order.Total &gt;= 100", set("Order.Size", "\"big\"") + set("Order.Tax", "Order.Total * 0.2"))
            + "</ruleset>");
        // The small rule's condition is false, so its Size assignment never runs. The big rule
        // sets Size and a Tax of 250 * 0.2 = 50.
        new CRMLInterpreter().evaluate(ruleset, objects, null);
        int order = Node.getFirstElement(objects);
        assertEquals("big", Node.getDataElement(order, "Size", null));
        assertEquals("50", Node.getDataElement(order, "Tax", null));
        int small = Node.getFirstElement(ruleset);
        // Only the condition that held gets a result attribute of "1"; the false condition gets
        // none.
        assertEquals(null, Node.getAttribute(Node.getElement(Node.getElement(small, "if"), "condition"), "result"));
        assertEquals("1", Node.getAttribute(Node.getElement(Node.getElement(Node.getNextElement(small), "if"), "condition"), "result"));
    }

    @Test
    public void abortEndsTheRun() throws Exception
    {
        int objects = objects();
        // The first rule uses a slash path because it sets usexpath. The second rule would set
        // After, and After staying null at 628 shows the abort stopped the run before it.
        int ruleset = doc.parseString("<ruleset><rule><usexpath>true</usexpath><if><condition>Order/Total &gt; 100"
            + "</condition><then><action><abort>total too high</abort></action></then></if><ruleid>a</ruleid></rule>"
            + rule("after", "true", set("Order.After", "1")) + "</ruleset>");
        try
        {
            new CRMLInterpreter().evaluate(ruleset, objects, null);
            fail();
        }
        catch (RuleExecutionException e)
        {
            assertTrue(e.isAbortAction());
            assertEquals("total too high", e.getMessage());
        }
        assertEquals(null, Node.getDataElement(Node.getFirstElement(objects), "After", null));
    }

    @Test
    public void errorsComeThroughTheErrorNode() throws Exception
    {
        try
        {
            interpreter.evaluateExpression("Order.Weight > 1", objects());
            fail();
        }
        catch (ExpressionEvaluationException e)
        {
            // The message names the variable path as written, here Order.Weight, which objects
            // does not contain.
            assertEquals("Unknown variable Order.Weight", e.getMessage());
        }
        try
        {
            interpreter.parseExpression("Total > * 2", doc);
            fail();
        }
        catch (LexicalException e)
        {
            // A token where an operand is expected fails at tokenizing, with the parser's text
            // after "Invalid expression".
            assertEquals("Invalid expression Unexpected '*'", e.getMessage());
        }
        int ruleset = doc.parseString("<ruleset>" + rule("bad", "Total ==", "<empty/>") + "</ruleset>");
        try
        {
            new CRMLInterpreter().evaluate(ruleset, objects(), null);
            fail();
        }
        catch (RuleExecutionException e)
        {
            assertFalse(e.isAbortAction());
            // Inside a ruleset the error is wrapped with "Rule " and the ruleid, and it is not
            // counted as an abort.
            assertEquals("Rule bad: Unexpected end of expression", e.getMessage());
        }
    }
}
