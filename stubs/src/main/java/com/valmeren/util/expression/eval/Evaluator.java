// Replaces the platform's native rule evaluator, the library evalForJava (working replacement):
// the Java side that stubs/src/main/c/evalForJava.c forwards every native method of
// com.melvirel.bre.core.nat.NativeInterpreter and com.valmeren.util.expression.Engine to.
// It works on the NOM node handles (com.valmeren.xml.nom) and reads their DOM nodes directly.
package com.valmeren.util.expression.eval;

import com.melvirel.bre.core.nat.ExpressionTokenImpl;
import com.melvirel.bre.engine.TokenConstants;
import com.valmeren.util.expression.RulesetContext;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.internal.XmlUtil;
import com.valmeren.xml.xpath.XPath;
import com.valmeren.xml.xpath.XPathMetaInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * The rule XML a ruleset holds, in its plainest form (element names match by local name):
 * <pre>
 * &lt;ruleset&gt;
 *   &lt;rule&gt;
 *     &lt;usexpath&gt;true&lt;/usexpath&gt;           optional: XPath 1.0 instead of the expression language
 *     &lt;metainfo xmlns:p="uri"/&gt;           optional: namespace bindings of the rule's XPaths
 *     &lt;precondition&gt;text&lt;/precondition&gt;   optional: handed to the context before the condition
 *     &lt;if&gt;
 *       &lt;condition&gt;expression&lt;/condition&gt; set result="1" when true (empty: true)
 *       &lt;then&gt;
 *         &lt;action&gt;                        stamped with ruleid="ID"; skipped when enabled="false"
 *           &lt;assignment&gt;                one child per statement:
 *             &lt;set&gt;&lt;LHS&gt;target&lt;/LHS&gt;&lt;RHS&gt;expression&lt;/RHS&gt;&lt;/set&gt;
 *           &lt;/assignment&gt;
 *           &lt;abort&gt;message&lt;/abort&gt;       message goes to objects/bre/abort/msg; ends the run
 *           &lt;empty/&gt;
 *           &lt;firerule&gt;&lt;ruleid&gt;ID&lt;/ruleid&gt;&lt;version&gt;1.0&lt;/version&gt;&lt;/firerule&gt;
 *           &lt;inbox/&gt; &lt;soaprpc/&gt; &lt;flow/&gt; or a registered custom action
 *         &lt;/action&gt;
 *       &lt;/then&gt;
 *     &lt;/if&gt;
 *     &lt;ruleid&gt;ID&lt;/ruleid&gt; (version, ruleowner, debug, ruletype, rulegroupid ...)
 *   &lt;/rule&gt;
 * &lt;/ruleset&gt;
 * </pre>
 * Rules run in document order. With a context: precondition through processPrecondition (below 0
 * skips the rule), firerule through fireRule (the ruleset it answers is run at once), and every
 * operation is reported to handleAction after the evaluator has done its own part. Without a
 * context only conditions, assignments and abort are done. Errors go as &lt;elem&gt; children
 * with text under the error node; an abort sets abortaction="true" on it and ends the run.
 * <p>
 * The expression language (the one TokenConstants names): "text" strings (\" and \\ escapes),
 * 'a/b' XPath symbols (nodes selected from the objects), integers, reals, `regex` literals,
 * true/false, variables (a name is every element of that local name in the objects, a.b its
 * child elements b; unknown names are errors), functions (name followed by "("), x[n] picks the
 * n-th node. Lowest to highest: ";" between statements, "name = expr" (assignment, at the start
 * of a statement), c ? a : b, requires/implies/negates/excludes, or, and, not (also !),
 * == = != &lt; &lt;= &gt; &gt;= and "x in (a, b)", &amp; (concatenation), + -, * / \ (integer
 * division), unary - +, ^. Values compare as numbers when both sides are numeric, else as text;
 * a regex literal compares by full match. A value is true when it is true, a nonzero number or a
 * text other than "", "0" and "false".
 */
public final class Evaluator {
    private static final AtomicInteger HANDLES = new AtomicInteger();

    private static final Map<String, TokenConstants> WORDS = new HashMap<>();
    private static final Map<String, int[]> ARITY = new HashMap<>();

    static {
        for (TokenConstants t : new TokenConstants[] { TokenConstants.TOK_TRUE, TokenConstants.TOK_FALSE,
            TokenConstants.AND, TokenConstants.OR, TokenConstants.NOT, TokenConstants.IN, TokenConstants.REQUIRES,
            TokenConstants.IMPLIES, TokenConstants.NEGATES, TokenConstants.EXCLUDES }) {
            WORDS.put(t.name().replace("TOK_", "").toLowerCase(), t);
        }
        String[] fns = { "VAL 1 1", "ABS 1 1", "ACOS 1 1", "ASC 1 1", "ASIN 1 1", "ATAN 1 1", "CHR 1 1",
            "COS 1 1", "COSH 1 1", "DATE_KEYW 0 0", "UTC_KEYW 0 0", "EDIT 2 2", "EXP 1 1", "INT 1 1", "LEN 1 1",
            "LOG 1 1", "LOG10 1 1", "MAX_KEYW 1 99", "MIN_KEYW 1 99", "SUM_KEYW 1 99", "PI 0 0", "POS 2 2",
            "POW 2 2", "ROUND_KEYW 1 2", "STR 1 1", "RPOS 2 2", "STRIP 1 1", "TAN 1 1", "TANH 1 1",
            "TIME_KEYW 0 0", "SIN 1 1", "SINH 1 1", "SQRT 1 1", "FMIN 2 2", "FMAX 2 2", "GETACODOMAIN 0 99",
            "INACODOMAIN 0 99", "SUBSTR 2 3", "XPATH 1 1" };
        for (String f : fns) {
            String[] p = f.split(" ");
            ARITY.put(p[0], new int[] { Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
        }
    }

    private Evaluator() {
    }

    // ---- the natives ----

    public static int create() {
        return HANDLES.incrementAndGet();
    }

    public static void delete(long handle) {
    }

    /** 258 + the ordinal of the TokenConstants name (bison numbering); 0 for an unknown name. */
    public static int tokenConstant(String name) {
        try {
            return 258 + TokenConstants.valueOf(name).ordinal();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Checks the syntax, then hands each token to ExpressionTokenImpl; errors as the node's text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int tokenize(long handle, String expression, Vector tokens, int errorNode) {
        try {
            List<Tok> toks = lex(expression);
            new Run(0, errorNode, null, false, 0).script(toks, false);
            for (Tok t : toks) {
                int type = tokenConstant(t.type().name());
                if (t.type() == TokenConstants.INTEGER)
                    ExpressionTokenImpl.addLong(tokens, type, (Long) t.value());
                else if (t.type() == TokenConstants.REAL)
                    ExpressionTokenImpl.addDouble(tokens, type, (Double) t.value());
                else
                    ExpressionTokenImpl.addString(tokens, type, t.value() instanceof String ? (String) t.value() : t.text());
            }
            return toks.size();
        } catch (EvalException e) {
            Node.setData(errorNode, e.getMessage());
            return -1;
        }
    }

    public static int expression(long handle, int objects, String expression, int errorNode) {
        Run run = new Run(objects, errorNode, null, false, 0);
        try {
            return truth(run.script(lex(expression), true)) ? 1 : 0;
        } catch (EvalException e) {
            run.fail(e.getMessage());
            return 0;
        }
    }

    public static int xpathExpression(long handle, int objects, int meta, String expression, int errorNode) {
        Run run = new Run(objects, errorNode, null, true, meta);
        try {
            return run.test(expression) ? 1 : 0;
        } catch (EvalException e) {
            run.fail(e.getMessage());
            return 0;
        }
    }

    public static int xpathAssignment(long handle, int objects, int meta, String lhs, String rhs, int errorNode) {
        Run run = new Run(objects, errorNode, null, true, meta);
        try {
            run.assign(lhs, run.xpath(rhs));
            return 1;
        } catch (EvalException e) {
            run.fail(e.getMessage());
            return 0;
        }
    }

    /** Runs a ruleset; answers the number of rules whose condition held. */
    public static int rules(long handle, int objects, int ruleset, int resultNode, int errorNode, RulesetContext ctx) {
        Run run = new Run(objects, errorNode, ctx, false, 0);
        run.ruleset(ruleset);
        return run.satisfied;
    }

    /** Engine.evaluate / evaluateForCoBOC: the platform's access-control check, not rebuilt here. */
    public static int access(long handle, long aco, int request, String method, int errorNode) {
        new Run(0, errorNode, null, false, 0)
            .fail("Access control evaluation of " + method + " belongs to the platform security, which is not available");
        return 0;
    }

    // ---- lexer ----

    private record Tok(TokenConstants type, String text, Object value) {
    }

    private static final class EvalException extends RuntimeException {
        EvalException(String message) {
            super(message);
        }
    }

    private static final Map<String, TokenConstants> SYMBOLS = new HashMap<>();
    private static final Pattern LEX = Pattern.compile("\\s+|\"((?:\\\\.|[^\"\\\\])*)\"|'([^']*)'|`([^`]*)`"
        + "|(\\d*\\.\\d+(?:[eE][+-]?\\d+)?|\\d+\\.?\\d*[eE][+-]?\\d+|\\d+\\.\\d*)|(\\d+)|([A-Za-z_][\\w.]*)(?=\\s*(\\()?)"
        + "|==|!=|<>|<=|>=|::|[=<>!+\\-&*/\\\\^()\\[\\],;?:]");

    static {
        String[] pairs = ("== EQ != NE <> NE <= LE >= GE :: CALL_SEPERATOR = EQ < LT > GT ! NOT + PLUS - MINUS "
            + "& AMPERSAND * ASTERISK / FWD_SLASH \\ BACK_DBL_SLASH ^ CARRET ( L_PAREN ) R_PAREN [ L_BRACKET "
            + "] R_BRACKET , COMMA ; SEMI_COLON ? QUESTION : COLON").split(" ");
        for (int i = 0; i < pairs.length; i += 2)
            SYMBOLS.put(pairs[i], TokenConstants.valueOf(pairs[i + 1]));
    }

    static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        Matcher m = LEX.matcher(s);
        for (int i = 0; i < s.length(); i = m.end()) {
            if (!m.region(i, s.length()).lookingAt())
                throw new EvalException(("\"'`".indexOf(s.charAt(i)) >= 0 ? "Unterminated " : "Unexpected character ")
                    + s.charAt(i) + " at position " + (i + 1));
            String t = m.group();
            try {
                if (m.group(1) != null)
                    out.add(new Tok(TokenConstants.STR_CNST, t, m.group(1).replaceAll("\\\\(.)", "$1")));
                else if (m.group(2) != null)
                    out.add(new Tok(TokenConstants.XPATH_SYMBOL, t, m.group(2)));
                else if (m.group(3) != null)
                    out.add(new Tok(TokenConstants.REG_EXP, t, m.group(3)));
                else if (m.group(4) != null)
                    out.add(new Tok(TokenConstants.REAL, t, Double.valueOf(t)));
                else if (m.group(5) != null)
                    out.add(new Tok(TokenConstants.INTEGER, t, Long.valueOf(t)));
                else if (m.group(6) != null) {
                    TokenConstants w = WORDS.get(t.toLowerCase());
                    if (w == null && m.group(7) != null)
                        w = function(t);
                    out.add(w == null ? new Tok(TokenConstants.VAR_SYMBOL, t, t) : new Tok(w, t, null));
                } else if (!t.isBlank())
                    out.add(new Tok(SYMBOLS.get(t), t, null));
            } catch (NumberFormatException e) {
                throw new EvalException("Number out of range: " + t);
            }
        }
        return out;
    }

    private static TokenConstants function(String word) {
        String up = word.toUpperCase();
        if (ARITY.containsKey(up))
            return TokenConstants.valueOf(up);
        if (ARITY.containsKey(up + "_KEYW"))
            return TokenConstants.valueOf(up + "_KEYW");
        throw new EvalException("Unknown function " + word);
    }

    // ---- values ----

    static boolean truth(Object v) {
        v = scalar(v);
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = v == null ? "" : v.toString().trim();
        return !(s.isEmpty() || s.equals("0") || s.equalsIgnoreCase("false"));
    }

    /** The first node's string value for node lists, otherwise the value itself. */
    private static Object scalar(Object v) {
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            return l.isEmpty() ? "" : ((org.w3c.dom.Node) l.get(0)).getTextContent();
        }
        return v;
    }

    private static Number number(Object v, boolean strict) {
        v = scalar(v);
        if (v instanceof Number)
            return (Number) v;
        if (v instanceof Boolean)
            return (Boolean) v ? 1L : 0L;
        String s = String.valueOf(v).trim();
        try {
            return s.matches("[+-]?\\d+") ? (Number) Long.valueOf(s) : (Number) Double.valueOf(s);
        } catch (NumberFormatException e) {
            if (strict)
                throw new EvalException("Not a number: '" + s + "'");
            return null;
        }
    }

    static String text(Object v) {
        v = scalar(v);
        if (v instanceof Double) {
            double d = (Double) v;
            if (Double.isNaN(d) || Double.isInfinite(d))
                return Double.toString(d);
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d)
                : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        return v instanceof Pattern ? ((Pattern) v).pattern() : String.valueOf(v);
    }

    private static int compare(Object a, Object b) {
        Number x = number(a, false);
        Number y = number(b, false);
        if (x != null && y != null)
            return Double.compare(x.doubleValue(), y.doubleValue());
        return text(a).compareTo(text(b));
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Pattern || b instanceof Pattern)
            return a instanceof Pattern ? ((Pattern) a).matcher(text(b)).matches()
                : ((Pattern) b).matcher(text(a)).matches();
        a = scalar(a);
        b = scalar(b);
        if (a instanceof Boolean || b instanceof Boolean)
            return truth(a) == truth(b);
        return compare(a, b) == 0;
    }

    private static Object arith(TokenConstants op, Object a, Object b) {
        if (op == TokenConstants.AMPERSAND)
            return text(a) + text(b);
        Number x = number(a, op != TokenConstants.PLUS);
        Number y = number(b, op != TokenConstants.PLUS);
        if (x == null || y == null)
            return text(a) + text(b); // + joins text that is not numeric
        boolean longs = x instanceof Long && y instanceof Long;
        switch (op) {
            case PLUS:
                return longs ? (Object) (x.longValue() + y.longValue()) : x.doubleValue() + y.doubleValue();
            case MINUS:
                return longs ? (Object) (x.longValue() - y.longValue()) : x.doubleValue() - y.doubleValue();
            case ASTERISK:
                return longs ? (Object) (x.longValue() * y.longValue()) : x.doubleValue() * y.doubleValue();
            case CARRET:
                double p = Math.pow(x.doubleValue(), y.doubleValue());
                return longs && y.longValue() >= 0 && Math.abs(p) < 9e18 ? (Object) (long) p : p;
            default:
                if (y.doubleValue() == 0 || (op == TokenConstants.BACK_DBL_SLASH && y.longValue() == 0))
                    throw new EvalException("Division by zero");
                if (op == TokenConstants.BACK_DBL_SLASH)
                    return x.longValue() / y.longValue();
                return x.doubleValue() / y.doubleValue();
        }
    }

    private static Object call(TokenConstants f, List<Object> a, Run run) {
        switch (f) {
            case VAL:
                return number(a.get(0), true);
            case ABS:
                Number n = number(a.get(0), true);
                return n instanceof Long ? (Object) Math.abs(n.longValue()) : Math.abs(n.doubleValue());
            case ASC:
                String s = text(a.get(0));
                return s.isEmpty() ? 0L : (long) s.charAt(0);
            case CHR:
                return String.valueOf((char) number(a.get(0), true).intValue());
            case DATE_KEYW:
                return LocalDate.now().toString();
            case UTC_KEYW:
                return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
            case TIME_KEYW:
                return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            case EDIT:
                return new DecimalFormat(text(a.get(1))).format(number(a.get(0), true));
            case INT:
                return (long) Math.floor(number(a.get(0), true).doubleValue());
            case LEN:
                return (long) text(a.get(0)).length();
            case MAX_KEYW:
            case MIN_KEYW:
            case SUM_KEYW:
                return fold(f, a);
            case PI:
                return Math.PI;
            case POS:
                return (long) text(a.get(0)).indexOf(text(a.get(1))) + 1;
            case RPOS:
                return (long) text(a.get(0)).lastIndexOf(text(a.get(1))) + 1;
            case POW:
                return arith(TokenConstants.CARRET, a.get(0), a.get(1));
            case ROUND_KEYW:
                int places = a.size() > 1 ? number(a.get(1), true).intValue() : 0;
                BigDecimal r = new BigDecimal(text(number(a.get(0), true))).setScale(places, RoundingMode.HALF_UP);
                return places <= 0 ? (Object) r.longValue() : r.doubleValue();
            case STR:
                return text(a.get(0));
            case STRIP:
                return text(a.get(0)).trim();
            case FMIN:
                return Math.min(number(a.get(0), true).doubleValue(), number(a.get(1), true).doubleValue());
            case FMAX:
                return Math.max(number(a.get(0), true).doubleValue(), number(a.get(1), true).doubleValue());
            case SUBSTR:
                String t = text(a.get(0));
                int from = Math.min(Math.max(number(a.get(1), true).intValue() - 1, 0), t.length());
                int len = a.size() > 2 ? Math.max(number(a.get(2), true).intValue(), 0) : t.length();
                return t.substring(from, Math.min(t.length(), from + len));
            case XPATH:
                return run.xpath(text(a.get(0)));
            case GETACODOMAIN:
            case INACODOMAIN:
                throw new EvalException(f.name().toLowerCase()
                    + ": access control domains belong to the platform security, which is not available");
            default:
                double x = number(a.get(0), true).doubleValue();
                switch (f) {
                    case ACOS: return Math.acos(x);
                    case ASIN: return Math.asin(x);
                    case ATAN: return Math.atan(x);
                    case COS: return Math.cos(x);
                    case COSH: return Math.cosh(x);
                    case EXP: return Math.exp(x);
                    case LOG: return Math.log(x);
                    case LOG10: return Math.log10(x);
                    case SIN: return Math.sin(x);
                    case SINH: return Math.sinh(x);
                    case SQRT: return Math.sqrt(x);
                    case TAN: return Math.tan(x);
                    default: return Math.tanh(x);
                }
        }
    }

    /** max, min, sum over the arguments; a node list gives each of its nodes. */
    private static Object fold(TokenConstants f, List<Object> args) {
        Number acc = null;
        for (Object arg : args) {
            List<Object> items = new ArrayList<>();
            if (arg instanceof List)
                for (Object o : (List<?>) arg)
                    items.add(List.of(o));
            else
                items.add(arg);
            for (Object item : items) {
                Number v = number(item, true);
                if (acc == null)
                    acc = v;
                else if (f == TokenConstants.SUM_KEYW)
                    acc = (Number) arith(TokenConstants.PLUS, acc, v);
                else if ((compare(v, acc) > 0) == (f == TokenConstants.MAX_KEYW) && compare(v, acc) != 0)
                    acc = v;
            }
        }
        return acc == null ? (Object) 0L : acc;
    }

    // ---- one evaluation: parser, rules, objects ----

    private static final class Run {
        final int objects;
        final int error;
        final RulesetContext ctx;
        boolean xpathRule;
        int meta;
        int satisfied;

        // parser state
        List<Tok> toks;
        int pos;

        Run(int objects, int error, RulesetContext ctx, boolean xpathRule, int meta) {
            this.objects = objects;
            this.error = error;
            this.ctx = ctx;
            this.xpathRule = xpathRule;
            this.meta = meta;
        }

        void fail(String message) {
            Node.createTextElement("elem", message, error);
        }

        // ---- rules ----

        /** Runs the rules of a ruleset; false when an abort ended the run. */
        boolean ruleset(int ruleset) {
            for (int rule : children(ruleset, "rule")) {
                if (!rule(rule))
                    return false;
            }
            return true;
        }

        private boolean rule(int rule) {
            boolean savedMode = xpathRule;
            int savedMeta = meta;
            xpathRule = "true".equals(Node.getData(child(rule, "usexpath")));
            meta = child(rule, "metainfo");
            try {
                String ruleid = Node.getData(child(rule, "ruleid"));
                int pre = child(rule, "precondition");
                if (pre != 0 && ctx != null && ctx.processPrecondition(pre, objects, error) < 0)
                    return true;
                for (int branch : children(rule, "if")) {
                    int condition = child(branch, "condition");
                    String expr = Node.getData(condition);
                    boolean holds;
                    try {
                        holds = expr == null || expr.trim().isEmpty() || test(expr);
                    } catch (EvalException e) {
                        fail("Rule " + ruleid + ": " + e.getMessage());
                        continue;
                    }
                    if (ctx != null)
                        ctx.publishStatus(rule, holds ? 1 : 0, error);
                    if (!holds)
                        continue;
                    satisfied++;
                    Node.setAttribute(condition, "result", "1");
                    for (int action : children(child(branch, "then"), "action")) {
                        if ("false".equals(Node.getAttribute(action, "enabled")))
                            continue;
                        Node.setAttribute(action, "ruleid", ruleid);
                        for (int op : children(action, null)) {
                            if (!operation(op, ruleid))
                                return false;
                            if ("false".equals(Node.getAttribute(action, "enabled")))
                                break;
                        }
                    }
                }
                return true;
            } finally {
                xpathRule = savedMode;
                meta = savedMeta;
            }
        }

        private boolean operation(int op, String ruleid) {
            String name = Node.getLocalName(op);
            if ("assignment".equals(name)) {
                for (int statement : children(op, null)) {
                    String lhs = Node.getData(child(statement, "LHS"));
                    String rhs = Node.getData(child(statement, "RHS"));
                    try {
                        assign(lhs, xpathRule ? xpath(rhs) : script(lex(rhs), true));
                    } catch (EvalException e) {
                        fail("Rule " + ruleid + ": " + lhs + " = " + rhs + ": " + e.getMessage());
                    }
                }
            } else if ("abort".equals(name)) {
                String message = Node.getData(op);
                if (message != null && !message.trim().isEmpty())
                    setValue(target("bre.abort.msg", false), message.trim());
                if (ctx == null) {
                    fail(message == null || message.trim().isEmpty() ? "DEFAULT_ABORT_MESSAGE" : message.trim());
                    Node.setAttribute(error, "abortaction", "true");
                    return false;
                }
            } else if ("firerule".equals(name) && ctx != null) {
                int fired = ctx.fireRule(op, error);
                if (fired > 0 && !ruleset(fired))
                    return false;
            }
            if (ctx != null)
                ctx.handleAction(op, objects, error);
            return !"true".equals(Node.getAttribute(error, "abortaction"));
        }

        boolean test(String expr) {
            if (!xpathRule)
                return truth(script(lex(expr), true));
            try {
                return XPath.compile("boolean(" + expr + ")", bindings()).evaluate(dom(objects), javax.xml.xpath.XPathConstants.BOOLEAN) == Boolean.TRUE;
            } catch (XPathExpressionException e) {
                throw new EvalException("XPath " + expr + ": " + reason(e));
            }
        }

        /** An XPath's value from the objects: a node list, or a string, number or boolean. */
        Object xpath(String expr) {
            try {
                XPathEvaluationResult<?> r = XPath.compile(expr, bindings())
                    .evaluateExpression(dom(objects), XPathEvaluationResult.class);
                if (r.type() != XPathEvaluationResult.XPathResultType.NODESET)
                    return r.value() instanceof Double && text(r.value()).matches("-?\\d+") ? (Object) Long.valueOf(text(r.value())) : r.value();
                List<org.w3c.dom.Node> nodes = new ArrayList<>();
                ((XPathNodes) r.value()).forEach(nodes::add);
                return nodes;
            } catch (XPathExpressionException | IllegalArgumentException e) {
                throw new EvalException("XPath " + expr + ": " + reason(e));
            }
        }

        private String reason(Exception e) {
            Throwable t = e;
            while (t.getCause() != null && t.getMessage() == null)
                t = t.getCause();
            return String.valueOf(t.getMessage());
        }

        /** Namespace bindings: the xmlns declarations of the metainfo element, its parents and children. */
        private XPathMetaInfo bindings() {
            XPathMetaInfo info = new XPathMetaInfo();
            List<org.w3c.dom.Node> scope = new ArrayList<>();
            for (org.w3c.dom.Node n = dom(meta); n != null && n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE; n = n.getParentNode())
                scope.add(0, n);
            if (meta != 0)
                scope.addAll(descendants(dom(meta)));
            for (org.w3c.dom.Node e : scope) {
                for (int i = 0; i < e.getAttributes().getLength(); i++) {
                    Attr a = (Attr) e.getAttributes().item(i);
                    if (a.getName().startsWith("xmlns:"))
                        info.addNamespaceBinding(a.getName().substring(6), a.getValue());
                }
            }
            return info;
        }

        // ---- objects ----

        /** Every element of that local name in the objects, then per dotted part their children. */
        List<org.w3c.dom.Node> variable(String name) {
            String[] parts = name.split("\\.");
            List<org.w3c.dom.Node> found = new ArrayList<>();
            org.w3c.dom.Node root = dom(objects);
            if (root != null)
                for (org.w3c.dom.Node e : descendants(root))
                    if (parts[0].equals(local(e)))
                        found.add(e);
            for (int i = 1; i < parts.length; i++) {
                List<org.w3c.dom.Node> next = new ArrayList<>();
                for (org.w3c.dom.Node e : found)
                    for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                        if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && parts[i].equals(local(c)))
                            next.add(c);
                found = next;
            }
            return found;
        }

        /** The node an assignment writes: found, or made with its missing steps under the objects. */
        private org.w3c.dom.Node target(String lhs, boolean path) {
            lhs = lhs.trim();
            if (lhs.length() > 1 && lhs.startsWith("'") && lhs.endsWith("'")) {
                lhs = lhs.substring(1, lhs.length() - 1);
                path = true;
            }
            path |= lhs.contains("/") || lhs.contains("@");
            String[] steps = path ? lhs.replaceFirst("^\\./", "").split("/") : lhs.split("\\.");
            for (int known = steps.length; known >= 0; known--) {
                String prefix = String.join(path ? "/" : ".", java.util.Arrays.copyOf(steps, known));
                Object found = known == 0 ? List.of(dom(objects)) : path ? xpath(prefix) : variable(prefix);
                if (!(found instanceof List) || ((List<?>) found).isEmpty())
                    continue;
                org.w3c.dom.Node at = (org.w3c.dom.Node) ((List<?>) found).get(0);
                int parent = XmlUtil.fromDom(at);
                for (int i = known; i < steps.length; i++) {
                    if (!steps[i].matches("@?[\\w.-]+(:[\\w.-]+)?"))
                        throw new EvalException("Can not create " + lhs + " in the objects");
                    if (steps[i].startsWith("@")) {
                        Node.setAttribute(parent, steps[i].substring(1), "");
                        return ((Element) dom(parent)).getAttributeNode(steps[i].substring(1));
                    }
                    parent = create(steps[i], parent);
                }
                return dom(parent);
            }
            throw new EvalException("Can not assign to " + lhs);
        }

        /** A new element; a prefix bound by the metainfo gives it that namespace. */
        private int create(String qname, int parent) {
            String prefix = XmlUtil.prefixOf(qname);
            String uri = prefix == null ? "" : bindings().getNamespaceURI(prefix);
            if (uri.isEmpty() || uri.equals(XmlUtil.lookupNamespace(dom(parent), prefix)))
                return Node.createElement(qname, parent);
            if (uri.equals(XmlUtil.lookupNamespace(dom(parent), null)))
                return Node.createElement(qname.substring(prefix.length() + 1), parent);
            int e = Node.createElement(qname, parent);
            Node.setAttribute(e, "xmlns:" + prefix, uri);
            return e;
        }

        void assign(String lhs, Object value) {
            if (lhs == null || lhs.trim().isEmpty())
                throw new EvalException("Assignment without a target");
            setValue(target(lhs, xpathRule), value);
        }

        /** Text for a scalar or a text-only node, otherwise copies of the nodes. */
        private void setValue(org.w3c.dom.Node target, Object value) {
            if (target instanceof Attr) {
                ((Attr) target).setValue(text(value));
                return;
            }
            int t = XmlUtil.fromDom(target);
            List<Integer> copies = new ArrayList<>();
            if (value instanceof List && !((List<?>) value).isEmpty()
                && !XmlUtil.elements((org.w3c.dom.Node) ((List<?>) value).get(0)).isEmpty()) {
                for (Object n : (List<?>) value)
                    copies.add(Node.duplicate(XmlUtil.fromDom((org.w3c.dom.Node) n)));
            }
            String s = copies.isEmpty() ? text(value) : null;
            Node.delete(Node.getFirstChild(t), 0);
            for (int c : copies)
                Node.appendToChildren(c, t);
            if (s != null)
                Node.setData(t, s);
        }

        // ---- parser (evaluating as it goes when live) ----

        Object script(List<Tok> tokens, boolean live) {
            List<Tok> savedToks = toks;
            int savedPos = pos;
            toks = tokens;
            pos = 0;
            try {
                if (tokens.isEmpty())
                    throw new EvalException("Empty expression");
                Object v = statement(live);
                while (accept(TokenConstants.SEMI_COLON))
                    if (pos < toks.size())
                        v = statement(live);
                if (pos < toks.size())
                    throw new EvalException("Unexpected '" + toks.get(pos).text() + "'");
                return v;
            } finally {
                toks = savedToks;
                pos = savedPos;
            }
        }

        private Object statement(boolean live) {
            if (pos + 1 < toks.size() && "=".equals(toks.get(pos + 1).text())
                && (peek(TokenConstants.VAR_SYMBOL) || peek(TokenConstants.XPATH_SYMBOL))) {
                Tok t = toks.get(pos);
                pos += 2;
                Object v = expr(live);
                if (live)
                    setValue(target((String) t.value(), t.type() == TokenConstants.XPATH_SYMBOL), v);
                return v;
            }
            return expr(live);
        }

        private Object expr(boolean live) {
            Object c = connective(live);
            if (!accept(TokenConstants.QUESTION))
                return c;
            boolean which = live && truth(c);
            Object a = expr(live && which);
            expect(TokenConstants.COLON, ":");
            Object b = expr(live && !which);
            return live ? (which ? a : b) : null;
        }

        private Object connective(boolean live) {
            Object a = or(live);
            while (peek(TokenConstants.REQUIRES) || peek(TokenConstants.IMPLIES) || peek(TokenConstants.NEGATES)
                || peek(TokenConstants.EXCLUDES)) {
                TokenConstants op = toks.get(pos++).type();
                boolean x = live && truth(a);
                boolean rightNeeded = x; // a false left side decides all four
                Object b = or(live && rightNeeded);
                if (live) {
                    boolean y = rightNeeded && truth(b);
                    a = op == TokenConstants.REQUIRES || op == TokenConstants.IMPLIES ? !x || y : !(x && y);
                }
            }
            return a;
        }

        private Object or(boolean live) {
            Object a = and(live);
            while (accept(TokenConstants.OR)) {
                boolean done = live && truth(a);
                Object b = and(live && !done);
                if (live)
                    a = done || truth(b);
            }
            return a;
        }

        private Object and(boolean live) {
            Object a = not(live);
            while (accept(TokenConstants.AND)) {
                boolean go = live && truth(a);
                Object b = not(go);
                if (live)
                    a = go && truth(b);
            }
            return a;
        }

        private Object not(boolean live) {
            if (accept(TokenConstants.NOT)) {
                Object v = not(live);
                return live ? !truth(v) : null;
            }
            return relation(live);
        }

        private Object relation(boolean live) {
            Object a = concat(live);
            if (accept(TokenConstants.IN)) {
                expect(TokenConstants.L_PAREN, "(");
                List<Object> set = arguments(live);
                if (!live)
                    return null;
                for (Object o : set)
                    for (Object item : o instanceof List ? ((List<?>) o).stream().map(List::of).toArray() : new Object[] { o })
                        if (equal(a, item))
                            return true;
                return false;
            }
            if (pos < toks.size()) {
                TokenConstants op = toks.get(pos).type();
                if (op == TokenConstants.EQ || op == TokenConstants.NE || op == TokenConstants.LT
                    || op == TokenConstants.LE || op == TokenConstants.GT || op == TokenConstants.GE) {
                    pos++;
                    Object b = concat(live);
                    if (!live)
                        return null;
                    switch (op) {
                        case EQ: return equal(a, b);
                        case NE: return !equal(a, b);
                        case LT: return compare(a, b) < 0;
                        case LE: return compare(a, b) <= 0;
                        case GT: return compare(a, b) > 0;
                        default: return compare(a, b) >= 0;
                    }
                }
            }
            return a;
        }

        private Object concat(boolean live) {
            Object a = additive(live);
            while (accept(TokenConstants.AMPERSAND)) {
                Object b = additive(live);
                a = live ? arith(TokenConstants.AMPERSAND, a, b) : null;
            }
            return a;
        }

        private Object additive(boolean live) {
            Object a = term(live);
            while (peek(TokenConstants.PLUS) || peek(TokenConstants.MINUS)) {
                TokenConstants op = toks.get(pos++).type();
                Object b = term(live);
                a = live ? arith(op, a, b) : null;
            }
            return a;
        }

        private Object term(boolean live) {
            Object a = unary(live);
            while (peek(TokenConstants.ASTERISK) || peek(TokenConstants.FWD_SLASH) || peek(TokenConstants.BACK_DBL_SLASH)) {
                TokenConstants op = toks.get(pos++).type();
                Object b = unary(live);
                a = live ? arith(op, a, b) : null;
            }
            return a;
        }

        private Object unary(boolean live) {
            if (accept(TokenConstants.MINUS)) {
                Object v = unary(live);
                return live ? arith(TokenConstants.MINUS, 0L, v) : null;
            }
            if (accept(TokenConstants.PLUS)) {
                Object v = unary(live);
                return live ? number(v, true) : null;
            }
            Object a = postfix(live);
            if (accept(TokenConstants.CARRET)) {
                Object b = unary(live);
                return live ? arith(TokenConstants.CARRET, a, b) : null;
            }
            return a;
        }

        private Object postfix(boolean live) {
            Object a = primary(live);
            while (accept(TokenConstants.L_BRACKET)) {
                Object i = expr(live);
                expect(TokenConstants.R_BRACKET, "]");
                if (live) {
                    int n = number(i, true).intValue();
                    List<?> l = a instanceof List ? (List<?>) a : List.of();
                    a = n >= 1 && n <= l.size() ? List.of(l.get(n - 1)) : List.of();
                }
            }
            return a;
        }

        private Object primary(boolean live) {
            if (pos >= toks.size())
                throw new EvalException("Unexpected end of expression");
            Tok t = toks.get(pos++);
            switch (t.type()) {
                case INTEGER:
                case REAL:
                case STR_CNST:
                    return t.value();
                case REG_EXP:
                    try {
                        return Pattern.compile((String) t.value());
                    } catch (java.util.regex.PatternSyntaxException e) {
                        throw new EvalException("Invalid regular expression " + t.text());
                    }
                case TOK_TRUE:
                    return true;
                case TOK_FALSE:
                    return false;
                case VAR_SYMBOL:
                    if (!live)
                        return null;
                    List<org.w3c.dom.Node> v = variable((String) t.value());
                    if (v.isEmpty())
                        throw new EvalException("Unknown variable " + t.value());
                    return v;
                case XPATH_SYMBOL:
                    return live ? xpath((String) t.value()) : null;
                case L_PAREN:
                    Object v2 = expr(live);
                    expect(TokenConstants.R_PAREN, ")");
                    return v2;
                default:
                    if (!ARITY.containsKey(t.type().name()))
                        throw new EvalException("Unexpected '" + t.text() + "'");
                    expect(TokenConstants.L_PAREN, "(");
                    List<Object> args = arguments(live);
                    int[] arity = ARITY.get(t.type().name());
                    if (args.size() < arity[0] || args.size() > arity[1])
                        throw new EvalException("Function " + t.text() + " takes " + arity[0]
                            + (arity[1] > arity[0] ? " to " + arity[1] : "") + " arguments");
                    try {
                        return live ? call(t.type(), args, this) : null;
                    } catch (IllegalArgumentException | ArithmeticException e) {
                        throw new EvalException(t.text() + ": " + e.getMessage());
                    }
            }
        }

        private List<Object> arguments(boolean live) {
            List<Object> args = new ArrayList<>();
            if (accept(TokenConstants.R_PAREN))
                return args;
            do
                args.add(expr(live));
            while (accept(TokenConstants.COMMA));
            expect(TokenConstants.R_PAREN, ")");
            return args;
        }

        private boolean peek(TokenConstants type) {
            return pos < toks.size() && toks.get(pos).type() == type;
        }

        private boolean accept(TokenConstants type) {
            if (!peek(type))
                return false;
            pos++;
            return true;
        }

        private void expect(TokenConstants type, String text) {
            if (!accept(type))
                throw new EvalException("Expected '" + text + "'"
                    + (pos < toks.size() ? " before '" + toks.get(pos).text() + "'" : " at the end"));
        }
    }

    // ---- node helpers ----

    private static org.w3c.dom.Node dom(int node) {
        return XmlUtil.toDom(node);
    }

    private static String local(org.w3c.dom.Node n) {
        String l = n.getLocalName();
        return l != null ? l : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
    }

    /** The descendant elements of a node in document order. */
    private static List<org.w3c.dom.Node> descendants(org.w3c.dom.Node n) {
        List<org.w3c.dom.Node> list = new ArrayList<>();
        if (n instanceof Element) {
            org.w3c.dom.NodeList all = ((Element) n).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++)
                list.add(all.item(i));
        }
        return list;
    }

    /** The first child element of that local name, 0 when none. */
    private static int child(int node, String name) {
        return Node.getElementNS(node, name, "*");
    }

    /** The child elements (of that local name, or all for null), taken before any is run. */
    private static List<Integer> children(int node, String name) {
        List<Integer> list = new ArrayList<>();
        for (int c = Node.getFirstChildElement(node); c != 0; c = Node.getNextElement(c))
            if (name == null || name.equals(Node.getLocalName(c)))
                list.add(c);
        return list;
    }
}
