package com.melvirel.bre.ws;

import com.melvirel.bre.core.nat.CRMLInterpreter;
import com.melvirel.bre.core.nat.ExpressionTokenImpl;
import com.melvirel.bre.engine.ExpressionInterpreter;
import com.melvirel.bre.engine.ExpressionToken;
import com.melvirel.bre.engine.RuleEngineFactory;
import com.melvirel.bre.util.AlertMessages;
import com.melvirel.bre.util.DataConvertor;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.fault.Fault;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

/**
 * This class is used to process all the methods that are related to BRE runtime.
 *
 */
public class RuleRuntimeRequestHandler
{
	/**
	 * The interpreter to parse and execute the rules.
	 */
	private static CRMLInterpreter interpreter = null;
	/**
	 * Definition for the applyrules method name
	 */
	private final static String ST_APPLY_RULES = "re:ApplyRules";
	private final static String STAPPLYRULES = "ApplyRules";
	private final static String STPARSEEXPRESSION = "ParseExpression";
	private final static String ST_RULESET = "re:ruleset";
	private final static String ST_OBJECTS = "re:objects";
	private static ExpressionInterpreter expressionInterpreter = RuleEngineFactory.getInstance().getExpressionInterpreter();

	/**
	 * This is the common method to process all BRE run time related methods.
	 *
	 * @param  request	  BodyBlock representing the request.
	 * @param  response	 BodyBlock representing the response.
	 * @return			  <code><b>false</b></code> if the method was handled, <code><b>true</b></code>
	 *					  if a fault was created.
	 */
	public static boolean processRequest(BodyBlock request, BodyBlock response)
	{
		// The dispatch uses the local name, so the namespace prefix on the request element does
		// not affect which method runs.
		int iRequestNode = request.getXMLNode();
		String requestMethod = Node.getLocalName(iRequestNode);

		try
		{
			if (requestMethod.equals(STAPPLYRULES))
			{
				return applyRules(request, response);
			}
			if (requestMethod.equals(STPARSEEXPRESSION))
			{
				return parseExpression(request, response);
			}
			else
			{
				// Any other method name gets a MUST_UNDERSTAND fault. The fault text uses the full
				// element name, including its prefix.
				response.createSOAPFault(Fault.Codes.MUST_UNDERSTAND,
						AlertMessages.METHOD_NOT_IMPLEMENTED,
						new Object[]
						{ Node.getName(iRequestNode) });
				return true;
			}
		}
		catch (Exception e)
		{
			// Any exception from either handler, including a failed token cast, becomes a SERVER
			// fault with the exception in its detail. Nothing propagates to the caller.
			Fault soapfault =  response.createSOAPFault(Fault.Codes.SERVER,
					AlertMessages.EXECUTION_EXCEPTION,
					new Object[]
					{ Node.getName(iRequestNode) });

			soapfault.getDetail().addDetailEntry(e);
		   return true;
		}
	}

	/**
	 * This method takes a list of objects as input and applies them against
	 * given rule set and returns the objects after the rules have been applied on
	 * the objects.
	 *
	 * @param request
	 * @param response
	 * @return	<code><b>false</b></code> if the rules were applied, <code><b>true</b></code>
	 *			if a fault was created.
	 */
	public static boolean applyRules(BodyBlock request, BodyBlock response) throws Exception{
		int objectsNode = 0;
		// The "re" prefix resolves only through the namespace binding that RuleService registers
		// in its static block.
		String xpath = "self::" + ST_APPLY_RULES + "/" + ST_OBJECTS;
		objectsNode = RuleXPathUtil.firstMatch(request.getXMLNode(), xpath);
		if (objectsNode == 0) {
			response.createSOAPFault(Fault.Codes.CLIENT,
					AlertMessages.MISSING_DATA_IN_REQUEST,
					new Object[]
					{ "objects", "ApplyRules" + "/" + "objects" });
			return true;
		}
		xpath = "self::" + ST_APPLY_RULES+ "/" + ST_RULESET;
		int rulesetNode = RuleXPathUtil.firstMatch(request.getXMLNode(), xpath);
		if (rulesetNode == 0) {
			response.createSOAPFault(Fault.Codes.CLIENT,
					AlertMessages.MISSING_DATA_IN_REQUEST,
					new Object[]
					{ "ruleset", "ApplyRules" + "/" + "ruleset" });
			return true;
		}
		// Only the first rule needs a ruleid for this check to pass. The checks run in order
		// (objects, ruleset, ruleid), and the first one missing produces the fault.
		xpath = "self::" + ST_APPLY_RULES + "/" + ST_RULESET + "/rule/ruleid";
		int ruleidNode = RuleXPathUtil.firstMatch(request.getXMLNode(), xpath);
		if (ruleidNode == 0) {
			response.createSOAPFault(Fault.Codes.CLIENT,
					AlertMessages.MISSING_DATA_IN_REQUEST,
					new Object[]
					{ "ruleid", "ApplyRules" + "/" + "ruleset" + "/rule/ruleid" });
			return true;
		}
		// A single interpreter is created on first use and then shared by every later ApplyRules
		// request.
		if ( interpreter == null) {
			interpreter = new CRMLInterpreter();
		}
		interpreter.evaluate(rulesetNode, objectsNode,null);
		// The ruleset node is appended before the objects node, so the response lists the ruleset
		// first.
		Node.appendToChildren(rulesetNode,rulesetNode,response.getXMLNode());
		Node.appendToChildren(objectsNode,objectsNode,response.getXMLNode());
		return false;

	}

	/**
	 * This method requests the BRE engine to parse a given expression.
	 *
	 * @param request
	 * @param response
	 * @return	<code><b>false</b></code> if the expression was parsed, <code><b>true</b></code>
	 *			if a fault was created.
	 * @throws Exception 
	 */
	public static boolean parseExpression(BodyBlock request, BodyBlock response) throws Exception {
		// The "*" matches an expression element in any namespace. A missing element yields "",
		// which is treated the same as an empty expression.
		String expression = Node.getDataElementNS(request.getXMLNode(), "expression", "*", "");
		if( expression == null || expression.equals("")) {
			response.createSOAPFault(Fault.Codes.CLIENT,
					AlertMessages.MISSING_DATA_IN_REQUEST,
					new Object[]
					{ "expression", "ParseExpression/expression"});
			return true;
		}
		
		// The expression is parsed against the request's document.
		Vector<ExpressionToken> tokens = expressionInterpreter.parseExpression(expression, Node.getDocument(request.getXMLNode()));
		int noOfTokens = 0;
		// The size is assigned inside the condition, so noOfTokens is set only when the vector is
		// non-null. No tokens means nothing is written and no fault is created.
		if( tokens == null || (noOfTokens = tokens.size()) == 0) {
			return false;
		}
		// Write each token as a type/value pair under a tokens element in the response.
		Document doc = Node.getDocument(response.getXMLNode());
		int tokensNode = doc.createElement("tokens", response.getXMLNode());
		ExpressionTokenImpl token = null;
		int tokenNode = 0;
		for(int i = 0; i < noOfTokens; i++) {
			// A token of any other ExpressionToken type throws here, and processRequest reports
			// that as a SERVER fault.
			token = (ExpressionTokenImpl) tokens.get(i);
			tokenNode = doc.createElement("token", tokensNode);
			doc.createTextElement("type", DataConvertor.convertTokenConstantToString(token.getType()), tokenNode);
			doc.createTextElement("value", token.getValue(), tokenNode);
		}
		return false;
	}
}
