package com.melvirel.bre.audit;

import com.melvirel.bre.persistence.DBTransaction;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.threadpool.Dispatcher;
import com.valmeren.xml.nom.Document;

/**
 * RuleAuditManager dispatches rule trace transactions to worker threads.
 */
public class RuleAuditManager
{
    private DBConnectionPool _connectionPool=null;

    private static Dispatcher _dispatcher;

    private static Document document;
    
    /**
     * Stores default param of thread, used to instantiate dispatcher object
     */
    private static int minWorkers = 1;

    private static int maxWorkers = 5;

    private static int maxPendingTasks = 0;

    private static int monitorPeriod = 1800000;

    private static String WORK_DISPATCHER_NAME = "Rule Audit Dispatcher";

    /**
     * Logger object defined to print logs
     */
    private static final MelvirelLogger _LOGGER = MelvirelLogger.getMelvirelLogger(RuleAuditManager.class);

    /**
     * The constructor that will be invoked while creating object of this class.
     * 
     * @param connectionPool the pool used for the audit database transactions
     */
    public RuleAuditManager(DBConnectionPool connectionPool)
    {
        this._connectionPool=connectionPool;
        // Every construction replaces the static dispatcher that all instances share. The
        // connection pool is kept per instance. The dispatcher runs 1 to 5 workers with
        // maxPendingTasks 0 and a monitor period of 1800000.
        _dispatcher = new Dispatcher(WORK_DISPATCHER_NAME, minWorkers, maxWorkers, maxPendingTasks, monitorPeriod);
    }

    /**
     * Adds the RuleTraceTransaction object to the dispatcher for execution.
     * 
     * @param auditTransaction
     */
    public void execute(RuleTraceTransaction auditTransaction)
    {
        // Each transaction is given a new DBTransaction on this manager's pool and the shared
        // Document. Both must be set before a worker calls execute on it.
        if (_LOGGER.isEnabled(Severity.INFO))
        {
            _LOGGER.log(Severity.INFO, "Assigning the rule audit to a worker");
        }
        DBTransaction dbtransaction=new DBTransaction(_connectionPool);
        auditTransaction.setDBTransaction(dbtransaction);
        auditTransaction.setDocument(getDocument());        
        _dispatcher.addWork(auditTransaction);
    }
    
    /**
     * Creates one Document on first call, shared by every manager and every transaction.
     */
    public Document getDocument()
    {
        if (document == null)
        {        
            document=new Document();
        }
        
        return document;
    }
}
