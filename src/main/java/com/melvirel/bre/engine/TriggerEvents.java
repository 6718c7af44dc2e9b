package com.melvirel.bre.engine;

/**
 * Enum class holds the trigger event type for the Deployment Mini-cycle, Rule Maintenance mode
 * operation. The events here corresponds to underlying events.
 *
 */
public enum TriggerEvents {
	/**
	 * The value for the insert event
	 */
	INSERT,
	/**
	 * The value for the update event
	 */
	UPDATE,
	/**
	 * The value for the delete event
	 */
	DELETE;
}
