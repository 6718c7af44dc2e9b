/*
 * Captures one rule firing within a session (its instance, session and rule ids, version, time,
 * action, audit flag and revision) and writes it as a RULE_INSTANCE insert tuple, which a
 * RuleTraceTransactionImpl batches with the session and action tuples.
 */
package com.melvirel.bre.audit;

import com.valmeren.xml.nom.Document;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RuleInstanceData implements TraceData {

    private Document document;

    private String ruleInstanceId;

    private String ruleSessionId;

    private String ruleId;

    private String vesion;

    private String dateTimeStamp;

    private String ruleAction;

    private boolean auditDataExists;

    private String revision;

    private static final String RULEINSTANCE_ID = "RULEINSTANCE_ID";

    private static final String RULESESSION_ID = "RULESESSION_ID";

    private static final String RULE_ID = "RULE_ID";

    private static final String VERSION = "VERSION";

    private static final String DATETIMESTAMP = "DATETIMESTAMP";

    private static final String RULE_ACTION = "RULE_ACTION";

    private static final String AUDIT_DATA_EXISTS = "AUDIT_DATA_EXISTS";

    private static final String REVISION = "REVISION";

    public RuleInstanceData(String p_lRuleInstanceId, String p_lRuleSessionId, String p_lRuleId, String version,
                            Date p_dDateTimeStamp, String p_stRuleAction, boolean auditDataExists, String revision)
    {
        ruleInstanceId = p_lRuleInstanceId;
        ruleSessionId = p_lRuleSessionId;
        ruleId = p_lRuleId;
        vesion = version;
        // The timestamp is formatted once, here, so a null date throws in the constructor rather
        // than at write time.
        dateTimeStamp = getFormatedDate(p_dDateTimeStamp);
        ruleAction = p_stRuleAction;
        this.auditDataExists = auditDataExists;
        this.revision = revision;
    }

    private String getFormatedDate(Date date)
    {
        // A new formatter on each call keeps formatter state unshared between threads; S is not
        // zero-padded, so 7 ms gives .7 and 123 ms gives .123 after the seconds.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'S");
        return df.format(date);
    }

    @Override
    public int toPersistantFormat(Document document) 
    {
        int tupleNode = document.createElement("tuple");
                
        int newNode = document.createElement("new",tupleNode);
        
        int ruleinstance = document.createElement("RULE_INSTANCE",newNode);
        // Ids, version and timestamp go through string concatenation, so a null becomes the text
        // null; the audit flag is written as true or false.
        document.createTextElement(RULEINSTANCE_ID, ""+ruleInstanceId, ruleinstance);
        document.createTextElement(RULESESSION_ID, ""+ruleSessionId, ruleinstance);
        document.createTextElement(RULE_ID, ""+ruleId, ruleinstance);
        document.createTextElement(VERSION, ""+vesion, ruleinstance);
        document.createTextElement(DATETIMESTAMP, ""+dateTimeStamp, ruleinstance);
        document.createTextElement(RULE_ACTION, ruleAction, ruleinstance);
        document.createTextElement(AUDIT_DATA_EXISTS, String.valueOf(auditDataExists), ruleinstance);
        document.createTextElement(REVISION, revision, ruleinstance);
        
        return tupleNode;
    }

}
