/*
 * Read-only view of a repository rule: identity, version and revision, descriptive data, priority,
 * effective date, enablement, the rules it overrides or excludes, its definition, and toCRML,
 * which writes it into a Document and returns an int.
 */
package com.melvirel.bre.repository;

import com.valmeren.xml.nom.Document;

import java.util.Date;

public interface IRule
{
    public String getRuleID();

    public String getRuleGroupID();

    public String getVersion();

    public String getRevision();

    public String getRuleName();

    public String getRuleOwner();

    public String getRuleDescription();

    public int getRulePriority();

    public Date getEffectiveDate();

    public boolean getEnabled();

    public String getRuleType();

    public IRule[] getOverrides();

    public IRule[] getMutex();

    public String getLink();

    public String getRuleDefinition();

    public boolean isMultiple();

    public int toCRML(Document doc);
}
