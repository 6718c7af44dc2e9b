/*
 * Captures one rule session (its id, URI binding, trigger event, rule type, and start and end
 * times) and writes it as a RULE_SESSION insert tuple. These are the rows that AuditQueries later
 * selects by URI binding, trigger event and rule type.
 */
package com.melvirel.bre.audit;

import com.melvirel.bre.engine.TriggerEvents;
import com.valmeren.xml.nom.Document;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RuleSessionData implements TraceData {

    private String ruleSessionId;

    private String uriBinding;

    private TriggerEvents triggerEvent;

    private String ruleType;

    private String startTime;

    private String endTime;

    private static final String RULESESSION_ID = "RULESESSION_ID";

    private static final String URI_BINDING = "URI_BINDING";

    private static final String TRIGGER_EVENT = "TRIGGER_EVENT";

    private static final String RULE_TYPE = "RULE_TYPE";

    private static final String START_TIME = "START_TIME";

    private static final String END_TIME = "END_TIME";

    public RuleSessionData(String p_lRuleSessionId, String p_stURIBinding, TriggerEvents p_lTriggerEvent,
                           String p_stRuleType, Date p_dStartTime, Date p_dEndTime)
    {
        ruleSessionId = p_lRuleSessionId;
        uriBinding = p_stURIBinding;
        triggerEvent = p_lTriggerEvent;
        ruleType = p_stRuleType;
        // Both dates are formatted right away, so both must be non-null when the session is built;
        // the setters below can replace them later.
        startTime = getFormatedDate(p_dStartTime);
        endTime = getFormatedDate(p_dEndTime);
    }

    private String getFormatedDate(Date date)
    {
        // Works as in RuleInstanceData: milliseconds are not zero-padded, so 45 ms appears as .45.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'S");
        return df.format(date);
    }

    @Override
    public int toPersistantFormat(Document document) 
    {
        int tupleNode = document.createElement("tuple");
                
        int newNode = document.createElement("new",tupleNode);
        
        int rulesession = document.createElement("RULE_SESSION",newNode);
        document.createTextElement(RULESESSION_ID, ""+ruleSessionId, rulesession);
        document.createTextElement(URI_BINDING, uriBinding, rulesession);
        // The trigger event is written through its toString, and the trigger-event query in
        // AuditQueries must bind the same text to find the row.
        document.createTextElement(TRIGGER_EVENT, ""+triggerEvent, rulesession);
        document.createTextElement(RULE_TYPE, ruleType, rulesession);
        document.createTextElement(START_TIME, ""+startTime, rulesession);
        document.createTextElement(END_TIME, ""+endTime, rulesession);
        
        return tupleNode;
    }

    /**
     * @param p_dStartTime the p_dStartTime to set
     */
    public void setSessionStartTime(Date p_dStartTime)
    {
        // Reformats on each call, so the times set last are the ones that toPersistantFormat
        // writes.
        startTime = getFormatedDate(p_dStartTime);
    }

    /**
     * @param p_dEndTime the p_dEndTime to set
     */
    public void setSessionEndTime(Date p_dEndTime)
    {
        endTime = getFormatedDate(p_dEndTime);
    }

}
