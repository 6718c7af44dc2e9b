/*
 * Holds the SQL text for reading rule trace records and runs each query through a new XQYSelect on
 * the caller's connection. Session rows are read all at once, by URI binding, or by URI binding
 * plus trigger event and rule type. Instance rows are then read by session id, and action rows by
 * instance id, so a caller walks RULE_SESSION, then RULE_INSTANCE, then RULE_ACTION_AUDIT using
 * ids from each level. Every method returns the int from XQYSelect.execute unchanged and lets
 * SOAPFault propagate.
 */
package com.melvirel.bre.audit;

import com.melvirel.bre.persistence.xqy.XQYSelect;
import com.melvirel.bre.util.DataConvertor;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;

/**
 * This class provides the database queries for the runtime data
 */
public final class AuditQueries
{

    public static final String GET_ALL_SESSIONS = "Select * from RULE_SESSION";

    /**
     * Despite the constant's name, this filters only on URI_BINDING; each :NAME placeholder is
     * filled by a setParam call that uses the same name.
     */
    public static final String GET_SESSIONS_FOR_TEMPLATE = "Select * from RULE_SESSION where RULE_SESSION.URI_BINDING= :URI_BINDING";
    
    public static final String GET_SESSIONS_FOR_TEMPLATE_TRIGGEREVENT_RULETYPE = "Select * from RULE_SESSION where RULE_SESSION.URI_BINDING= :URI_BINDING "
            + "AND RULE_SESSION.TRIGGER_EVENT= :TRIGGER_EVENT AND RULE_SESSION.RULE_TYPE = :RULE_TYPE";

    public static final String GET_INSTANCEDATA_FOR_SESSION = "Select * from RULE_INSTANCE where RULE_INSTANCE.RULESESSION_ID= :RULESESSION_ID";

    public static final String GET_ACTIONDATA_FOR_INSTANCE = "Select * from RULE_ACTION_AUDIT where RULE_ACTION_AUDIT.RULEINSTANCE_ID= :RULEINSTANCE_ID";

    /**
     * Created eagerly when the class loads; the class has no instance fields, so one shared
     * instance can serve every caller.
     */
    public static final AuditQueries SINGLETON = new AuditQueries();

    public static AuditQueries getInstance()
    {
        return SINGLETON;
    }

    public int getAllSessions(final WCPDBConnection dbConnection) throws SOAPFault
    {
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(GET_ALL_SESSIONS);
        return oXQYSelect.execute(dbConnection);
    }

    /**
     * Each call builds its own XQYSelect, so no query state carries over between calls, and the
     * binding value goes through setParam rather than being joined into the query text.
     */
    public int getSessionsForUriBinding(final String uriBinding, final WCPDBConnection dbConnection) throws SOAPFault
    {
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(GET_SESSIONS_FOR_TEMPLATE);
        oXQYSelect.setParam("URI_BINDING", "RULE_SESSION.URI_BINDING", uriBinding);
        return oXQYSelect.execute(dbConnection);
    }

    public int getSessionsForUriBindingRuleTypeAndTriggerEvent(final String uriBinding, final String ruleType,
                                                               final int triggerEvent, final WCPDBConnection dbConnection)
            throws SOAPFault
    {
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(GET_SESSIONS_FOR_TEMPLATE_TRIGGEREVENT_RULETYPE);
        oXQYSelect.setParam("URI_BINDING", "RULE_SESSION.URI_BINDING", uriBinding);
        // RuleSessionData stores the event's name, so the int code is turned back into it.
        oXQYSelect.setParam("TRIGGER_EVENT", "RULE_SESSION.TRIGGER_EVENT", "" + DataConvertor.convertIntToTriggerEvent(triggerEvent));
        oXQYSelect.setParam("RULE_TYPE", "RULE_SESSION.RULE_TYPE", ruleType);
        return oXQYSelect.execute(dbConnection);
    }

    public int getInstanceDataForSession(final String sessionId, final WCPDBConnection dbConnection) throws SOAPFault
    {
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(GET_INSTANCEDATA_FOR_SESSION);
        oXQYSelect.setParam("RULESESSION_ID", "RULE_INSTANCE.RULESESSION_ID", sessionId);
        return oXQYSelect.execute(dbConnection);
    }

    public int getActionDataForInstance(final String instanceId, final WCPDBConnection dbConnection) throws SOAPFault
    {
        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(GET_ACTIONDATA_FOR_INSTANCE);
        oXQYSelect.setParam("RULEINSTANCE_ID", "RULE_ACTION_AUDIT.RULEINSTANCE_ID", instanceId);
        return oXQYSelect.execute(dbConnection);
    }

}
