/*
 * Builds RuleGroup objects from parsed XML nodes, which are passed around as integer handles. The
 * source is either a request node, which is validated according to the operation type, or a query
 * result that uses upper-case element names. xmlToObject fills a missing owner, id, priority and
 * org context from the operation type and the caller's user and organization, and rejects bad
 * input with IllegalArgumentException. xqyToObject turns any failure into a null result.
 * isSequence checks that a node's children follow RuleGroup.RULEGROUPCOLUMNS in order.
 */
package com.melvirel.bre.persistence;

import com.melvirel.bre.base.RuleGroup;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Node;

/**
 * Helper class to convert an xml rule group request object into a rule group object, validating
 * the request on the way.
 */

public class RuleGroupMarshaller
{

    /**
     * These are the operation codes for xmlToObject. Only INSERT and UPDATE relax its checks; READ
     * and DELETE take the strict branches.
     */
    public static final int READ = 0;

    public static final int INSERT = 1;

    public static final int UPDATE = 2;

    public static final int DELETE = 4;

    /**
     * Converts an xml rule group request into a rule group object.
     * 
     * @param iXmlObject
     * @param iOperationType
     * @param sUserName
     * @param stOrganization
     * @return RuleGroup
     * @throws IllegalArgumentException
     */
    public static RuleGroup xmlToObject(int iXmlObject, int iOperationType, String sUserName, String stOrganization)
        throws IllegalArgumentException
    {
        RuleGroup oRuleGroup = null;
        String lRuleGroupID = null;
        String sRuleGroupName = null;
        // When the owner is absent or empty, INSERT and UPDATE use sUserName as the owner, while
        // READ and DELETE reject the request.
        String sRuleGroupOwner = Node.getDataElementNS(iXmlObject, "rulegroupowner", "*", null);
        if (sRuleGroupOwner == null || "".equals(sRuleGroupOwner))
        {
            if (iOperationType == INSERT || iOperationType == UPDATE)
            {
                sRuleGroupOwner = sUserName;
            }
            else
            {
                throw new IllegalArgumentException("Invalid or Missing RuleGroupOwner");
            }
        }
        String sRuleGroupDescription = null;
        int iRuleGroupPriority = 0;

        String stRuleGroupId = Node.getDataElementNS(iXmlObject, "rulegroupid", "*", null);

        // Only INSERT may omit the id, and then it gets a freshly created GUID. Every other
        // operation must supply an existing id.
        if (iOperationType == INSERT)
        {
            if (stRuleGroupId == null || stRuleGroupId.equals(""))
            {
                lRuleGroupID = Native.createGuid().toString();
            }
            else
                lRuleGroupID = stRuleGroupId;
        }
        else
        {
            if (stRuleGroupId == null || stRuleGroupId.equals(""))
                throw new IllegalArgumentException("Missing RuleGroupId");
            else
                lRuleGroupID = stRuleGroupId;
        }

        sRuleGroupName = Node.getDataElementNS(iXmlObject, "rulegroupname", "*", null);
        // A name of whitespace only is as invalid as an empty one.
        if (sRuleGroupName == null)
        {
            throw new IllegalArgumentException("Missing RuleGroupName");
        }
        else if (sRuleGroupName.trim().equals(""))
        {
            throw new IllegalArgumentException("Invalid RuleGroupName");
        }
        // The name is stored trimmed, so "  Pricing " becomes "Pricing".
        sRuleGroupName = sRuleGroupName.trim();

        // An empty description is stored as null rather than as an empty string; any other
        // description is trimmed.
        sRuleGroupDescription = Node.getDataElementNS(iXmlObject, "rulegroupdescription", "*", "");
        if (sRuleGroupDescription == null)
            throw new IllegalArgumentException("Missing RuleGroupDiscription");
        else if (sRuleGroupDescription.equals(""))
            sRuleGroupDescription = null;
        else
            sRuleGroupDescription = sRuleGroupDescription.trim();

        String sRuleGroupPriority = Node.getDataElementNS(iXmlObject, "rulegrouppriority", "*", null);
        try
        {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text. So a missing or bad priority such as "high" defaults to 5 on INSERT and is
            // rejected on any other operation.
            iRuleGroupPriority = Integer.parseInt(sRuleGroupPriority);
        }
        catch (NumberFormatException oNumForEx)
        {
            if (iOperationType == INSERT)
            {
                iRuleGroupPriority = 5;
            }
            else
            {
                throw new IllegalArgumentException("Invalid RuleGroupPriority");
            }
        }
        catch (NullPointerException oNullPtEx)
        {
            // priority stays 0
        }

        // When the request has no org context, the caller's organization is used instead.
        String sOrgContext = Node.getDataElementNS(iXmlObject, "orgcontext", "*", null);
        if (sOrgContext == null || sOrgContext.equals(""))
        {
            sOrgContext = stOrganization;
        }

        oRuleGroup = new RuleGroup(lRuleGroupID, sRuleGroupName, sRuleGroupOwner, sRuleGroupDescription, iRuleGroupPriority);
        oRuleGroup.setOrgContext(sOrgContext);
        // The source node handle is kept on the rule group, so it stays tied to the request that
        // built it.
        oRuleGroup.setNomNode(iXmlObject);
        return oRuleGroup;
    }

    /**
     * Method to convert an XQY query to a rule group object.
     * 
     * @param iNode
     * @return RuleGroup Either null or the converted rule group
     */
    public static RuleGroup xqyToObject(int iNode)
    {
        // Only the first RULEGROUP element anywhere under iNode is read, and its child names are
        // looked up in upper case.
        int iRuleGroupNode = RuleXPathUtil.firstMatch(iNode, "//RULEGROUP");
        RuleGroup oRuleGroup = null;
        String lRuleGroupID = null;
        String sRuleGroupName = null;
        String sRuleGroupOwner = null;
        String sOrgContext = null;
        String sRuleGroupDescription = null;
        int iRuleGroupPriority = 0;

        try
        {
            lRuleGroupID = Node.getDataElementNS(iRuleGroupNode, "rulegroupid".toUpperCase(), "*", null);
            sRuleGroupName = Node.getDataElementNS(iRuleGroupNode, "rulegroupname".toUpperCase(), "*", null);
            sRuleGroupOwner = Node.getDataElementNS(iRuleGroupNode, "rulegroupowner".toUpperCase(), "*", null);
            sOrgContext = Node.getDataElementNS(iRuleGroupNode, "orgcontext".toUpperCase(), "*", null);
            sRuleGroupDescription = Node.getDataElementNS(iRuleGroupNode, "rulegroupdescription".toUpperCase(), "*",
                                                          "");
            // A missing or non-numeric priority, like any other exception in this block, leaves
            // oRuleGroup null, so callers must check for null.
            iRuleGroupPriority = Integer.parseInt(Node.getDataElementNS(iRuleGroupNode, "rulegrouppriority"
                .toUpperCase(), "*", null));

            oRuleGroup = new RuleGroup(lRuleGroupID, sRuleGroupName, sRuleGroupOwner, sRuleGroupDescription, iRuleGroupPriority);
            oRuleGroup.setOrgContext(sOrgContext);
        }
        catch (Exception e)
        {
            //Simply return null.
        }
        return oRuleGroup;
    }

    /**
     * Converts an object to xml. Always returns 1.
     * 
     * @param object
     * @return int
     */
    public static int objectToXml(Object object)
    {
        return 1;
    }

    /**
     * Checks whether the children of the node follow the rule group column order.
     */
    public boolean isSequence(int iXmlObject)
        throws Exception
    {
        // The child count must equal the number of columns, otherwise IllegalArgumentException is
        // thrown. For example, a node with 2 children fails this way against 3 columns.
        int numOfDataMembers = Node.getNumChildren(iXmlObject);
        int numOfColumns = RuleGroup.RULEGROUPCOLUMNS.length;
        if (numOfColumns == numOfDataMembers)
        {
            int iDataMember = Node.getFirstChildElement(iXmlObject);
            for (int i = 0; i < numOfColumns; i++)
            {
                // Names are compared case-insensitively and position by position. The first
                // mismatch returns false without looking at later children.
                if (!RuleGroup.RULEGROUPCOLUMNS[i].equalsIgnoreCase(Node.getName(iDataMember)))
                {
                    return false;
                }
                else
                {
                    iDataMember = Node.getNextElement(iDataMember);
                }
            }
            return true;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
}
