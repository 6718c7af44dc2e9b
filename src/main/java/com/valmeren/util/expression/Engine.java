package com.valmeren.util.expression;

import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.util.system.EIBProperties;

import java.util.Vector;

/**
 * This is a wrapper over a native evaluator library. Each instance holds its own native engine
 * handle.
 */
public class Engine {

	/**
	 * This handle is passed as engineId to every native call.
	 */
	private long nativeHandle;
	
	private static boolean initialized = false;
	private static void loadLibrary() {
		if( !initialized) {
			// The library name comes from the "com.valmeren.security.ac.dll" property and falls back
			// to "evalForJava".
			String dllName = EIBProperties.getProperty("com.valmeren.security.ac.dll", "evalForJava");
			System.loadLibrary(dllName);
			// The flag is set only after the library loads. If loading fails, the error propagates
			// and the next construction tries again.
			initialized = true;
		}
	}
	
	public Engine() {
		loadLibrary();
		nativeHandle = create();
	}

	/**
	 * Releases the native engine handle when the instance is collected.
	 */
	protected void finalize() {
		delete(nativeHandle);
	}
	
	public int evaluate(AccessControlObject aco, int requestNode, 
						String requestMethod, int errorNode) {
		// A null access control object is passed to native code as handle 0.
		long acoHandle = (aco != null) ? aco.getHandle() : 0;
		return evaluate(nativeHandle, acoHandle, requestNode, requestMethod, errorNode);
	}
	
	public void parseExpression(String condition, Vector tokens, int errorNode) {
		tokenizeExpression(nativeHandle, condition, tokens, errorNode);
	}

	
	public int evaluateRules(int objects, int rules, int resultNode, 
			int errorNode) {
		// Ruleset evaluation here always passes access control handle 0.
		return evaluateRuleset(nativeHandle, 0, objects, rules, resultNode, errorNode);
	}


	private native int create();
	private native void delete(long engineId);
	
	private native int evaluate(long engineId,
			long acoId,
			int requestNode, 
			String requestMethod,
			int resultNode);

	private native int evaluateForCoBOC(long engineId, long acoId,
			int requestNode, String requestMethod, int resultNode);
	
	private native int tokenizeExpression(long engineId,
			String condition,
			Vector tokens,
			int errorNode);

	private native int evaluateRuleset(long engineId, 
			long acoId, 
			int objects, 
			int rules, 
			int ruleResultNode, 
			int errorNode);
	
	
	public int evaluateRules(int objectsNode, int rulesetNode, int resultNode, 
			int errorNode, RulesetContext rulesetContext) {
		return evaluateRules(nativeHandle, objectsNode, rulesetNode, resultNode, errorNode, rulesetContext);
	}

	private native int evaluateRules(long engineId, int objectsNode, int rulesetNode, int resultNode, 
			int errorNode, RulesetContext rulesetContext);
	
	/**
	 * This method is used to evaluate a given expression. 
	 * @param expression The expression to be evaluated
	 * @param objectsNode  The objects node containing the data. 
	 * @param errorNode The error node to which any error would be written.
	 * @return the result of the native evaluation
	 */
	public int evaluateExpression(String expression , int objectsNode , int errorNode)
	{
	    // The arguments are checked before the native call. Zero node handles and null or empty
	    // expressions are rejected with a RuntimeException.
	    if(null == expression || "".equals(expression))
		throw new RuntimeException("Expression can not be null or empty");
	    
	    if(objectsNode==0)
	    	throw new RuntimeException("Objects node can not be zero");
	    
	    if(errorNode==0)
	    	throw new RuntimeException("Error node can not be zero");
	    	
	    return 	evaluateExpression(nativeHandle, objectsNode, expression, errorNode);
	}
	
	private native int evaluateExpression(long engineId , int objectsNode ,String expression, int errorNode);
}
