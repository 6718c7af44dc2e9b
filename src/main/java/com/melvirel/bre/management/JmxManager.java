package com.melvirel.bre.management;

import com.melvirel.bre.core.nat.ActionManager;
import com.melvirel.bre.engine.RuleEngineProperties;
import com.melvirel.bre.util.JMXMessages;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ISettingsCollection;
import com.valmeren.xml.nom.Node;

import java.util.EnumMap;

/**
 * The JmxManager class is used to set properties on beans and also to register settings or counters with JMX.
 *
 */
public class JmxManager
{
    /**
     * The base path of the configuration settings.
     */
    private final String path = "SPConf:<configurations><configuration>";
    
    /**
     * The IManagedComponent for managing settings and counters of the RuleEngine bean.
     */
    private IManagedComponent managedComponent;
    
    /**
     * The rule engine component node.
     */
    private int ruleEngineComponentNode;
    
    /**
     * The various configurable properties of rule engine.
     */
    private EnumMap<RuleEngineProperties, String> ruleEngineProperties;
    
    private ActionManager actionManager = null;

    /**
     * Intialize the properties.
     *
     * @param managedComponent The IManagedComponent instance that will be used to register settings and counters.
     * @param ruleEngineComponentNode The rule engine component node.
     * @param ruleEngineProperties The configurable properties of the rule engine.
     */
    public JmxManager(IManagedComponent managedComponent, int ruleEngineComponentNode, 
                      EnumMap<RuleEngineProperties, String> ruleEngineProperties)
    {
        this.managedComponent = managedComponent;
        this.ruleEngineComponentNode = ruleEngineComponentNode;
        this.ruleEngineProperties = ruleEngineProperties;
        // MAX_DISPATCHER_QUEUE_SIZE must be present and numeric, or construction fails with
        // NumberFormatException. The same value is parsed again when its setting is defined.
        int maxDispatcherQueueSize = new Integer(ruleEngineProperties.get(RuleEngineProperties.MAX_DISPATCHER_QUEUE_SIZE));
        // The queue size reaches the ActionManager only here, at construction. Later changes to
        // the map do not reach it.
        actionManager = ActionManager.getInstance(maxDispatcherQueueSize);
    }
    
    /**
     * Register settings and counters with JMX to show them in Melvirel manager.
     */
    public void registerSettingsAndCounters()
    {
        registerSettings();
        registerCounters();
    }
    
    /**
     * Register settings to handle them with JMX.
     */
    private void registerSettings()
    {
        defineSettingForThreadPoolSize();
        defineSettingForRuleAudit();
        defineSettingForPublishAudit();
        defineSettingForMaxDispatcherQueueSize();
    }
    
    private void defineSettingForThreadPoolSize()
    {
        String path = this.path + "<threadPoolSize>";
        ISettingsCollection settingsCollection = managedComponent.getSettingsCollection();
        // The name matches the getThreadPoolSize/setThreadPoolSize pair on this object, which is
        // passed as the target. Renaming either side breaks the binding.
        settingsCollection.defineHotSetting("threadPoolSize", JMXMessages.THREAD_POOL_SIZE, null, this, path);
    }
    
    private void defineSettingForRuleAudit()
    {
        ISettingsCollection settingsCollection = managedComponent.getSettingsCollection();
        int ruleAudit = Node.getElement(ruleEngineComponentNode, "ruleAudit");
        // The ruleAudit setting is defined only when the component configuration has a ruleAudit
        // element. publishAudit is always defined.
        if (ruleAudit > 0)
        {
            String path = "SPConf:<configurations><configuration><ruleAudit>";
            settingsCollection.defineColdSetting("ruleAudit", JMXMessages.RULE_AUDIT, path, false);
        }
    }
    
    private void defineSettingForPublishAudit()
    {
        ISettingsCollection settingsCollection = managedComponent.getSettingsCollection();
        String path = "SPConf:<configurations><configuration><publishAudit>";
        settingsCollection.defineColdSetting("publishAudit", JMXMessages.PUBLISH_AUDIT, path, false);
    }
    
    private void defineSettingForMaxDispatcherQueueSize()
    {
        ISettingsCollection settingsCollection = managedComponent.getSettingsCollection();
        int maxDispatcherQueueSize =
            Integer.parseInt(ruleEngineProperties.get(RuleEngineProperties.MAX_DISPATCHER_QUEUE_SIZE));
        // Defined with the parsed int, while getMaxDispatcherQueueSize returns the raw string from
        // the map.
        settingsCollection.defineColdSetting("maxDispatcherQueueSize", JMXMessages.MAX_DISPATCHER_QUEUE_SIZE,
                                             "SPConf:<configurations><configuration><maxDispatcherQueueSize>",
                                             maxDispatcherQueueSize);
    }
    
    /**
     * Register counters to handle them with JMX.
     */
    private void registerCounters()
    {
        registerDispatcherQueueSize();
    }

    private void registerDispatcherQueueSize()
    {
        String name = "dispatcherQueueSize";
        // The property name dispatcherQueueSize resolves to getDispatcherQueueSize on this object,
        // which reads the live size from the ActionManager.
        managedComponent.createPropertyBasedValueCounter(name, JMXMessages.DISPATCHER_QUEUE_SIZE,
                                                         name, this);
    }    
        
    public void setThreadPoolSize(String threadPoolSize)
    {
        // The map is updated only after the ActionManager accepts the value. If the call throws,
        // getThreadPoolSize keeps reporting the old size.
        actionManager.setThreadPoolSize(threadPoolSize);
        ruleEngineProperties.remove(RuleEngineProperties.THREAD_POOL_SIZE);
        ruleEngineProperties.put(RuleEngineProperties.THREAD_POOL_SIZE, threadPoolSize);
    }
    
    public String getThreadPoolSize()
    {
        return ruleEngineProperties.get(RuleEngineProperties.THREAD_POOL_SIZE);
    }
    
    public int getDispatcherQueueSize()
    {
        return actionManager.getDispatcherQueueSize();
    }
    
    public String getMaxDispatcherQueueSize()
    {
        return ruleEngineProperties.get(RuleEngineProperties.MAX_DISPATCHER_QUEUE_SIZE);
    }
}
