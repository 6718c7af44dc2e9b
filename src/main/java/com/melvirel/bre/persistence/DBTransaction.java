package com.melvirel.bre.persistence;

import com.melvirel.audit.AuditRecorder;
import com.melvirel.bre.audit.AuditManager;
import com.melvirel.bre.persistence.xqy.RuleManager;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.applicationconnector.sql.WCPDBConnection;

/**
 * This class handles the DB transactions for the BRE.
 * It handles firing the AUDIT XMLs after a successful commit.
 */

public class DBTransaction
{
    /**
     * DBConnection pool to be able to get read and write connectors.
     */
    private DBConnectionPool oDBConnectionPool = null;

    /**
     * The write/read connector.
     */
    private WCPDBConnection oWCPDBConnection = null;

    /**
     * Flag saying whether the operation performed on the connector was an update or a read operation.
     * Decides whether the connector goes back through putWriteConnection or putReadConnection.
     */
    private boolean updateOperation = false;

    /**
     * Constructor
     * 
     * @param oDBConnectionPool
     */
    public DBTransaction(DBConnectionPool oDBConnectionPool)
    {
        this.oDBConnectionPool = oDBConnectionPool;
    }

    /**
     * Commits the changes made with the write connector held and emits an AUDIT xml.
     */
    public void commit()
    {
        // Nothing is checked out until getReadConnection or getWriteConnection is called, so a
        // commit with no connection held does nothing.
        if (oWCPDBConnection != null)
        {
            if (updateOperation)
            {
                // commit the written data.
                oWCPDBConnection.commitCurrentTransaction();
                // The write connection goes back to the pool only after commitCurrentTransaction
                // returns, and the audit XMLs are fired only after that. A read-only transaction
                // never fires them.
                oDBConnectionPool.putWriteConnection(oWCPDBConnection);

                // if the audit is enabled then flush the audit queue to fire all the
                // audit xmls
                AuditRecorder ruleAuditRecorder = RuleManager.getRuleAuditRecorder();
                // Auditing also needs a recorder to exist and be enabled; otherwise the queued
                // audit XMLs are not flushed here.
                if (ruleAuditRecorder != null && ruleAuditRecorder.isAuditEnabled())
                {
                    AuditManager auditManager = AuditManager.getInstance();
                    auditManager.audit();
                }
            }
            else
            {
                // Put back the checked out read connection into the pool
                oDBConnectionPool.putReadConnection(oWCPDBConnection);
            }
        }
    }

    /**
     * Abort/Rollback the changes made with the write connector held.
     */
    public void abort()
    {
        if (oWCPDBConnection != null)
        {
            if (updateOperation)
            {
                // roll back the written data.
                oWCPDBConnection.abortCurrentTransaction();
                // The audit XMLs queued for the rolled-back changes are dropped, not fired later.
                AuditManager.getInstance().getAuditable().clear();

                // The rollback runs before the connection is handed back, so the pooled write
                // connection keeps no pending changes from this transaction.
                oDBConnectionPool.putWriteConnection(oWCPDBConnection);
            }
            else
            {
                // Put back the checked out read connection into the pool
                oDBConnectionPool.putReadConnection(oWCPDBConnection);
            }
        }
    }

    /**
     * Get's the write connector.
     * 
     * @return WCPDBConnection The write connector.
     */
    public WCPDBConnection getWriteConnection()
    {
        // One connection is held per transaction. updateOperation decides whether commit and abort
        // return it through putWriteConnection or putReadConnection.
        if (oWCPDBConnection == null)
        {
            oWCPDBConnection = oDBConnectionPool.getWriteConnection();
            updateOperation = true;
        }
        else if (!updateOperation)
        {
            // if there were some read operations and now the update has to be done.
            // return the read connection and get a writer connection.
            oDBConnectionPool.putReadConnection(oWCPDBConnection);
            // When moving from reads to a write, the read connection is returned first. Work done
            // on it is not part of the write transaction that follows.
            oWCPDBConnection = oDBConnectionPool.getWriteConnection();
            updateOperation = true;
        }
        return oWCPDBConnection;
    }

    /**
     * Get's the read connector.
     * 
     * @return WCPDBConnection The read connector.
     */
    public WCPDBConnection getReadConnection()
    {

        // If a write connection is already held, it is returned for reads too, and updateOperation
        // stays true.
        if (oWCPDBConnection == null)
        {
            oWCPDBConnection = oDBConnectionPool.getReadConnection();
        }
        return oWCPDBConnection;
    }
    
    /**
     * Get the rule set DB connection pool.
     * 
     * @return DBConnectionPool The DB connection pool.
     */
    public DBConnectionPool getDBConnectionPool()
    {
      return oDBConnectionPool;
    }
}
