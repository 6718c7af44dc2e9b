package com.melvirel.bre.audit;

import com.melvirel.audit.AuditData;
import com.melvirel.audit.AuditRecorder;
import com.melvirel.bre.persistence.xqy.RuleManager;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;

import java.util.ArrayList;

/**
 * Collects Auditable objects and records all their audit data in one pass. getInstance hands out a
 * single shared instance.
 */
public class AuditManager
{
    private static AuditManager auditManager = null;

    private Auditable auditable = null;

    ArrayList<Auditable> auditCollection = null;

    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(AuditManager.class);

    /**
     * Private constructor
     */
    private AuditManager()
    {
        auditCollection = new ArrayList<Auditable>();
    }

    /**
     * get instance
     * 
     * @return the shared AuditManager
     */
    public static AuditManager getInstance()
    {
        // The instance is created on the first call and reused after that.
        if (auditManager == null)
        {
            auditManager = new AuditManager();
        }
        return auditManager;
    }

    /**
     * Adds the rule as an auditable object to audit collection
     * 
     * @param auditable the object that must be audited
     */
    public void addToAudit(Auditable auditable)
    {
        // Only the most recently added object is kept here, and audit() logs it at debug level.
        this.auditable = auditable;

        auditCollection.add(auditable);
    }

    /**
     * Returns the collection of Auditable objects
     * 
     * @return list of Auditable
     */
    public ArrayList<Auditable> getAuditable()
    {
        return auditCollection;
    }

    /**
     * Audits all the Auditable objects
     * 
     * @return the revision returned by the last recorded audit
     */
    public String audit()
    {
        String result = null;
        AuditData auditdata = null;

        if (logger.isDebugEnabled())
        {
            logger.log(Severity.DEBUG, "Auditable Object: " + auditable);
        }

        for (Auditable auditable : auditCollection)
        {
            if (auditable != null)
            {
                auditdata = auditable.getAuditData();
            }

            if (logger.isDebugEnabled())
            {
                logger.log(Severity.DEBUG, "AuditData Object: " + auditdata);
            }

            // Entries whose audit data is null are skipped. The result holds the revision from the
            // last recorded entry, or null if nothing was recorded.
            if (auditdata != null)
            {
                AuditRecorder ruleAuditRecorder = RuleManager.getRuleAuditRecorder();
                result = ruleAuditRecorder.record(auditdata);
                if (logger.isDebugEnabled())
                {
                    logger.log(Severity.DEBUG, "Current revision: " + result);
                }
            }
        }

        // The collection is emptied after every run, even when nothing was recorded, so each added
        // object goes through audit() once.
        auditCollection.clear();

        return result;
    }
}
