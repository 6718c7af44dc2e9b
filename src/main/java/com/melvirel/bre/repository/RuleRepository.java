/*
 * Contract for a rule store. Callers get its Configuration and managed component and fetch a rule
 * set for a template, organization context, rule type and trigger events. They look up single
 * rules or passive rules by id and version, and list, copy or delete rules by template. Copy and
 * delete run in a caller-supplied DBTransaction and return an int. They can also obtain the
 * connection pool, create a new transaction, or read a single repository property.
 */
package com.melvirel.bre.repository;

import com.melvirel.bre.engine.IRuleSet;
import com.melvirel.bre.engine.TriggerEvents;
import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.melvirel.bre.persistence.DBTransaction;
import com.melvirel.bre.repository.exception.RepositoryException;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.management.IManagedComponent;

public interface RuleRepository
{

    /**
     * Returns the configuration of the repository.
     *
     * @return The configuration object.
     */
    Configuration getConfiguration();

    IManagedComponent getManagedComponent();

    IRuleSet getRuleset(String templateId, String orgContext, String ruleType, TriggerEvents triggerEvents) throws RuleExecutionException;

    IRule getPassiveRule(String ruleid, String version);

    IRule getRule(String ruleid, String version);

    int copyRules(String sourceUriBinding, String targetUriBinding, String user, String organization, DBTransaction dbt) throws RepositoryException ;

    int deleteRulesByTemplateId(String templateId, String user, DBTransaction dbt) throws RepositoryException;

    IRule[] getRulesByTemplateID(String uriBinding, String organization) throws RepositoryException;

    public DBConnectionPool getConnectionPool();
    public DBTransaction createTransaction();

    String getProperty(RuleRepositoryProperties property);
}
