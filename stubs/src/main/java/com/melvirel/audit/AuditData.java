// Replaces the audit artifact API's com.melvirel.audit.AuditData (plain stand-in): one revision
// of an artifact (name, description, revision, organization, user, operation, remark) with its
// XML node.
package com.melvirel.audit;

public class AuditData
{
    final String name;
    final String description;
    final String revision;
    final String organization;
    final String user;
    final AuditManager.OPERATIONS operation;
    final String remark;
    final int data;
    String artifactType;

    /** The last argument (the platform's extra data) is not used here. */
    public AuditData(String name, String description, String revision, String organization, String user,
                     AuditManager.OPERATIONS operation, String remark, int data, Object extra)
    {
        this.name = name;
        this.description = description;
        this.revision = revision;
        this.organization = organization;
        this.user = user;
        this.operation = operation;
        this.remark = remark;
        this.data = data;
    }

    public void setArtifactType(String artifactType)
    {
        this.artifactType = artifactType;
    }

    @Override
    public String toString()
    {
        return artifactType + " " + name + " " + operation + " by " + user;
    }
}
