/*
 * Fixed-message exception for a condition that holds several trigger sources.
 */
package com.melvirel.bre.exceptions;

public class MultipleTriggerException extends Exception{
	
	public MultipleTriggerException(){
		super("Multiple trigger-sources found in the condition which can be specified in preCondition");
	}

}
