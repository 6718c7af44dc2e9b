/*
 * Builds an element named after a table inside a caller-supplied Document, and adds one child
 * element per column, named in upper case and holding the value as text. A null or empty value is
 * marked with the attribute null="true" instead. The numeric and boolean overloads convert the
 * value with String.valueOf, and toString serializes the table node.
 */
package com.melvirel.bre.persistence.xqy;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

public class XQYTable
{
    private String _sTableName = "";
    private int _iTableNode = 0;
    private Document _oDocument;
    
    private static final String NULL="null";

    public XQYTable(String sTableName,Document document)
    {
        _oDocument=document;
        _sTableName=sTableName;
        _iTableNode = _oDocument.createElement(sTableName);
    }

    public void setColumn(String sColumnName,String sValue)
    {
        int iColumnNode=0;
        // A null or empty column name adds nothing.
        if(sColumnName==null || sColumnName.equals(""))
            return;

        // An empty string is treated like null, so both produce null="true" rather than an empty
        // text node.
        boolean bNull = null == sValue ? true : sValue.equals("");
        // Column names are upper-cased, so "ruleId" becomes the element RULEID.
        iColumnNode = _oDocument.createElement(sColumnName.toUpperCase(),_iTableNode);

        if (bNull) 
        {
            // bNull is always true at this point, so the attribute value is "true".
            Node.setAttribute(iColumnNode,NULL,""+bNull);
        }
        else {
            _oDocument.createText(sValue,iColumnNode);           
        }
    }
    
    /**
     * String.valueOf never yields an empty string for numbers or booleans, so these overloads
     * always write text; 0, for example, becomes "0".
     */
    public void setColumn(String sColumnName,int sValue)
    {
      setColumn(sColumnName, String.valueOf(sValue));
    }
    
    public void setColumn(String sColumnName,long sValue)
    {
      setColumn(sColumnName, String.valueOf(sValue));
    }
    
    public void setColumn(String sColumnName,double sValue)
    {
      setColumn(sColumnName, String.valueOf(sValue));
    }
    
    public void setColumn(String sColumnName,boolean sValue)
    {
      setColumn(sColumnName, String.valueOf(sValue));
    }

    public int getNode()
    {
        return _iTableNode;
    }

    /**
     * setNode
     * 
     * @return
     * @parm iTableNode - int
     */
    public void setNode(int iTableNode)
    {
        // Later setColumn calls and toString act on the given node, and no element is created
        // here.
        this._iTableNode = iTableNode;
    }

    /**
     * toString
     * 
     * @return 
     */
    public String toString()
    {
        return Node.writeToString(_iTableNode,false);
    }
}
