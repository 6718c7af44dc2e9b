/*
 * Exposes the rule engine's alert messages as shared constants, each looked up by key from one
 * message set when the class is first loaded, so every caller reads the same Message objects.
 */
package com.melvirel.bre.util;

import com.valmeren.localization.message.Message;
import com.valmeren.localization.message.MessageSet;

/**
 * This class provides Alerts Messages These are used for logging Alert
 * Messages
 */
public class AlertMessages
{
    /**
     * Message set for the rule engine
     */
    public static final MessageSet MESSAGE_SET = MessageSet.getMessageSet("Melvirel.RuleEngine.Messages");
    
    /**
     * Alert message constants.
     */
    public static final Message DB_CONNECTION_FAILURE = MESSAGE_SET.getMessage("dbConnectionFailure");    	
    /**
     * MESSAGE_SET must stay declared above these constants, because static fields are initialised
     * in textual order and each lookup here reads it.
     */
    public static final Message DB_CONNECTION_FAILURE_DESC = MESSAGE_SET.getMessage("dbConnectionFailureDesc");  
    public static final Message DB_CONNECTION_SUCCESSFUL = MESSAGE_SET.getMessage("dbConnectionSuccessful");  
    public static final Message DB_CONNECTION_SUCCESSFUL_DESC = MESSAGE_SET.getMessage("dbConnectionSuccessfulDesc");  
    public static final Message RULE_ENGINE_CONNECTOR_DESCRIPTION = MESSAGE_SET.getMessage("ruleEngineConnectorDescription");    	
    public static final Message METHOD_NOT_IMPLEMENTED = MESSAGE_SET.getMessage("methodNotImplemented");    	
    public static final Message EXECUTION_EXCEPTION = MESSAGE_SET.getMessage("executionException");    	
    public static final Message MISSING_DATA_IN_REQUEST = MESSAGE_SET.getMessage("missingDataInRequest");   
    public static final Message INVALID_DATA_IN_REQUEST = MESSAGE_SET.getMessage("invalidDataInRequest");   
    public static final Message ILLEGAL_ARGUMENT = MESSAGE_SET.getMessage("illegalArgument");   
    /**
     * Read and general database failures use separate keys, so callers pick the message that
     * matches the step that failed.
     */
    public static final Message DATABASE_READ_FAILED = MESSAGE_SET.getMessage("databaseReadFailed");   
    public static final Message DATABASE_OPERATION_FAILED = MESSAGE_SET.getMessage("databaseOperationFailed");
    public static final Message MODIFICATION_NOT_ALLOWED = MESSAGE_SET.getMessage("modificationNotAllowed"); 
    public static final Message MODIFIED_BY_OTHER_USER = MESSAGE_SET.getMessage("modifiedByOtherUser");
    public static final Message UNHANDLED_EXCEPTION = MESSAGE_SET.getMessage("unhandledException");   
}
