package com.melvirel.bre.persistence.xqy;

import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;

/**
 * A factory for manging all database functions associated with a RuleGroup.
 */
public class RuleGroupManager
{

    /**
     * Singleton Instance of the RuleGroupManager helper class.
     */
    public static final RuleGroupManager SINGLETON                    = 
new RuleGroupManager();

    /**
     * QRY STatment for finding a rulegroup
     */
    private static final String QS_GETRULEGROUP = "SELECT * FROM RULEGROUP"
            + " WHERE RULEGROUPID = :RULEGROUPID";

    /**
     * Gets the singleton instance of the RuleGroupManager.
     * 
     * @return The singleton instance of the RuleGroupManager
     */
    public static RuleGroupManager getInstance()
    {
        // The class has only static final fields, so this single instance can serve every caller.
        return SINGLETON;
    }

    /**
     * Gets the rulegroups specified in the Select object.
     * 
     * @param oXQYSelect
     *            The select statement to execute.
     * 
     * @return Array of RuleGroup objects retrieved from the database.
     * 
     * @throws SOAPFault
     *             Thrown from the called functions.
     */
    private RuleGroup[] get(
            XQYSelect oXQYSelect,
            WCPDBConnection dbConnection) throws SOAPFault
    {
        /* Execute the select query and get the result-set as a node. */
        int iXQYResult = select(oXQYSelect, dbConnection);
        // prepareArray deletes the result node from select on every path, so that handle must not
        // be used after this call.
        return prepareArray(iXQYResult);
    }

    /**
     * Executes the given select statement under the current context.
     * 
     * @param oXQYSelect
     *            The select statement to execute.
     * @throws SOAPFault
     *             Thrown when something goes wrong while executing the select statement.
     */
    private int select(
            XQYSelect oXQYSelect, 
            WCPDBConnection dbManager) throws SOAPFault
    {
        return oXQYSelect.execute(dbManager);
    }

    /**
     * Destroy the node as part of cleanup.
     * 
     * @param arNodes
     *            Nodes that need to be deleted at this time.
     */
    private void cleanup(int[] arNodes)
    {
        /* If there aren't any nodes then there is nothing to do so exit. */
        if ((null == arNodes) || (arNodes.length == 0))
        {
            return;
        }

        /* Iterate over the list of nodes and delete them */
        for (int i = 0; i < arNodes.length; i++)
        {
            if (arNodes[i] != 0)
            {
                Node.delete(arNodes[i]);
                // The slot is reset to 0 so that a second cleanup of the same array deletes
                // nothing twice.
                arNodes[i] = 0;
            }
        }
    }

    /**
     * Inserts a rule group in the database.
     * 
     * @param oRuleGroup
     *            The RuleGroup object to insert.
     *            <p>
     * @return The result of inserting the rule group.
     *         </p>
     * 
     * @throws SOAPFault
     *             Thrown from the called functions.
     */
    public int insert(
            RuleGroup oRuleGroup,
            WCPDBConnection dbConnection,
            Document document) 
            throws SOAPFault
    {
        int iRuleGroupNode = oRuleGroup.toXQYNode(dbConnection, document);
        int updateNode = Converter.getInsertTuple(iRuleGroupNode, document);
        int ret = 0;
        try
        {
            // A negative count is a database error. The tuple node is handed to checkError, and
            // the negative value is returned if no fault is thrown.
            ret = dbConnection.update(updateNode, null);
                                
            /* DB Error */
            if (ret < 0)
            {
                XQYSelect.checkError(updateNode);
            }
            else if (ret == 0)
            {
                // Zero affected rows is reported as 1, so callers cannot tell 0 rows from 1 row;
                // any non-negative result means success.
                ret = 1;
            }
        }
        finally
        {
            // The row node and the tuple node are deleted whether the update succeeds or throws.
            cleanup(new int[] { iRuleGroupNode, updateNode });
        }
        return ret;
    }

    /**
     * Updates the specifed a rule group in the database.
     * 
     * @param oRuleGroupOld
     *            The RuleGroup object to update.
     *            <p>
     * @return The result of updating the rule group.
     *         </p>
     * 
     * @throws SOAPFault
     *             Thrown from the called functions.
     */
    public int update(
            RuleGroup oRuleGroupOld,
            RuleGroup oRuleGroupNew,
            WCPDBConnection dbConnection,
            Document document)
            throws SOAPFault
    {
        int iRuleGroupOld = oRuleGroupOld.toXQYNode(dbConnection, document);
        // The OLC columns are dropped from the old image before the update tuple is built from it.
        Converter.removeColumns(iRuleGroupOld, RuleGroup.OLC_COLUMNS);
        int iRuleGroupNew = oRuleGroupNew.toXQYNode(dbConnection, document);
        // The restricted columns are dropped from the new image, so they are absent from the new
        // side of the update tuple.
        Converter.removeColumns(iRuleGroupNew, RuleGroup.RESTRICTED_COLUMNS);
        int updateNode = Converter.getUpdateTuple(iRuleGroupOld, iRuleGroupNew, document);        
        int ret = 0;
        try
        {
            ret = dbConnection.update(updateNode, null);
            
            if (ret < 0)
            {
                XQYSelect.checkError(updateNode);
            }
            else if (ret == 0)
            {
                ret = 1;
            }            
        }
        catch (SOAPFault sf)
        {
            // The fault is rethrown unchanged; the finally block still deletes the nodes.
            throw sf;
        }
        finally
        {
            cleanup(new int[] { iRuleGroupOld, iRuleGroupNew, updateNode });
        }

        return ret;
    }

    /**
     * Call the delete method for the given RuleGroup.
     * 
     * @param oRuleGroup
     *            The RuleGroup that needs to be deleted.
     * @return The result of deleting the RuleGroup.
     * @throws SOAPFault
     *             Thrown from the called functions.
     */
    public int delete(RuleGroup oRuleGroup, WCPDBConnection dbConnection, Document document) throws SOAPFault
    {
        int iRuleGroupNode = oRuleGroup.toXQYNode(dbConnection, document);
        // The delete tuple is built from the row without its OLC columns.
        Converter.removeColumns(iRuleGroupNode, RuleGroup.OLC_COLUMNS);
        int updateNode = Converter.getDeleteTuple(iRuleGroupNode, document);
        int ret = 0;
        try
        {
            ret = dbConnection.update(updateNode, null);
            
            if (ret < 0)
            {
                XQYSelect.checkError(updateNode);
            }
            else if (ret == 0)
            {
                ret = 1;
            }
        }
        catch (SOAPFault sf)
        {
            throw sf;
        }
        finally
        {
            cleanup(new int[] { iRuleGroupNode, updateNode });
        }
        return ret;
    }

    /**
     * Gets the rule groups owned by the specified owner.
     * 
     * @param sOwner
     *            The owner whose rule groups need to be obtained.
     * @return All the rule groups of that owner.
     * @throws SOAPFault
     *             Thrown in case there was an error retrieving the rule groups.
     */
    public RuleGroup[] getRuleGroupsByOwner(
            String sOwner,
            String sOrganization,
            WCPDBConnection dbConnection)
            throws SOAPFault
    {
        /* Prepare the query we need to fire */
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM RULEGROUP WHERE RULEGROUP.RULEGROUPOWNER = :RULEGROUPOWNER ");
        sbQuery.append("AND RULEGROUP.ORGCONTEXT = :ORGCONTEXT");

        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(sbQuery.toString());
        // The owner is bound as a query parameter, not concatenated into the SQL text.
        oXQYSelect.setParam("RULEGROUPOWNER", "RULEGROUP.RULEGROUPOWNER", sOwner);
        oXQYSelect.setParam("ORGCONTEXT", "RULEGROUP.ORGCONTEXT", sOrganization);

        return get(oXQYSelect, dbConnection);
    }

    /**
     * This methoed returns an XQY Rule group based on the rule group id.
     * 
     * @param ruleGroupId
     *            Rule group id.
     * @return An XQY Rule group.
     */
    public RuleGroup[] getRuleGroup(String ruleGroupId, WCPDBConnection dbConnection) throws SOAPFault
    {
        XQYSelect oXQYSelect = new XQYSelect(QS_GETRULEGROUP);

        // String.valueOf turns a null id into the text "null", which is then bound as the
        // parameter.
        oXQYSelect.setParam("RULEGROUPID", "RULEGROUP.RULEGROUPID", String.valueOf(ruleGroupId));

        return get(oXQYSelect, dbConnection);
    }
    
    /**
     * This method returns all the rule groups for the given organization.
     * 
     * @param organization the organization for which the rulegroups need to be obtained.
     * 
     * @return the array of rule groups if successful.
     * 
     * @throws SOAPFault in case there was an error retrieving the rulegroups.
     */
    public RuleGroup[] getByOrganization(String organization, WCPDBConnection dbConnection)
            throws SOAPFault
    {
        /* Prepare the query we need to fire */
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM RULEGROUP WHERE RULEGROUP.ORGCONTEXT = :ORGCONTEXT");

        XQYSelect oXQYSelect = new XQYSelect();
        oXQYSelect.setQuery(sbQuery.toString());
        oXQYSelect.setParam("ORGCONTEXT", "RULEGROUP.ORGCONTEXT", organization);
        
        return get(oXQYSelect, dbConnection);
    }

    /**
     * This method is used to prepare the array of rule groups from the XQL result.
     *            
     * @param xqyResult
     *            An XQY resultset.
     * 
     * @return An array of BR_RULEGROUPS objects.
     * 
     * @throws SOAPFault
     *             When there is an exception in preparing the array.
     */
    RuleGroup[] prepareArray(int xqyResult) throws SOAPFault
    {
        RuleGroup[] ruleGroups = null;           
        // A zero handle gives null, not an empty array, and so does a result with no RULEGROUP
        // rows. Callers must check for null.
        if (xqyResult == 0)
        {
            return ruleGroups;
        }        
        try
        {
            String resultsetRootTagName = Node.getName(xqyResult);
            // The path is built from the root's actual name, so the match works whatever the
            // result set's root element is called.
            int[] ruleGroupNodes = 
                RuleXPathUtil.match(
                        xqyResult, 
                        "self::" + resultsetRootTagName + "/tuple/old/RULEGROUP");
            if ((ruleGroupNodes == null) || (ruleGroupNodes.length == 0))
            {
                return null;
            }
            int noOfRuleGroups = ruleGroupNodes.length;
            ruleGroups = new RuleGroup[noOfRuleGroups];    
            for (int i = 0; i < noOfRuleGroups; i++)
            {
                RuleGroup ruleGroup = RuleGroup.xqyToObject(ruleGroupNodes[i]);     
                // An entry whose conversion returns null stays null, so the array length always
                // equals the number of matched rows.
                if (ruleGroup != null)
                {
                    ruleGroups[i] = ruleGroup;    
                }
            }                
        }
        catch (Exception ex)
        {        	
            // Any exception is wrapped, and only its toString text is carried into the fault.
            throw new SOAPFault("Exception in preparing rulegroup array", ex.toString());
        }
        finally
        {
            // The result node is deleted on every path, including the early return of null and the
            // exception path. Callers must treat the handle as gone once this method returns.
            if (xqyResult != 0)
            {
                Node.delete(xqyResult);
                xqyResult = 0;
            }                        
        }
        return ruleGroups;
    }
    
    /**
     * This methoe returns a tuple from the given BR_RULEGROUPS object.

     * @param ruleGroups An array of BR_RULEGROUPS objects.
     *            
     * @return          A tuple containing the BR_RULEGROUPS
     *                  objects.           
     */
    public int prepareTuples (RuleGroup[] ruleGroups)
    {
        // Returns 0 for null or empty input, or when parsing fails. Otherwise it returns the
        // handle of a new result node, which the caller must delete.
        int resultSet = 0;  
        if ( ( ruleGroups == null ) || (ruleGroups.length == 0))
        {
        	return resultSet;
        }
        
        // Null entries are skipped. For two groups with one null, the output is
        // <result><tuple><old>…</old></tuple></result> with one tuple. If every entry is null,
        // <result></result> is still parsed and a non-zero handle is returned.
        StringBuffer sb = new StringBuffer("<result>");
        for (int i = 0; i < ruleGroups.length; i++)
        {
        	RuleGroup ruleGroup = ruleGroups[i];
            if (ruleGroup != null)
            {
                sb.append("<tuple><old>");
                sb.append(ruleGroup.toXMLString());
                sb.append("</old></tuple>");
            }
        }
        sb.append("</result>");
        try
        {
        	// Parse and encoding failures are swallowed and reported only as a 0 handle.
        	resultSet = RuleRepositoryManager.getDocument().parseString(sb.toString(), "UTF-8");
        }
        catch (XMLException xmle)
        {
        	return resultSet;
        }
        catch (UnsupportedEncodingException e)
        {
        	return resultSet;
        }
        return resultSet;    	
    }    

    /**
     * Returns all RuleGroups shared with the given user.
     * 
     * @param sUserDN The dn of the user.
     * 
     * @param sUserRoles The roles to which this user belongs to.
     * 
     * @return An array of RuleGroup objects shared with the given user.
     * 
     * @throws SOAPFault If there is an error obtaininig the rule groups.
     */
    public RuleGroup[] getSharedRuleGroups(String sUserDN, String[] sUserRoles, WCPDBConnection dbConnection) throws SOAPFault
    {
        return null;
    }

}
