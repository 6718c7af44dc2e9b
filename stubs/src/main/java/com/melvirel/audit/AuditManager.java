// Replaces the audit artifact API's com.melvirel.audit.AuditManager (plain stand-in): hands out
// the recorder of an artifact type.
package com.melvirel.audit;

import java.util.HashMap;
import java.util.Map;

public class AuditManager
{
    /** What happened to an artifact in a revision. */
    public enum OPERATIONS { CREATED, UPDATED, DELETED }

    private static final Map<String, AuditRecorder> recorders = new HashMap<>();

    public static synchronized AuditRecorder getAuditRecorder(String artifactType) throws AuditException
    {
        if (artifactType == null || artifactType.isEmpty())
        {
            throw new AuditException("No artifact type given");
        }
        return recorders.computeIfAbsent(artifactType, AuditRecorder::new);
    }
}
