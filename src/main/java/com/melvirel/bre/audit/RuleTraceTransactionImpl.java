/*
 * Gathers session, instance and action TraceData and writes them in one database update. execute
 * spins until the waiting count is back to zero, builds an update node holding every tuple in the
 * order it was added, and sends it on the transaction's write connection. It then commits or
 * aborts on the result. setDocument and setDBTransaction must be called first, as
 * RuleAuditManager.execute does before dispatching.
 */
package com.melvirel.bre.audit;

import com.melvirel.bre.persistence.DBTransaction;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

public class RuleTraceTransactionImpl implements RuleTraceTransaction 
{
    
    private Document document;
    
    private Vector<TraceData> adminData = new Vector<TraceData>();
    
    private DBTransaction dbTransaction = null;

  
    /**
    * Logger object defined to print logs
    */
    private static final MelvirelLogger _LOGGER = MelvirelLogger.getMelvirelLogger(RuleAuditManager.class);
    
    /**
     * Counts producers still adding data. Being volatile lets the spinning worker see changes, and
     * the synchronized methods keep the increment and decrement from losing updates.
     */
    public volatile int numWaiting = 0;

    @Override
    public void addObject(TraceData td) 
    {
        adminData.add(td);
    }

    @Override
    public int toPersistantFormat() 
    {
        int updateNode = document.createElement("update");
        
        for (int i = 0; i < adminData.size(); i++)
        {
            // Each item builds its own tuple in the shared document, and that tuple becomes a
            // child of the update node.
            Node.appendToChildren(adminData.get(i).toPersistantFormat(document), updateNode);
        }
        return updateNode;
    }

    public void execute()
    {
        // Busy-wait until no more trace data is pending
        while(!isComplete())
        {
            
        }
        
        int updateNode = toPersistantFormat();
        WCPDBConnection dbConnection = dbTransaction.getWriteConnection();
        int ret = 0;
	         
        ret = dbConnection.update(updateNode, null );

        // A negative result aborts and zero commits; a positive result does neither.
        if (ret < 0 )
        {
            dbTransaction.abort();
            if(_LOGGER.isEnabled(Severity.WARN))
               _LOGGER.log(Severity.WARN,"The tuple format is not proper ");

        }
        else if (ret == 0)
        {
            dbTransaction.commit();
            if(_LOGGER.isEnabled(Severity.INFO))
               _LOGGER.log(Severity.INFO,"Runtime Rule Session Data is Comitted Successfully");
        }

        if (updateNode != 0)
        {
            // The update node is removed whatever the result was.
            Node.delete(updateNode);
            updateNode = 0;
        } 
    }
    
    /**
     * @param document the document to set
     */
    @Override
    public void setDocument(Document document)
    {
        this.document = document;
    }

    @Override
    public void setDBTransaction(DBTransaction dbTransaction)
    {
        this.dbTransaction = dbTransaction;
    }
    
    @Override
    public synchronized void addWaiting()
    {
        numWaiting++;
    }

    @Override
    public boolean isComplete()
    {
        return (numWaiting == 0);
    }
    
    @Override
    public synchronized void removeWaiting()
    {
        numWaiting--;
    }
}
