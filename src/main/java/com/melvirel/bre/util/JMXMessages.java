package com.melvirel.bre.util;

import com.valmeren.localization.message.Message;
import com.valmeren.localization.message.MessageSet;

/**
 * This class provides JMX Messages These ae used for fetching details of the
 * different parts of the JMX Interface
 */

public class JMXMessages
{
    /**
     * Message set for Rule Engine
     */
    public static final MessageSet MESSAGE_SET = MessageSet.getMessageSet("Melvirel.RuleEngine.JMXMessages");

    /**
     * JMX Message Attributes at the RuleEngine Component level
     */
    public static final Message RULE_ENGINE_COMPONENT = MESSAGE_SET.getMessage("ruleEngineComponent");
    /**
     * Attributes at the rule engine component level: the audit publishing flag and the thread pool
     * size.
     */
    public static final Message PUBLISH_AUDIT = MESSAGE_SET.getMessage("publishAudit");
    public static final Message THREAD_POOL_SIZE = MESSAGE_SET.getMessage("threadPoolSize");

    /**
     * JMX Attributes for the Rule Audit Parameters \Component\Rule Engine
     * \Instance\Rule Evaluation \Rule Name
     */

    public static final Message RULE_AUDIT = MESSAGE_SET.getMessage("ruleAudit");

    /**
     * JMX Attributes to fetch the Dispatcher Details \Component\Rule Engine
     * \Instance\Dispatcher \ObjectType
     */
    public static final Message DISPATCHER_QUEUE_SIZE = MESSAGE_SET.getMessage("dispatcherQueueSize");
    /**
     * The current and maximum dispatcher queue sizes are reported as separate attributes.
     */
    public static final Message MAX_DISPATCHER_QUEUE_SIZE = MESSAGE_SET.getMessage("maxDispatcherQueueSize");
}
