package com.melvirel.bre.core;

/**
 * 
 * This class defines the granularity of rules that can be grouped together as <b>Type of rules</b>.
 */
public final class RuleTypes{

	/** Rule type specified in type attribute of rule for constraint rules */
	public static final String CONSTRAINT = "constraint";
	/** Rule type specified in type attribute of rule for constraint exception rules */
	public static final String CONSTRAINT_EXCEPTION = "constraint-exception";
	/** Rule type specified in type attribute of rule for business rules */
	public static final String BUSINESS = "business";
	/** Rule type specified in type attribute of rule for business exception rules */
	public static final String BUSINESS_EXCEPTION = "business-exception";
	/** Rule type specified in type attribute of rule for passive rules */
	public static final String PASSIVE = "passive";
	/** Rule type specified in type attribute of rule for subscription rules */
	public static final String SUBSCRIPTION = "subscription";
	/** Rule type specified in type attribute of rule for template rules */
	public static final String TEMPLATE = "template";	
}
