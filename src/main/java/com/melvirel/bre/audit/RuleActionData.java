/*
 * Holds one rule action's request and response text with the owning rule instance id, and writes
 * them as a RULE_ACTION_AUDIT insert tuple, one of the TraceData pieces that a
 * RuleTraceTransactionImpl gathers into a single update.
 */
package com.melvirel.bre.audit;

import com.valmeren.xml.nom.Document;

public class RuleActionData implements TraceData {

    private String ruleInstanceId;

    private String request;

    private String response;

    private static final String RULEINSTANCE_ID = "RULEINSTANCE_ID";

    private static final String REQUEST = "REQUEST";

    private static final String RESPONSE = "RESPONSE";

    public RuleActionData(String p_lRuleInstanceId, String request, String response)
    {
        ruleInstanceId = p_lRuleInstanceId;
        this.request = request;
        this.response = response;
    }

    @Override
    public int toPersistantFormat(Document document) 
    {
        int tupleNode = document.createElement("tuple");
                
        int newNode = document.createElement("new",tupleNode);
        
        int ruleinstance = document.createElement("RULE_ACTION_AUDIT",newNode);
        // The id goes through string concatenation, so a null id is written as the text null;
        // request and response are handed over as given.
        document.createTextElement(RULEINSTANCE_ID, ""+ruleInstanceId, ruleinstance);
        document.createTextElement(REQUEST, request, ruleinstance);
        document.createTextElement(RESPONSE, response, ruleinstance);
        
        return tupleNode;
    }

}
