package com.melvirel.bre.deployment.util;

import com.melvirel.bre.deployment.DeploymentManager;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.StringTokenizer;

/**
 * This class contains all the utility functions that are used during the import/unload operation of
 * rules and rulelibraries.
 *
 *
 */
public final class Utility
{
    /**
     * We instantiate a new document instance as it is used multiple times
     * 
     * @see com.valmeren.xml.nom.Document
     */
    static Document oDoc = DeploymentManager.getDocumentInstance();

    /**
     * This method is used to get the DNS from the OrgDn using the Organization DN.
     * 
     * @param sOrgDn
     *            This is the OrgnaizationDN
     * @return DNS The uniquely identifies a Melvirel Organization
     * 
     */
    public static String getDNS(String sOrgDn)
    {
        String sDns = "";

        /**
         * DNS can be found at the beginning of Organization Dn. First occurs at the beginning,the
         * second takes us to the "dc=" and the third occurence will indicate the DNS name.
         */
        StringTokenizer tokenizer = new StringTokenizer(sOrgDn, ",");

        /**
         * This is used to skip the "o=" part of the organization dn.
         */
        tokenizer.nextElement();

        // Joins the second and third comma-separated parts, e.g. "o=myorg,dc=corp,dc=local" gives
        // "dc=corp,dc=local". Any further parts are dropped; a DN of two parts, such as
        // "o=system,o=melvirel.com", gives its second part.
        sDns = tokenizer.nextElement() + (tokenizer.hasMoreElements() ? "," + tokenizer.nextElement() : "");

        return sDns;
    }

    /**
     * This method is used to retrieve the parent path from the key. It strips the key to the last
     * occurence of "/" and returns the key.
     * 
     * @param sKey
     *            This is the key.
     * @return ParentPath The key is stripped to arrive at the parentpath
     * 
     */
    public static String getParentPathFromKey(String sKey)
    {

        /**
         * Returns the Substring of Key till the last occurence of "/"
         */
        String sParentPath = sKey.substring(0, sKey.lastIndexOf("/"));
        /**
         * If parentPath length found is zero then parentPath is "".
         */
        if (sParentPath.length() == 0)
        {
            sParentPath = "";
        }
        // For "/a/b/c" this returns "/a/b" and for "/a" it returns "". A key without any "/" makes
        // substring throw StringIndexOutOfBoundsException before this point.
        return sParentPath;
    }

    /**
     * This method is used to fetch information about the Error messages from an XQY Request
     * 
     * @param iXQYRequest
     *            This is the XQY Response
     * @return Error Information
     * 
     */
    public static String getErrorMessage(int iXQYRequest)
    {
        String sError = "";
        int[] iErrorTag = RuleXPathUtil.match(iXQYRequest, "//error/elem");
        if (iErrorTag.length > 0)
        {
            for (int i = 0; i < iErrorTag.length; i++)
            {
                // Each message is followed by a space, so the result keeps a trailing space, and
                // an empty element still adds a blank.
                sError += Node.getDataWithDefault(iErrorTag[i], "") + " ";
            }
        }
        // The fallback text is used only when no error/elem node matched; matched nodes with no
        // data yield a string of blanks instead.
        if (sError == null || sError == "")
        {
            sError = "Cause Undetermined. Please refer to the Event Log for more details.";
        }
        return sError;
    }

    /**
     * Builds the update query that inserts the LINK and SECURITY_INFO entries for an entity.
     */
    public static int getSecurityDeployQuery(String sEntityId, String sKey, String sShareName,
        String sShareTo, String sPermission, String sOwnerDn) throws Exception
    {
        // Only this builder recreates the shared document when it is null; the other builders
        // below call oDoc directly and need it to be set already.
        if (oDoc == null)
        {
            oDoc = new Document();
        }
        /**
         * <update> <tuple> <new><LINK/></new> </tuple> <tuple> <new><SECURITY_INFO/></new> </tuple>
         * </update>
         */
        int l_int_securityQuery = oDoc
            .parseString("<update><tuple><new><LINK/></new></tuple><tuple><new><SECURITY_INFO/></new></tuple></update>");

        // LINK and SECURITY_INFO sit in separate tuples of the same update, so one update carries
        // both inserts.
        int l_int_linkNode = RuleXPathUtil.firstMatch(l_int_securityQuery, ".//LINK");
        int l_int_securityNode = RuleXPathUtil.firstMatch(l_int_securityQuery, ".//SECURITY_INFO");

        oDoc.createTextElement("ENTITY_ID", sEntityId, l_int_linkNode);
        oDoc.createTextElement("SHARENAME", sShareName, l_int_linkNode);
        // MAP is the owner DN and the key joined with no separator, so any separator must already
        // end sOwnerDn or start sKey.
        oDoc.createTextElement("MAP", sOwnerDn + sKey, l_int_linkNode);
        // SPACE is always the fixed value "isv", whatever entity is linked.
        oDoc.createTextElement("SPACE", Constants.ISV, l_int_linkNode);

        oDoc.createTextElement("SHARENAME", sShareName, l_int_securityNode);
        oDoc.createTextElement("SHARETO", sShareTo, l_int_securityNode);
        oDoc.createTextElement("PERMISSIONS", sPermission, l_int_securityNode);

        return l_int_securityQuery;
    }

    /**
     * Builds the update query that inserts a SECURITY_INFO entry.
     */
    public static int getSecurityInfoDeployQuery(String sShareName, String sShareTo,
        String sPermission) throws Exception
    {
        /**
         * <update> <tuple> <new><SECURITY_INFO/></new> </tuple> </update>
         */
        int iSecurityInfoQuery = oDoc
            .parseString("<update><tuple><new><SECURITY_INFO/></new></tuple></update>");

        int iSecurityNode = RuleXPathUtil.firstMatch(iSecurityInfoQuery, ".//SECURITY_INFO");
        oDoc.createTextElement("SHARENAME", sShareName, iSecurityNode);
        oDoc.createTextElement("SHARETO", sShareTo, iSecurityNode);
        oDoc.createTextElement("PERMISSIONS", sPermission, iSecurityNode);
        return iSecurityInfoQuery;
    }

    /**
     * Builds the update query that inserts a SECURITYINFO entry granting all accesses.
     */
    public static int getPopulateRuleSecurityQuery(String sUserNumber, String sShareEntity,
        String sShareId, String sShareName) throws Exception
    {
        /**
         * <update> <tuple> <new> <SECURITYINFO/> </new> </tuple> </update>
         */
        int iRuleSecurityQuery = oDoc.parseString("<update><tuple><new>" + "<SECURITYINFO/>"
            + "</new></tuple></update>");

        // The grant is never an ownership grant: ISOWNER is "0" while all nine access flags are
        // set to "1".
        int iSecurityNode = RuleXPathUtil.firstMatch(iRuleSecurityQuery, ".//SECURITYINFO");
        oDoc.createTextElement("SHARETO", sUserNumber, iSecurityNode);
        oDoc.createTextElement("SHAREENTITY", sShareEntity, iSecurityNode);
        oDoc.createTextElement("SHARENAME", sShareName, iSecurityNode);
        oDoc.createTextElement("SHAREID", sShareId, iSecurityNode);
        oDoc.createTextElement("ISOWNER", "0", iSecurityNode);
        oDoc.createTextElement("READACCESS", "1", iSecurityNode);
        oDoc.createTextElement("INSERTACCESS", "1", iSecurityNode);
        oDoc.createTextElement("UPDATEACCESS", "1", iSecurityNode);
        oDoc.createTextElement("DELETEACCESS", "1", iSecurityNode);
        oDoc.createTextElement("CREATEACCESS", "1", iSecurityNode);
        oDoc.createTextElement("EXECUTEACCESS", "1", iSecurityNode);
        oDoc.createTextElement("SUBSCRIBEACCESS", "1", iSecurityNode);
        oDoc.createTextElement("SETRULESACCESS", "1", iSecurityNode);
        oDoc.createTextElement("GENERATEACCESS", "1", iSecurityNode);
        return iRuleSecurityQuery;
    }

    /**
     * Builds the update query that deletes a SECURITYINFO entry.
     */
    public static int getDeleteRuleSecurityQuery(String sUserNumber, String sShareEntity,
        String sShareId, String sShareName) throws Exception
    {
        /**
         * <update> <tuple> <old> <SECURITYINFO/> </old> </tuple> </update>
         */

        int iDeleteRuleSecurityQuery = oDoc
            .parseString("<update><tuple><old><SECURITYINFO/></old></tuple></update>");

        // The delete tuple uses <old> and carries only the four identifying fields, not the access
        // flags written by getPopulateRuleSecurityQuery.
        int iSecurityNode = RuleXPathUtil.firstMatch(iDeleteRuleSecurityQuery, ".//SECURITYINFO");
        oDoc.createTextElement("SHARETO", sUserNumber, iSecurityNode);
        oDoc.createTextElement("SHAREENTITY", sShareEntity, iSecurityNode);
        oDoc.createTextElement("SHARENAME", sShareName, iSecurityNode);
        oDoc.createTextElement("SHAREID", sShareId, iSecurityNode);
        return iDeleteRuleSecurityQuery;
    }

    /**
     * Builds the update query that deletes a SECURITY_INFO entry.
     */
    public static int getSecurityInfoDeleteQuery(String sShareName, String sShareTo)
        throws Exception
    {
        /**
         * <update> <tuple> <old> <SECURITY_INFO/> </old> </tuple> </update>
         */

        int iDeleteSecurityInfoQuery = oDoc
            .parseString("<update><tuple><old><SECURITY_INFO/></old></tuple></update>");

        int iSecurityInfoNode = RuleXPathUtil.firstMatch(iDeleteSecurityInfoQuery,
            "//SECURITY_INFO");
        oDoc.createTextElement("SHARENAME", sShareName, iSecurityInfoNode);
        oDoc.createTextElement("SHARETO", sShareTo, iSecurityInfoNode);
        return iDeleteSecurityInfoQuery;
    }

    /**
     * Builds the update query that deletes a LINK entry.
     */
    public static int getSecurityLinkDeleteQuery(String sShareName) throws Exception
    {

        /**
         * <update> <tuple> <old> <LINK/> </old> </tuple> </update>
         */
        int iDeleteSecurityLinkQuery = oDoc
            .parseString("<update><tuple><old><LINK/></old></tuple></update>");
        // SHARENAME is the only field given to identify the LINK row to delete.
        oDoc.createTextElement("SHARENAME", sShareName,
            RuleXPathUtil.firstMatch(iDeleteSecurityLinkQuery, ".//LINK"));
        return iDeleteSecurityLinkQuery;
    }

    /**
     * This is a utility function used to convert the roledn to a common format.
     * 
     * @param sOldRoleDN
     *            The role's dn to be converted.
     * @param sIsvName
     *            Name of ISV, which will be in format cn=<isvName>.
     * @param sDns
     *            DNS of the organization <dc=<orgname>,dc=<domain>.
     * @return The converted role dn, or an empty string if no role dn is given.
     */
    public static String convertRoleDN(String sOldRoleDN, String sIsvName, String sDns)
    {

        String stConvertedDN = "";
        // A null role DN yields an empty string; an empty non-null one throws
        // NoSuchElementException.
        if (sOldRoleDN != null)
        {
            StringTokenizer oStringTokenizer = new StringTokenizer(sOldRoleDN, ",");
            // Keeps only the first part of the role DN and rebuilds the rest, e.g.
            // "cn=Admin,cn=OldIsv,o=org" with sIsvName "NewIsv" and sDns "dc=corp,dc=local" gives
            // "cn=Admin,cn=NewIsv,dc=corp,dc=local". The "cn=" prefix is added here, so sIsvName
            // is the bare name.
            stConvertedDN = oStringTokenizer.nextElement() + ",cn=" + sIsvName + "," + sDns;
        }
        return stConvertedDN;

    }

}
