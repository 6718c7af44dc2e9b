package com.melvirel.bre.audit;

import com.melvirel.audit.AuditData;

/*
 * Interface for the auditable objects
 */
public interface Auditable
{
    /**
     * Get the audit data from the artifact
     * @return The Audit data for the particular type of artifact.
     */
    AuditData getAuditData();
}
