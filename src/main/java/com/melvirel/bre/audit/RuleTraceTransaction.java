/*
 * Contract for a unit of trace work run by a thread-pool Dispatcher: callers add TraceData, raise
 * and lower a waiting count, and supply the document and transaction before it runs.
 */
package com.melvirel.bre.audit;

import com.melvirel.bre.persistence.DBTransaction;
import com.valmeren.util.threadpool.Work;
import com.valmeren.xml.nom.Document;

public interface RuleTraceTransaction extends Work {
    
    public void addObject(TraceData admin);
    
    public void setDBTransaction(DBTransaction dbTransaction);
    
    public int toPersistantFormat();
    
    public void removeWaiting();
    
    public void addWaiting();
    
    public boolean isComplete();
    
    public void setDocument(Document document);
}
