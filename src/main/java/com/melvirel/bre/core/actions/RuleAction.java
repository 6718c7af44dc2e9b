/*
 * Base class for rule actions that run as thread-pool work and can report what they sent and
 * received to the rule audit trail. setRuleSession must come first: it caches the engine and, when
 * auditing is on, registers one pending audit entry. generateAuditData later records the action's
 * data and clears that entry.
 */
package com.melvirel.bre.core.actions;

import com.melvirel.bre.audit.RuleActionData;
import com.melvirel.bre.audit.RuleTraceTransaction;
import com.melvirel.bre.audit.TraceData;
import com.melvirel.bre.core.RuleSessionImpl;
import com.melvirel.bre.engine.RuleEngine;
import com.melvirel.bre.engine.RuleSession;
import com.valmeren.util.threadpool.Work;
import com.valmeren.xml.nom.Node;

public abstract class RuleAction implements Work {

    //user for which the action should execute
    String userName;
    /**
     * Key under which this action's audit data is recorded, set through setActionAuditIdentifier.
     */
    String auditActionIdentifier;

    RuleEngine ruleEngine;
    RuleTraceTransaction auditTracer;

    public void setRuleSession (RuleSession pRuleSession) {
        ruleEngine = pRuleSession.getRuleEngine();
        if (pRuleSession.getRuleEngine().isRuleAuditEnabled()) {
            // The cast requires the session to be a RuleSessionImpl whenever auditing is enabled.
            RuleSessionImpl sessionImpl = ((RuleSessionImpl)pRuleSession);
            if (sessionImpl.get_auditTracer() != null) {
                this.auditTracer = sessionImpl.get_auditTracer();
                // Each addWaiting here is matched by the removeWaiting in one generateAuditData
                // call.
                this.auditTracer.addWaiting();
            }
        }
    }

    public abstract String getDescription();
    public abstract int getMessage();

    /**
     * This method is added to distinguish between ruleaction objects that are just
     * executing some actions and which have sendSOAPRequest functionality.
     * @return
     */
    public abstract boolean hasSOAPMethod();

    public abstract int sendSOAPRequest(boolean needResponse);

    public String getActionAuditIdentifier () {
       return this.auditActionIdentifier;
    }

    public void setActionAuditIdentifier (String pIdentifier) {
       this.auditActionIdentifier = pIdentifier;
    }

    public void generateAuditData (int pRequest, int pResponse) {
        if ((this.ruleEngine != null) && (this.ruleEngine.isRuleAuditEnabled())) {
            TraceData actionData = new RuleActionData(this.auditActionIdentifier,Node.writeToString(pRequest,true),Node.writeToString(pResponse,true));
            if (this.auditTracer != null) {
                this.auditTracer.addObject(actionData);
                this.auditTracer.removeWaiting();
            }
        }
    }

    /**
     * The failure variant records an empty request and places the error text where the response
     * would go.
     */
    public void generateAuditData (int pRequest, String pError) {
        if ((this.ruleEngine != null) && (this.ruleEngine.isRuleAuditEnabled())) {
            TraceData actionData = new RuleActionData(this.auditActionIdentifier,"",pError);
            if (this.auditTracer != null) {
                this.auditTracer.addObject(actionData);
                this.auditTracer.removeWaiting();
            }
        }
    }

}
