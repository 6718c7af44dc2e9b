/*
 * Reads the rule repository and rule engine settings from an XML configuration node once, at
 * construction, into two enum-keyed maps of strings. The constructor finds the component elements
 * under that node. It copies the connection pool component's elements into the repository map, and
 * the "Rule Engine" component's elements, or fixed defaults, into the engine map. It registers the
 * engine settings over JMX when both a managed component and that engine component exist. Callers
 * then read single values through the getters, or call getDsoNode to turn the repository map into
 * a parsed DSO XML node. getConnectUsingDSO decides whether that DSO route applies.
 */
package com.melvirel.bre.repository;

import com.melvirel.bre.engine.RuleEngineProperties;
import com.melvirel.bre.management.JmxManager;
import com.melvirel.bre.util.JMXMessages;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.management.IManagedComponent;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;

public class Configuration
{
    /**
     * Default name compared with each component's name attribute when no pool name has been set.
     */
    public static final String DB_CONNECTION_POOL_NAME = "Rule Repository ConnectionPool";
    public static final String DB_CONNECTION_POOL_DESC = "Rule Repository ConnectionPool";
    /**
     * Name attribute of the component whose elements fill the engine map, and also the name given
     * to the JMX sub-component.
     */
    public static final String COMP_NAME_RULE_ENGINE = "Rule Engine";

    /**
     * Handle of the configuration XML node; 0 means no node, in which case no properties are read
     * and both maps stay empty.
     */
    private int _configurationNode = 0;
    private IManagedComponent _managedComponent = null;
    /**
     * Pool component name to look up; within this class it is only assigned, to
     * DB_CONNECTION_POOL_NAME, while the constructor reads the settings.
     */
    private String m_connectionPoolName;

    private EnumMap<RuleRepositoryProperties, String> ruleRepositoryProperties;
    private EnumMap<RuleEngineProperties, String> ruleEngineProperties;

    /**
     * False until connectUsingDso is called; getConnectUsingDSO consults it only when a managed
     * component exists.
     */
    private boolean useDso;

    /**
     * XPath that selects the component nodes of the configuration.
     */
    private static final String COMPONENT_NODES_XPATH = "self::configuration/component";

    public Configuration(int configurationsNode, IManagedComponent managedComponent)
    {
        _configurationNode = configurationsNode;
        _managedComponent = managedComponent;
        // Both maps must exist before setRuleEngineProperties runs, since it fills them. All
        // reading and JMX registration happen here, so the getters keep returning the values seen
        // at construction.
        ruleRepositoryProperties = new EnumMap<>(RuleRepositoryProperties.class);
        ruleEngineProperties = new EnumMap<>(RuleEngineProperties.class);
        setRuleEngineProperties();
    }

    public int getDsoNode()
    {
        // The DSO text is rebuilt from the repository map on every call, so each call parses a new
        // node.
        String stDSO = makeDSO();
        try
        {
            // The text is parsed into the document that owns the configuration node.
            return Node.getDocument(_configurationNode).parseString(stDSO);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (XMLException e)
        {
            e.printStackTrace();
        }
        // Reached only after a parse failure has been printed, so 0 tells the caller no DSO node
        // was made.
        return 0;
    }

    public IManagedComponent getManagedComponent()
    {
        return _managedComponent;
    }

    private void setRuleEngineProperties()
    {
        int ruleEngineComponentNode = 0;
        if (_configurationNode != 0)
        {
            // Matches the component children of the node itself; the self:: step means nothing
            // matches unless the node is a configuration element.
            int[] componentNodes = RuleXPathUtil.match(_configurationNode,
                COMPONENT_NODES_XPATH);
            if (m_connectionPoolName == null)
            {
                m_connectionPoolName = DB_CONNECTION_POOL_NAME;
            }
            // Yields 0 when no component carries this name; the repository map then stays empty
            // and getRepositoryProperty returns null for every key.
            int conPoolComponentNode = getComponentNode(m_connectionPoolName, componentNodes);
            
            if (conPoolComponentNode > 0)
            {
                setRuleRepositoryProperties(conPoolComponentNode);
            }
            // Looked up in the same component list; only the first component with this name is
            // used.
            ruleEngineComponentNode = getComponentNode(COMP_NAME_RULE_ENGINE, componentNodes);
            if (ruleEngineComponentNode > 0)
            {
                setRuleEngineProperties(ruleEngineComponentNode);
            }
            else
            {
                // The defaults set ruleAudit to "false" and publishAudit to "true". A found
                // component that lacks those elements yields empty strings for both instead.
                setRuleEngineDefaultProperties();
            }
        }
        
        // Registration needs both a managed component and a found engine component, so defaults
        // taken without a component are not registered over JMX.
        if (_managedComponent != null && ruleEngineComponentNode > 0)
        {
            IManagedComponent managementComp = _managedComponent.createSubComponent("RuleRuntimeConfiguration", COMP_NAME_RULE_ENGINE,
                    JMXMessages.RULE_ENGINE_COMPONENT, this);
            registerJMX(managementComp, ruleEngineComponentNode, ruleEngineProperties);
        }
    }

    /**
     * Method to register components and attributes to the JMX server.
     * 
     * @param managedComponent IManagedcomponent that represents the root node containing all the components
     * @param ruleEngineComponentNode Rule Engine components to be registered as JMX components
     * @param ruleEngineProperties EnumMap containing the properties configured for Rule Engine components.
     */
    private void registerJMX(IManagedComponent managedComponent, int ruleEngineComponentNode, EnumMap<RuleEngineProperties, String> ruleEngineProperties)
    {
        // Receives the same engine map this object returns from getRuleEngineProperty.
        JmxManager jmxManager = new JmxManager(managedComponent, ruleEngineComponentNode, ruleEngineProperties);
        jmxManager.registerSettingsAndCounters();
    }

    private void setRuleRepositoryProperties(int conPoolComponentNode)
    {
        // Each lookup matches the element in any namespace and falls back to the last argument
        // when the element is absent; server, default database and XML encoding fall back to empty
        // strings.
        String dbdatasource = Node.getDataElementNS(conPoolComponentNode, "server", "*", "");
        ruleRepositoryProperties.put(RuleRepositoryProperties.DATASOURCE, dbdatasource);
        // Optional settings (user, password, driver name, provider, JDBC driver, connection
        // string) are stored only when present. Their keys otherwise stay absent, so addAttribute
        // leaves the matching DSO attributes out.
        String user = Node.getDataElementNS(conPoolComponentNode, "userName", "*", null);
        if  (user != null)
        {
            ruleRepositoryProperties.put(RuleRepositoryProperties.USERNAME, user);
        }
        String password = Node.getDataElementNS(conPoolComponentNode, "password", "*", null);
        if  (password != null)
        {
            ruleRepositoryProperties.put(RuleRepositoryProperties.PASSWORD, password);
        }
        String defaultDB = Node.getDataElementNS(conPoolComponentNode, "defaultDatabase", "*", "");
        ruleRepositoryProperties.put(RuleRepositoryProperties.DEFAULTDB, defaultDB);
        // The read and write pool limits default to 3 and 7, kept as strings; makeDSO writes them
        // as the read-connections and update-connections text.
        String readconnections = Node.getDataElementNS(conPoolComponentNode, "maximumReadConnections", "*", "3");
        ruleRepositoryProperties.put(RuleRepositoryProperties.READCONNECTIONS, readconnections);
        String updateconnections = Node.getDataElementNS(conPoolComponentNode, "maximumWriteConnections", "*", "7");
        ruleRepositoryProperties.put(RuleRepositoryProperties.UPDATECONNECTIONS, updateconnections);
        // Both caches default to a size of 50 and a refresh interval of 3600.
        String querycachesize = Node.getDataElementNS(conPoolComponentNode, "queryCacheSize", "*", "50");
        ruleRepositoryProperties.put(RuleRepositoryProperties.QUERYCACHESIZE, querycachesize);
        String querycacheRefInterval = Node.getDataElementNS(conPoolComponentNode, "queryCacheRefreshInterval", "*", "3600");
        ruleRepositoryProperties.put(RuleRepositoryProperties.QUERYCACHEREFRESHINTERVAL, querycacheRefInterval);
        String cursorcachesize = Node.getDataElementNS(conPoolComponentNode, "cursorCacheSize", "*", "50");
        ruleRepositoryProperties.put(RuleRepositoryProperties.CURSORCACHESIZE, cursorcachesize);
        String cursorcacheRefInterval = Node.getDataElementNS(conPoolComponentNode, "cursorCacheRefreshInterval", "*", "3600");
        ruleRepositoryProperties.put(RuleRepositoryProperties.CURSORCACHEREFRESHINTERVAL, cursorcacheRefInterval);
        String driverName = Node.getDataElementNS(conPoolComponentNode, "driverName", "*", null);
        if  (driverName != null)
        {
            ruleRepositoryProperties.put(RuleRepositoryProperties.DRIVERNAME, driverName);
        }
        String provider = Node.getDataElementNS(conPoolComponentNode, "provider", "*", null);
        if  (provider != null)
        {
            ruleRepositoryProperties.put(RuleRepositoryProperties.DBPROVIDER, provider);
        }
        String jdbcDriver = Node.getDataElementNS(conPoolComponentNode, "jdbcDriver", "*", null);
        if  (jdbcDriver != null)
        {
            ruleRepositoryProperties.put(RuleRepositoryProperties.JDBCDRIVER, jdbcDriver);
        }
        String connectionString = Node.getDataElementNS(conPoolComponentNode, "connectionString", "*", null);
        if  (connectionString != null)
        {
            ruleRepositoryProperties.put(RuleRepositoryProperties.CONNECTIONSTRING, connectionString);
        }
        String xmlencoding = Node.getDataElementNS(conPoolComponentNode, "xmlEncoding", "*", "");
        ruleRepositoryProperties.put(RuleRepositoryProperties.XMLENCODING, xmlencoding);
        // Defaults to the string "true" and is passed through unchanged as the multibyte DSO
        // attribute.
        String multibyte = Node.getDataElementNS(conPoolComponentNode, "multibyte", "*", "true");
        ruleRepositoryProperties.put(RuleRepositoryProperties.MULTIBYTE, multibyte);
    }

    /**
     * Get the value of the maxDispatcherQueueSize property.
     * 
     * @return The length of the queue.
     */
    public int getDispatcherQueueSize()
    {
        // When a configuration node was given the value is present in both cases: read from the
        // element, or 50000 by default. With node 0 the map is empty, and parseInt(null) throws
        // NumberFormatException, as it does for any non-integer text.
        return Integer.parseInt(ruleEngineProperties.get(
                RuleEngineProperties.MAX_DISPATCHER_QUEUE_SIZE));
    }

    /**
     * Set the rule engine properties.
     * @param ruleEngineComponentNode XML node which contains the rule engine properties.
     */
    private void setRuleEngineProperties(int ruleEngineComponentNode)
    {
        String ruleAudit = Node.getDataElementNS(ruleEngineComponentNode, "ruleAudit", "*", "");
        ruleEngineProperties.put(RuleEngineProperties.RULE_AUDIT, ruleAudit);
        String publishAudit = Node.getDataElementNS(ruleEngineComponentNode, "publishAudit", "*", "");
        ruleEngineProperties.put(RuleEngineProperties.PUBLISH_AUDIT, publishAudit);
        // The thread pool size defaults to 5 and the dispatcher queue size to 50000, the same
        // values setRuleEngineDefaultProperties uses.
        String threadPoolSize = Node.getDataElementNS(ruleEngineComponentNode, "threadPoolSize", "*", "5");
        ruleEngineProperties.put(RuleEngineProperties.THREAD_POOL_SIZE, threadPoolSize);
        String dispatcherQueueSize = Node.getDataElementNS(ruleEngineComponentNode, "maxDispatcherQueueSize", "*", "50000");
        ruleEngineProperties.put(RuleEngineProperties.MAX_DISPATCHER_QUEUE_SIZE, dispatcherQueueSize);
    }

    /**
     * Set the default rule engine properties.
     */
    private void setRuleEngineDefaultProperties()
    {
        // Used only when the configuration node exists but has no "Rule Engine" component.
        ruleEngineProperties.put(RuleEngineProperties.RULE_AUDIT, "false");
        ruleEngineProperties.put(RuleEngineProperties.PUBLISH_AUDIT, "true");
        ruleEngineProperties.put(RuleEngineProperties.THREAD_POOL_SIZE, "5");
        ruleEngineProperties.put(RuleEngineProperties.MAX_DISPATCHER_QUEUE_SIZE, "50000");
    }

    /**
     * This gets the actual component node from the componentNodes array which is matching the
     * componentName.
     * 
     * @param componentName The name of the component to match against
     * @param componentNodes component nodes
     * @return the matching component node, or 0 if none matches
     */
    private static int getComponentNode(String componentName, int[] componentNodes)
    {
        // The first match in array order wins. An empty array or no match yields 0, which callers
        // treat as not found through their > 0 checks.
        for (int i = 0; i < componentNodes.length; i++)
        {
            if (Node.getAttribute(componentNodes[i], "name").equals(componentName))
            {
                return componentNodes[i];
            }
        }
        return 0;
    }

    private String makeDSO()
    {
        // Builds the read and write connection limits, then a dso element whose attributes come
        // from the repository map and which holds the query and cursor cache settings.
        StringBuffer sbDso = new StringBuffer();
        sbDso.append("<configuration>");
        sbDso.append("<update-connections>");
        sbDso.append(ruleRepositoryProperties.get(RuleRepositoryProperties.UPDATECONNECTIONS));
        sbDso.append("</update-connections>");
        sbDso.append("<read-connections>");
        sbDso.append(ruleRepositoryProperties.get(RuleRepositoryProperties.READCONNECTIONS));
        sbDso.append("</read-connections>");
        sbDso.append("<dso");
        // update is always "false"; the other attributes are escaped, and each is omitted when its
        // key is missing from the map.
        sbDso.append(addAttribute("update", "false"));
        sbDso.append(addAttribute("dataSource", ruleRepositoryProperties.get(RuleRepositoryProperties.DATASOURCE)));
        sbDso.append(addAttribute("defaultDB", ruleRepositoryProperties.get(RuleRepositoryProperties.DEFAULTDB)));
        sbDso.append(addAttribute("driver", ruleRepositoryProperties.get(RuleRepositoryProperties.DRIVERNAME)));
        sbDso.append(addAttribute("userId", ruleRepositoryProperties.get(RuleRepositoryProperties.USERNAME)));
        sbDso.append(addAttribute("password", ruleRepositoryProperties.get(RuleRepositoryProperties.PASSWORD)));
        sbDso.append(addAttribute("provider", ruleRepositoryProperties.get(RuleRepositoryProperties.DBPROVIDER)));
        sbDso.append(addAttribute("jdbcDriver", ruleRepositoryProperties.get(RuleRepositoryProperties.JDBCDRIVER)));
        sbDso.append(addAttribute("connectionString", ruleRepositoryProperties.get(RuleRepositoryProperties.CONNECTIONSTRING)));
        sbDso.append(addAttribute("xmlencoding", ruleRepositoryProperties.get(RuleRepositoryProperties.XMLENCODING)));
        sbDso.append(addAttribute("multibyte", ruleRepositoryProperties.get(RuleRepositoryProperties.MULTIBYTE)));
        sbDso.append(">");
        // Each cache is written as a size element followed by a refresh-interval element.
        sbDso.append("<query-cache>");
        sbDso.append("<size>");
        sbDso.append(ruleRepositoryProperties.get(RuleRepositoryProperties.QUERYCACHESIZE));
        sbDso.append("</size>");
        sbDso.append("<refresh-interval>");
        sbDso.append(ruleRepositoryProperties.get(RuleRepositoryProperties.QUERYCACHEREFRESHINTERVAL));
        sbDso.append("</refresh-interval>");
        sbDso.append("</query-cache>");
        sbDso.append("<cursor-cache>");
        sbDso.append("<size>");
        sbDso.append(ruleRepositoryProperties.get(RuleRepositoryProperties.CURSORCACHESIZE));
        sbDso.append("</size>");
        sbDso.append("<refresh-interval>");
        sbDso.append(ruleRepositoryProperties.get(RuleRepositoryProperties.CURSORCACHEREFRESHINTERVAL));
        sbDso.append("</refresh-interval>");
        sbDso.append("</cursor-cache>");
        sbDso.append("</dso>");
        sbDso.append("</configuration>");
        return sbDso.toString();
    }

    private static String addAttribute(String name, String value)
    {
        // Example: ("userId", "a\"b") gives ` userId="a&quot;b"`, with a leading space so results
        // can follow "<dso" directly; a null value gives an empty string.
        return (value == null) ? (""):(" " + name + "=\"" + escapeAttribute(value) + "\"");
    }

    /**
     * Escapes the characters that are not allowed literally inside a double-quoted XML attribute.
     */
    public static String escapeAttribute(String value)
    {
        // & must be replaced first so the entities added by the later replacements are not escaped
        // again: a"b gives a&quot;b, but with & replaced last it would give a&amp;quot;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public String getRuleEngineProperty(RuleEngineProperties property)
    {
        // Returns null for any property not put during construction, for example every property
        // when the configuration node was 0.
        return ruleEngineProperties.get(property);
    }
    
    public String getRepositoryProperty(RuleRepositoryProperties property)
    {
        // Null for optional settings missing from the pool component, and for every key when no
        // pool component was found.
        return ruleRepositoryProperties.get(property);
    }

    /**
     * Check whether a connection to the repository needs to be created using a DSO.
     *
     * @return <code>true</code> if a DSO is needed to connect to the repository, <code>false</code> otherwise.
     */
    public boolean getConnectUsingDSO()
    {
        // Without a managed component the DSO route is chosen whatever connectUsingDso set.
        if(null == _managedComponent)
        {
        	return true;
        }
        return useDso;
    }

    /**
     * Forces the configuration to connect to the repository using a DSO.
     */
    public void connectUsingDso()
    {
        // Changes the result of getConnectUsingDSO only when a managed component was supplied,
        // since without one it already returns true.
        useDso = true;
    }
}
