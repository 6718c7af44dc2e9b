package com.melvirel.bre.engine;

/**
 * Provides the properties for the rule engine.
 *
 */
public enum RuleEngineProperties {
    /**
     * Only the property names; the enum holds no values or defaults.
     */
    RULE_AUDIT, PUBLISH_AUDIT, THREAD_POOL_SIZE, MAX_DISPATCHER_QUEUE_SIZE
}
