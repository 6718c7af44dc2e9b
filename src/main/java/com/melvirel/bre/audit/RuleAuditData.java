/*
 * Builds the audit record for one rule change. The rule's definition, optional model data and
 * openswith value are joined into one XML string and parsed into the document shared through
 * RuleRepositoryManager. Only a positive parse result is wrapped, together with the rule, user,
 * operation and remark details, into an AuditData marked RULE.
 */
package com.melvirel.bre.audit;

import com.melvirel.audit.AuditData;
import com.melvirel.bre.base.Rule;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;

/**
 * Implementation of auditable biz rule
 * 
 */
public class RuleAuditData implements Auditable
{
    
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleAuditData.class);
    
    private Rule rule = null;

    private AuditData auditData = null;

    private String user = null;

    private String revisionRemark = null;

    private com.melvirel.audit.AuditManager.OPERATIONS operation = null;

    /**
     * @param rule
     * @param user
     * @param operation
     * @param revisionRemark
     */
    public RuleAuditData(Rule rule, String user, com.melvirel.audit.AuditManager.OPERATIONS operation, String revisionRemark)
    {
        this.rule = rule;
        this.user = user;
        this.operation = operation;
        this.revisionRemark = revisionRemark;
    }

    @Override
    public AuditData getAuditData( )
    {
        int iAuditData = createAuditData();
        if (iAuditData > 0)
        {
            // Requires user to contain o=, because the organisation context is everything from
            // there on: cn=admin,o=system gives o=system, and a user without o= makes
            // substring(-1) throw.
            String orgContext = user.substring(user.indexOf("o="));
            auditData = new AuditData(rule.getRuleName(), rule.getRuleDescription(), rule.getRevision(), orgContext, user, operation, revisionRemark, iAuditData, null);
            auditData.setArtifactType("RULE");
        }
        // On a failed parse the field keeps its earlier value, so a first call that fails returns
        // null.
        return auditData;
    }

    private int createAuditData( )
    {
        StringBuffer auditData = new StringBuffer();

        auditData.append("<rule>");

        // The definition and model data are appended as raw XML, so they must be well-formed
        // fragments or the parse below fails.
        auditData.append(rule.getRuleDefinition());
        if (rule.getRuleModelData() != null)
        {
            auditData.append("<modeldata>");
            auditData.append(rule.getRuleModelData());
            auditData.append("</modeldata>");
        }
        auditData.append("<openswith>").append(rule.getOpenswith()).append("</openswith>");
        auditData.append("</rule>");
        

        
        Document document = RuleRepositoryManager.getDocument();
        
        if (null == document)
        {
            document = new Document();
            RuleRepositoryManager.setDocument(document);
        }
       
       
        try
        {
            return (document.parseString(auditData.toString()));
            
        }
        catch (Exception exception)
        {
            logger.log(Severity.ERROR, exception);
            // Zero tells getAuditData that no node was made.
            return 0;
        }
    }

  
}
