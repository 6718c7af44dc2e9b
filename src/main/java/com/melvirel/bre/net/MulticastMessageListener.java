package com.melvirel.bre.net;

/**
 * Received messages from the networking module are written to all subscribed listeners. 
 *
 */
public interface MulticastMessageListener {

	/**
	 * Received messages from the networking module.
	 */
	public void recieve(String p_stMessage);
	
	
}
