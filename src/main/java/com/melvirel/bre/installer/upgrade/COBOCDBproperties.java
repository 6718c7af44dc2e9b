/*
 * Reads the key/value properties of a COBOC processor configuration and turns the database-related
 * ones into a connection pool component element. getCobocProperties collects the properties from
 * the configuration XML. getJMXComponentForConnectionPool then Base64-encodes the password unless
 * the properties mark it as already encoded. It writes one child element per mapped key that has a
 * value, using the shared processorDBProperties table to pick each element name.
 */
package com.melvirel.bre.installer.upgrade;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import java.util.Base64;

/**
 * 
 * This utility class implements getting configuration parameters
 * from the COBOC Soap processor configuration. 
 * 
 */
public final class COBOCDBproperties
{
    /**
     * Maps each COBOC property key to the element name it gets inside the connection pool
     * component. Only keys listed here are copied; any other property, such as
     * coboc.encodedPassword or coboc.rules.enable, never reaches the component. The table is
     * public and mutable, so entries added elsewhere also become output elements.
     */
    public static Hashtable<String, String> processorDBProperties = new Hashtable<String, String>();

    //maps the coboc property keys to the element names of the connection pool component
    static
    {
            processorDBProperties.put("coboc.dbuser", "userName");
            processorDBProperties.put("coboc.dbpassword", "password");
            processorDBProperties.put("coboc.defaultDB", "defaultDatabase");
            processorDBProperties.put("coboc.XQYDBdriver", "driverName");
            processorDBProperties.put("coboc.jdbcDriver", "jdbcDriver");
            processorDBProperties.put("coboc.connectionString", "connectionString");
            processorDBProperties.put("coboc.dbdatasource", "server");
            processorDBProperties.put("coboc.dbprovider", "provider");
            processorDBProperties.put("coboc.querycachesize", "queryCacheSize");
            processorDBProperties.put("coboc.querycacheRefInterval", "queryCacheRefreshInterval");
            processorDBProperties.put("coboc.cursorcachesize", "cursorCacheSize");
            processorDBProperties.put("coboc.cursorcacheRefInterval", "cursorCacheRefreshInterval");
            processorDBProperties.put("coboc.updateconnections", "maximumWriteConnections");
            processorDBProperties.put("coboc.readconnections", "maximumReadConnections");
            processorDBProperties.put("coboc.os", "operatingsystem");
            processorDBProperties.put("coboc.multibyte", "multibyte");
            processorDBProperties.put("coboc.xmlencoding", "xmlEncoding");
    }

    /**
     * Returns the original coboc soap processor configuration properties
     * @param iConfig coboc soap processor configuration node
     */
    public static Properties getCobocProperties(int iConfig) 
    {
        Properties properties = new Properties();
        
        // Finds every property element under a coboc element anywhere in the configuration. Each
        // match is expected to hold a key child and a value child.
        int[] cobocproperties = Find.match(iConfig,"?<coboc><property>");
        for(int i=0;i<cobocproperties.length;i++)
        {
            String key = Node.getDataWithDefault(Find.firstMatch(cobocproperties[i],"<><key>"),null);
            if(key !=null)
            {
                String value = Node.getDataWithDefault(Find.firstMatch(cobocproperties[i],"<><value>"),null);
                if(value !=null)
                {
                    // A property is kept only when both key and value have data, since null is the
                    // default for missing text. When a key repeats, setProperty overwrites it, so
                    // the last occurrence wins.
                    properties.setProperty(key,value);
                }
            }
        }
        return properties;
    }
    
    /**
     * Converts the original component configuration to RuleEngine Connection pool JMX connection configuration.
     * @param doc document to be used for XML generation.
     * @param cobocproperties
     */
    
    public static int getJMXComponentForConnectionPool(Document doc,Properties cobocproperties)
    {
        // - component block
        int component = doc.createElement("component");
       
        // The password is encoded unless coboc.encodedPassword is "true" in any letter case; a
        // missing flag counts as not encoded. The encoded value is written back into the caller's
        // Properties, so that object is changed as a side effect.
        String isPwdEncoded = cobocproperties.getProperty("coboc.encodedPassword");
        if(!"true".equalsIgnoreCase(isPwdEncoded))
        {
            String pwd = cobocproperties.getProperty("coboc.dbpassword");
            if(pwd != null && !"".equals(pwd))
            {
                pwd = getEncodedString(pwd);
                if(pwd!=null)
                    cobocproperties.setProperty("coboc.dbpassword", pwd);
            }    
        }
        
        // Hashtable key enumeration follows hash order, not insertion order, so the order of the
        // generated child elements is unspecified. Keys with no value in cobocproperties produce
        // no element at all.
        Enumeration<String> keys = processorDBProperties.keys();
        while (keys.hasMoreElements())
        {
            String keyName = keys.nextElement();
            
            String elementName = processorDBProperties.get(keyName);
            
            String value = cobocproperties.getProperty(keyName);
            if(value != null)
                Node.createTextElement(elementName, value, component);
        }
        
        return component;
    }
    
    private static String getEncodedString(String str)
    {
        
        if(str.equals(""))
        {
            return null;
        }
        
        // The MIME encoder inserts the platform line separator every 76 output characters, which
        // is every 57 input bytes. A 6-byte password gives 8 Base64 characters and no separator,
        // while a 60-byte one wraps onto a second line.
        Base64.Encoder encoder = Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
        String encodedStr = null;
        try
        {
            encodedStr = encoder.encodeToString(str.getBytes("UTF8"));
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
        return encodedStr;
    }
}
