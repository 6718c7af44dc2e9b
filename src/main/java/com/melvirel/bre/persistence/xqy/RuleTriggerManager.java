package com.melvirel.bre.persistence.xqy;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.RuleTrigger;
import com.melvirel.bre.persistence.RuleMarshaller;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Provides services to CRUD the rule trigger information into database.
 */
public class RuleTriggerManager
{
    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleTriggerManager.class);

    /**
     * updates the given rule(s) in the database.
     * 
     * @param updateNode
     *            A node containing the rule(s) to be updated.
     * 
     * @return true, if operaton succeeds, else throw a SOAPFault.
     * 
     * @throws SOAPFault
     *             on error updating the rule(s).
     */
    private boolean update(int updateNode, WCPDBConnection dbConnection) throws SOAPFault
    {
        // A zero handle is rejected as a server error before the node is touched.
        if (updateNode == 0)
        {
            throw (new SOAPFault("Server.Error", "Invalid request,missing updateNode"));
        }
        int ret = 0;
		// The root is renamed to "update" so that a select result set, as passed by clearTriggers,
		// can be sent as an update. Tuples carrying only <old> then delete their rows.
		Node.setName(updateNode, "update");		
		String operation = Find.firstMatch(updateNode,"<update><tuple><new>") == 0? "update/insert" : "delete";				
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
            // The node passed in is always deleted here, so callers must not touch it after the
            // call. clearTriggers relies on this to free its result set.
            if (updateNode != 0)
            {
                Node.delete(updateNode);
                updateNode = 0;
            }
        }      
        // Returns true whenever no exception escapes, including after a negative count if
        // checkError does not throw.
        return true;
    }

    /**
     * Updates the specified rule triggers in the database.
     * 
     * @param ruleTriggers
     *            An array of rule triggers to set.
     * 
     * @return 1 if the triggers were set, 0 otherwise.
     * 
     * @throws SOAPFault
     *             on error setting the trigger(s).
     */
    int setTriggers(RuleTrigger[] ruleTriggers, WCPDBConnection dbConnection) throws SOAPFault
    {

        int ret = 0;
        // A null or empty array is a client fault. Null entries inside the array are skipped, and
        // if all are null an <update> with no tuples is sent.
        if (ruleTriggers == null)
        {
            throw (new SOAPFault("Client.Error", "Trigger(s) not specified"));
        }
        int noOfTriggers = ruleTriggers.length;
        if (noOfTriggers == 0)
        {
            throw (new SOAPFault("Client.Error", "Trigger(s) not specified"));
        }
        StringBuffer sb = new StringBuffer("<update>");
        for (int i = 0; i < noOfTriggers; i++)
        {
        	RuleTrigger trigger = ruleTriggers[i];
            if (trigger != null)
            {
            	
                // validate the trigger before inserting it.
                validateForInsert(trigger);
                // Every trigger is stored under a new id, also one that came without an id. An id
                // read from a stored row is not reused: the copy of an ISV rule stores that rule's
                // triggers again beside the originals.
                trigger.setTriggerId();

                sb.append("<tuple><new>");
                sb.append(trigger.toXQY());
                sb.append("</new></tuple>");
            }
        }
        sb.append("</update>");
        // This node is handed to update(), which deletes it on every path.
        int updateNode = Converter.getNode(sb.toString());

        // The node is serialized only when debug logging is on, which avoids the cost otherwise.
        if(logger.isEnabled(Severity.DEBUG))
        {
            logger.log(Severity.DEBUG,"Set triggers query:" + Node.writeToString(updateNode, true));
        }

        try
        {
            // update either returns true or throws, so ret is 1 whenever this call returns
            // normally.
            if (update(updateNode, dbConnection))
            {
                ret = 1;
            }
        }
        catch (SOAPFault sf)
        {
            throw sf;
        }
        catch (Throwable th)
        {
            throw (th);
        }

        return ret;

    }


	
    /**
     * Checks if the new rule triggers have changed and modifies the triggers in the database according 
     * to the newly updated rule data.
     * 
     * @param ruleNew           
     *            The newly updated rule.
     * @param oldTriggers
     *            The triggers currently stored for the rule.
     *          
     * @return The number of triggers of the new rule if nothing changed,
     *         otherwise the result of setting the new triggers.
     * 
     * @throws SOAPFault
     *             on error setting the trigger(s).
     */
	public int updateTriggers(Rule ruleNew, RuleTrigger[] oldTriggers, WCPDBConnection dbConnection) throws SOAPFault
	{
		// A null rule returns 1 without touching the database.
		if (ruleNew == null)
		{
		    return 1;
		}
		String ruleId = ruleNew.getRuleID();
		String version = ruleNew.getVersion();
		RuleTrigger[] newTriggers = ruleNew.getTriggers();
		if (newTriggers == null)
		{
		    throw (new SOAPFault("Client.Error", "Triggers not specified in new"));
		}
		int noOfTriggers = newTriggers.length;
		if (noOfTriggers == 0)
		{
		    throw (new SOAPFault("Client.Error", "Triggers not specified in new"));
		}
				
		
		if (oldTriggers != null)
		{
			// When the old and new trigger sets match, the database is left untouched and the
			// number of new triggers is returned rather than 1. Callers should treat any positive
			// value as success.
			if(filter(oldTriggers, newTriggers))
			{
				return noOfTriggers;
			}
		}
		//clear the old triggers first, so as to set the new set of triggers.				
        int iTriggersCleared = clearTriggers(ruleId, version, dbConnection);
        // clearTriggers returns 1 on success or -1, or throws; only -1 reaches this check.
        if (iTriggersCleared <= 0)
        {
            throw (new SOAPFault("Server.Error", "Failed to clear the old triggers while updating the rule"));
        }
        
        int noOfTriggersSet = setTriggers(newTriggers, dbConnection);
        if (noOfTriggersSet == 0)
        {
            throw (new SOAPFault("Server.Error", "Failed to reset the trigger(s)"));
        }
                
		return noOfTriggersSet;
	}
    
	
    



	/** filters and checks if any of the triggers are modified in the newTriggers array.
     * @param	oldTriggers	the old triggers.
     * @param 	newTriggers the new triggers.
     * @return <code>true</code> if no triggers needs to be modified, <code>false</code> otherwise.
     * 
     * */
	private boolean filter(RuleTrigger[] oldTriggers, RuleTrigger[] newTriggers) 
	{
		// The result is true only when both arrays have the same length and every old trigger
		// finds an equal new one; order is ignored. Old {A,B} with new {B,A} gives true. Old {A,B}
		// with new {A,C} gives false, because B is unmatched.
		boolean match = false;
		if(oldTriggers.length == newTriggers.length)
		{
			for (int i = 0; i < oldTriggers.length; i++) {
				match = false;
				RuleTrigger oldTrigger = oldTriggers[i];								
				for (int j = 0; j < newTriggers.length; j++) {
					RuleTrigger newTrigger = newTriggers[j];
					if (compare(oldTrigger, newTrigger))
					{
						match = true; 
						break;
					}
				}
				// one unmatched old trigger means the triggers changed
				if (!match)
				{
					break;
				}
			}
		}
		// Arrays of different length leave match false, so the triggers are always rewritten.
		return match;
	}


    /**
     * A convenient method to compare the TEMPLATE_IDs and other
     * attributes of the two triggers.
     * 
     * @param oldTrigger
     *            The old trigger.
     * @param newTrigger
     *            The new trigger.
     *            
     * @return <code>true</code> if both are having the same properties,
     *         <code> false</code> otherwise.
     */
   private boolean equals(RuleTrigger oldTrigger, RuleTrigger newTrigger) {

	    // This is a private two-argument overload, not Object.equals. It compares the template id,
	    // rule id and rule version; compare then adds the three event flags.
	    return (oldTrigger.getTemplateId().equals(newTrigger.getTemplateId())
            &&
            oldTrigger.getRuleId().equals(newTrigger.getRuleId())
            &&
            oldTrigger.getRuleVersion().equals(newTrigger.getRuleVersion()));
   
   }
   
   /** Convenient method to compare the attributes of the two triggers.
    * @param oldTrigger	the old trigger.
    * @param newTrigger	the new trigger.
    * 
    * @return <code>true</code> if both are equal, <code>false</code> otherwise.
    * 
    * */	
	private boolean compare(RuleTrigger oldTrigger, RuleTrigger newTrigger)
	{
		return equals(oldTrigger, newTrigger) &&
			oldTrigger.onInsert() == newTrigger.onInsert() &&
			oldTrigger.onUpdate() == newTrigger.onUpdate() &&
			oldTrigger.onDelete() == newTrigger.onDelete();
	}

    /**
     * Clears which rule(s) have the specified trigger set, and clear them.
     * 
     * @param ruleId
     *            The Id of the rule whose triggers are to be cleared.
     *            
     * @param ruleVersion
     *            The version of the rule whose triggers are to be cleared.
     * 
     * @param dbConnection
     *            The database connection to use.
     * 
     * @return  1, if the triggers got cleared, 
     * 			-1, if any error.
     * 
     * @throws SOAPFault
     *             on error clearing the triggers.
     */
    int clearTriggers(String ruleId, String ruleVersion, WCPDBConnection dbConnection) throws SOAPFault
    {
        int noOfTriggers = 0;
        // getTriggers also returns 0 when the query fails, so a failed query and an empty result
        // both return 1 here.
        int triggersFromDB = getTriggers(ruleId, ruleVersion, dbConnection);
        //no triggers in DB, hence return success.
        if (triggersFromDB == 0)
        {
            if (logger.isEnabled(Severity.DEBUG))
            {
                logger.log(Severity.DEBUG,"No triggers found for the rule ruleid=" + ruleId + " version=" + ruleVersion);
            }            
            return 1;
        }
        
        String root = Node.getName(triggersFromDB);
        try{
			noOfTriggers = Find.match(triggersFromDB, "<" + root + "><tuple><old>").length;
        }
        catch(NullPointerException e)
        {
            if (logger.isEnabled(Severity.ERROR))
            {
                logger.log(Severity.ERROR, "Exception while clearing triggers");
                logger.log(Severity.ERROR, e);
            }
        }
	    if (noOfTriggers == 0)
		{	    	
	        if (logger.isEnabled(Severity.DEBUG))
            {
                logger.log(Severity.DEBUG,"No triggers found for the rule ruleid=" + ruleId + " version=" + ruleVersion);
            }
	        Node.delete(triggersFromDB);
	        return 1;
		}	  
	    
        if (logger.isEnabled(Severity.DEBUG))
        {
            // This logs the node handle number, not the XML.
            logger.log(Severity.DEBUG,"Triggers to be cleared : " + triggersFromDB);
        }
        try
        {
            // update renames the result set's root to update, deletes the rows in its <old> tuples
            // and frees the node.
            if (update(triggersFromDB, dbConnection))
            {
                return 1;
            }
        }
        catch (SOAPFault sf)
        {
            throw sf;
        }
        catch (Throwable th)
        {
            throw (th);
        }
        return -1;
    }

    /**
     * Gets the triggers defined for a rule.
     * 
     * @param ruleId
     *            The Id of the rule whose triggers need to be obtained.
     *            
     * @param version
     *           the version of the rule whose triggers need to be obtained.
     *            
     * @param dbConnection
     *            The database connection to use.
     * 
     * @return A reference to the BR_TRIGGERS node if obtained successfully,
     *           <code>0</code> otherwise.
     * 
     */
    public int getTriggers(String ruleId, String version, WCPDBConnection dbConnection)
    {
        StringBuffer sbQuery = new StringBuffer("SELECT * FROM BR_TRIGGERS ");
        sbQuery.append("WHERE BR_TRIGGERS.RULE_ID = :RULE_ID");
        sbQuery.append(" AND BR_TRIGGERS.VERSION = :VERSION");

        XQYSelect oXQYSelect = new XQYSelect(sbQuery.toString());
        oXQYSelect.setParam("RULE_ID", "BR_TRIGGERS.RULE_ID", ruleId);
        oXQYSelect.setParam("VERSION", "BR_TRIGGERS.VERSION", version);

        try
        {
            return oXQYSelect.execute(dbConnection);
        }
        catch (SOAPFault e)
        {
        }
        // A SOAPFault from the query is swallowed, so a value of 0 means either no result or a
        // failed query.
        return 0;
    }

    /**
     * Clears the rule triggers, clears the rule and inserts a note.
     * 
     * @param templateId
     *            The Id of the template whose triggers need to be cleared.
     *            
     * @param user
     *            The user who asked to delete the template.
     * 
     * @param dbConnection
     *            The database connection to use.
     * 
     * @return The number of rules deleted, 0 if no triggers were found,
     *         or a negative value on failure.
     * 
     * @throws SOAPFault
     *             on error clearing the triggers.
     */
    int deleteByTemplateId(
            String templateId, 
            String user, 
            WCPDBConnection dbConnection) throws SOAPFault
    {
        int iRet = 0;
        /* Get the tuple representing all the triggers for this template ID. */
        int iResultSet = get4Delete(templateId, dbConnection);
        // get4Delete gives -1 on a query fault; that value and 0 are passed straight to the
        // caller.
        if(iResultSet <= 0)
        {
        	return iResultSet;
        }

        // The update node is created in the result set's document and freed in the finally block.
        int iUpdate = Node.getDocument(iResultSet).createElement("update");
        String root = Node.getName(iResultSet);
        try
        {
            int[] allTriggerNodes = Find.match(iResultSet, "<" + root + "><tuple>");

            // The early return still runs the finally block, so both nodes are freed.
            if (allTriggerNodes.length == 0)
            {
                return 0;
            }
            for (int i = 0; i < allTriggerNodes.length; i++)
            {
                /* Get the TRIGGER ID from the tuple. */
                String triggerId =
                        Node.getData(Find.firstMatch(allTriggerNodes[i],
                                "<tuple><old><BR_TRIGGERS><TRIGGER_ID>"));
                // Each trigger becomes
                // <tuple><old><BR_TRIGGERS><TRIGGER_ID>id</TRIGGER_ID></BR_TRIGGERS></old></tuple>
                // under the update node. The innermost call creates the tuple, so the rows are
                // deleted by trigger id alone.
                Node.setDataElement(Node.createElement("BR_TRIGGERS", Node.createElement("old", Node.createElement("tuple", iUpdate))),
                                    "TRIGGER_ID", triggerId);
            }

            if (dbConnection.update(iUpdate, null) < 0)
            {
                if(logger.isEnabled(Severity.ERROR))
                {
                    logger.log(Severity.ERROR,"Failed to clear triggers for template:" + templateId);
                    logger.log(Severity.ERROR, new Exception("Delete triggers failed."));
                }
                
                XQYSelect.checkError(iResultSet);
                return -1;
            }

            // If the join result has no nested BIZRULE element, the rule columns sit beside
            // TRIGGER_ID under BR_TRIGGERS.
            int[] bizRuleNodes =
                    RuleXPathUtil.match(iResultSet, "self::" + root + "/tuple/old/BR_TRIGGERS/BIZRULE");
            if (bizRuleNodes.length <= 0)
            {
            	int[] brTriggers = RuleXPathUtil.match(iResultSet, "self::" + root + "/tuple/old/BR_TRIGGERS");            	
                for (int i = 0; i < brTriggers.length; i++)
            	{                    
                	// A BIZRULE element is rebuilt from the row's columns, excluding TRIGGER_ID
                	// and TEMPLATE_ID. The columns are cloned, so the result set stays intact, and
                	// the copy is deleted after each rule.
                	int bizRule = Node.getDocument(brTriggers[i]).createElement("BIZRULE");
                	for (int child = Node.getFirstChildElement(brTriggers[i]); child > 0; child = Node.getNextElement(child))
                	{
                		if (!Node.getName(child).equals("TRIGGER_ID") && !Node.getName(child).equals("TEMPLATE_ID"))
                		{
                			Node.appendToChildren(Node.clone(child, true), bizRule);                			
                		}
                	}
                	Rule rule = RuleMarshaller.xqyToObject(bizRule);                	
                	RuleManager.delete(rule,user, dbConnection, Node.getDocument(iResultSet), "Rule deleted due to template deletion");                	
                	Node.delete(bizRule);                		
                }                  
            	// Returns the number of triggers whose rules were deleted; the other path returns
            	// the number of BIZRULE rows.
            	return brTriggers.length;
            }
            	   

            
            for (int i = 0; i < bizRuleNodes.length; i++)
            {
                
                Rule rule = RuleMarshaller.xqyToObject(bizRuleNodes[i]);
                RuleManager.delete(rule,user, dbConnection, Node.getDocument(iResultSet), "Rule deleted due to template deletion");                
            }
            iRet = bizRuleNodes.length;
        }
        catch (SOAPFault sf)
        {
            if(logger.isEnabled(Severity.DEBUG)) 
            {
                logger.log(Severity.ERROR,"Failed to clear triggers for template:" + templateId);
                logger.log(Severity.ERROR, sf);
            }
            throw sf;
        }
        finally
        {
            // The result set and the update node are both deleted on every path, including early
            // returns and faults.
            cleanup(new int[] { iResultSet });
            if (iUpdate != 0)
            {
                Node.delete(iUpdate);
                iUpdate = 0;
            }
        }

        return iRet;
    }
    
    /**
     * Returns all the rules and triggers associated with the template.
     *
     * @param templateId
     *            The template ID for which triggers are to be fetched
     *            
     * @param dbConnection
     *            The database connection to use.
     * 
     * @return The resultSet object which contains all the triggers and rules
     *         for the specified template if success, <code>-1</code> otherwise.
     * 
     */
    private int get4Delete(String templateId, WCPDBConnection dbConnection)
    {
		StringBuffer sbQuery = new StringBuffer(400);
		sbQuery.append("SELECT BR_TRIGGERS.TRIGGER_ID,BR_TRIGGERS.TEMPLATE_ID,BIZRULE.* FROM BR_TRIGGERS, BIZRULE ");
		// Triggers are joined to rules on both rule id and version, so each tuple carries the
		// trigger id, the template id and the full rule row.
		sbQuery.append("WHERE BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID AND BR_TRIGGERS.RULE_ID = BIZRULE.RULEID AND BR_TRIGGERS.VERSION = BIZRULE.VERSION");
		try
		{
			XQYSelect oXQYSelect = new XQYSelect(sbQuery.toString());
			oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateId);
			return oXQYSelect.execute(dbConnection);
		}
		catch (SOAPFault e) 
		{
		}
		// A query fault is swallowed and reported as -1.
		return -1;
    }
    /**
     * Returns array of triggers defined for the specified rule.
     * 
     * @param ruleId
     *            The Id of the rule whose triggers need to be obtained.
     *            
     * @param version
     *           the version of the rule whose triggers need to be obtained.
     *            
     * @param dbConnection
     *            The database connection to use.
     * 
     * @return array of triggers if success, <code>null</code> otherwise.
     * 
     */    
    public synchronized RuleTrigger[] getRuleTriggers(String ruleId, String version, WCPDBConnection dbConnection)
    {
        int iResultSet = getTriggers(ruleId, version, dbConnection);
        if(iResultSet == 0)
        {
			return null;
        }
        RuleTrigger[] ruleTriggers = tupleToObjects(iResultSet);
        // The result set is deleted once it has been converted into trigger objects.
        cleanup(new int[]{iResultSet});
        return ruleTriggers;
    }

    /**
     * Converts all the trigger xqy nodes into RuleTrigger objects.
     * 
     * @param iResultSet
     *            A reference to the xqy node containing trigger tuples.
     * 
     * @return An array of RuleTrigger objects.
     */
    public RuleTrigger[] tupleToObjects(int iResultSet)
    {
        if(iResultSet == 0)
        {
        	return null;
        }
        String root = Node.getName(iResultSet);
        int[] iTriggers = Find.match(iResultSet, "<" + root + "><tuple><old><BR_TRIGGERS>");
        // A null match gives null; no matching rows give an empty array.
        if(iTriggers == null)
        {
            return null;
        }
        int noOfTriggers = iTriggers.length;
        RuleTrigger[] ruleTriggers = new RuleTrigger[noOfTriggers];
        for (int i = 0; i < noOfTriggers; i++)
        {
            ruleTriggers[i] = RuleTrigger.xqyToObject(iTriggers[i]);
        }
        return ruleTriggers;
    }    
    
    
    /**
     * Returns the trigger defined for the specified rule on the specified template ID.
     * 
     * @param ruleId
     *            The rule ID on which the trigger is defined.
     * 
     * @param version
     *            The version of the rule on which the trigger is defined.
     * 
     * @param templateId
     *            The ID of the template which is the subject trigger.
     * 
     * @return A trigger defined for the specified template ID in the rule.
     * 
     */
    private int getTrigger(
            String ruleId, 
            float version, 
            long templateId, 
            WCPDBConnection dbConnection)
            throws SOAPFault
    {
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM BR_TRIGGERS WHERE BR_TRIGGERS.RULE_ID = :RULE_ID");
        sbQuery.append(" AND BR_TRIGGERS.VERSION = " + version);
        sbQuery.append(" AND BR_TRIGGERS.TEMPLATE_ID = :TEMPLATE_ID");

        XQYSelect oXQYSelect = new XQYSelect(sbQuery.toString());
        oXQYSelect.setParam("RULE_ID", "BR_TRIGGERS.RULE_ID", ruleId);
        oXQYSelect.setParam("TEMPLATE_ID", "BR_TRIGGERS.TEMPLATE_ID", templateId);

        return Node.duplicate(Find.firstMatch(oXQYSelect.execute(dbConnection), "<dataset><tuple><old><BR_TRIGGER>"));
    }

    /**
     * Not implemented!
     * 
     * @param ruleTrigger
     *            The rule trigger whose parameters need to be validated.
     * 
     * @return Always <code>true</code>
     */
    private boolean validateForInsert(RuleTrigger ruleTrigger)
    {
        // TODO: validate the xml contents of trigger
        // and throw exception if invalid.
        return true;
    }

    /**
     * Not implemented!
     * 
     * @param oldTrigger
     *            The existing rule trigger.
     * @param newTrigger
     *            The rule trigger whose parameters need to be validated.
     * 
     * @return Always <code>true</code>
     */
    private boolean validateForUpdate(RuleTrigger oldTrigger, RuleTrigger newTrigger)
    {
        // TODO: validate the xml contents of trigger
        // and throw exception if invalid.
        return true;
    }

    /**
     * TODO: This method needs to be implemented. Currently it always returns true.
     * 
     * @param ruleTrigger
     *            The rule trigger whose parameters need to be validated.
     * 
     * @return Always <code>true</code>
     */
    boolean validateForDelete(RuleTrigger ruleTrigger)
    {
        // TODO: validate the xml contents of trigger
        // and throw exception if invalid.
        return true;
    }

    /**
     * Destroy the nodes as part of cleanup.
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

}
