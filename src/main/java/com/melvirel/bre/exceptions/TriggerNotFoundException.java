/*
 * Fixed-message exception for when no trigger source is found.
 */
package com.melvirel.bre.exceptions;

public class TriggerNotFoundException extends Exception {
	
	public TriggerNotFoundException(){
		super("No trigger-source found");
	}

}
