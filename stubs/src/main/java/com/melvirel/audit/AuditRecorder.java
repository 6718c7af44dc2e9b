// Replaces the audit artifact API's com.melvirel.audit.AuditRecorder (plain stand-in): when the
// setting `bre.audit.enabled` is true, appends each record as one <revision> line to
// <install dir>/audit/<artifact type>.audit.xml and answers its revision id, the number of
// records of that artifact (type, organization and name) so far.
package com.melvirel.audit;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class AuditRecorder
{
    private final String artifactType;

    AuditRecorder(String artifactType)
    {
        this.artifactType = artifactType;
    }

    public boolean isAuditEnabled()
    {
        return Boolean.parseBoolean(EIBProperties.getProperty("bre.audit.enabled", "false"));
    }

    File file()
    {
        return new File(new File(EIBProperties.getInstallDir(), "audit"), artifactType + ".audit.xml");
    }

    /** Appends the record and answers its revision id; null when audit is off. */
    public synchronized String record(AuditData data)
    {
        if (!isAuditEnabled())
        {
            return null;
        }
        File file = file();
        try
        {
            String artifact = " artifact=\"" + escape(data.artifactType == null ? artifactType : data.artifactType)
                + "\" organization=\"" + escape(data.organization) + "\" name=\"" + escape(data.name) + "\"";
            int revision = 1;
            if (file.exists())
            {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                {
                    if (line.startsWith("<revision" + artifact)) revision++;
                }
            }
            String line = "<revision" + artifact + " id=\"" + revision + "\" artifactrevision=\"" + escape(data.revision)
                + "\" user=\"" + escape(data.user) + "\" operation=\"" + data.operation + "\" remark=\"" + escape(data.remark)
                + "\" description=\"" + escape(data.description) + "\" time=\"" + new java.sql.Timestamp(System.currentTimeMillis())
                + "\">" + Node.writeToString(data.data, false) + "</revision>" + System.lineSeparator();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return String.valueOf(revision);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot write the audit record to " + file, e);
        }
    }

    private static String escape(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }
}
