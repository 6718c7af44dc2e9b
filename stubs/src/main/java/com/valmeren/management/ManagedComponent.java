// Replaces the vendor platform's management implementation behind IManagedComponent and
// ISettingsCollection (plain stand-in): each component is a DynamicMBean in the platform
// MBeanServer (domain com.valmeren). A hot setting reads and writes live through
// target.get/set<Name>(String); a cold setting is stored in the processor configuration file at
// its path and takes effect at the next start; a counter reads target.get<Property>().
package com.valmeren.management;

import com.valmeren.localization.message.Message;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.xpath.XPath;

import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagedComponent implements IManagedComponent, ISettingsCollection, DynamicMBean
{
    /** One attribute of the MBean: a hot or cold setting, or a counter. */
    private static class Item
    {
        String kind; // "hot", "cold" or "counter"
        String description;
        Object target;
        String property;
        String path;
        String value;
    }

    private final String name;
    private final String description;
    private final int configuration;
    private final String configFile;
    private final ObjectName objectName;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final List<ManagedComponent> subComponents = new ArrayList<>();

    /** The root component of a processor, whose configuration lives in configFile. */
    public ManagedComponent(String name, int configuration, String configFile) throws Exception
    {
        this(name, "SOAP processor " + name, configuration, configFile,
             new ObjectName("com.valmeren:type=Processor,name=" + ObjectName.quote(name)));
    }

    private ManagedComponent(String name, String description, int configuration, String configFile, ObjectName objectName) throws Exception
    {
        this.name = name;
        this.description = description;
        this.configuration = configuration;
        this.configFile = configFile;
        this.objectName = objectName;
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        if (server.isRegistered(objectName))
        {
            server.unregisterMBean(objectName);
        }
        server.registerMBean(this, objectName);
    }

    @Override
    public int getConfiguration()
    {
        return configuration;
    }

    @Override
    public IManagedComponent createSubComponent(String subName, String displayName, Message subDescription, Object managedObject)
    {
        try
        {
            // A sub-component's settings live in the <component> of the configuration named like it.
            int own = XPath.getFirstMatch("component[@name='" + displayName + "']", null, configuration);
            ManagedComponent sub = new ManagedComponent(subName, displayName + ": " + subDescription.format(), own != 0 ? own : configuration, configFile,
                new ObjectName(objectName.getCanonicalName() + ",component=" + ObjectName.quote(subName)));
            subComponents.add(sub);
            return sub;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot register the managed component " + subName, e);
        }
    }

    @Override
    public ISettingsCollection getSettingsCollection()
    {
        return this;
    }

    @Override
    public void createPropertyBasedValueCounter(String counterName, Message counterDescription, String propertyName, Object target)
    {
        Item item = new Item();
        item.kind = "counter";
        item.description = counterDescription.format();
        item.target = target;
        item.property = propertyName;
        items.put(counterName, item);
    }

    @Override
    public void defineHotSetting(String settingName, Message settingDescription, Object defaultValue, Object target, String path)
    {
        Item item = new Item();
        item.kind = "hot";
        item.description = settingDescription.format();
        item.target = target;
        item.property = settingName;
        item.path = path;
        items.put(settingName, item);
    }

    @Override
    public void defineColdSetting(String settingName, Message settingDescription, String path, Object defaultValue)
    {
        Item item = new Item();
        item.kind = "cold";
        item.description = settingDescription.format() + " (applied at the next start)";
        item.path = path;
        item.value = Node.getDataWithDefault(findPath(path, false), String.valueOf(defaultValue));
        items.put(settingName, item);
    }

    /** Unregisters this component and its sub-components. */
    public void unregister()
    {
        for (ManagedComponent sub : subComponents)
        {
            sub.unregister();
        }
        try
        {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        }
        catch (Exception e)
        {
            // already gone
        }
    }

    /**
     * The node a setting path such as "SPConf:<configurations><configuration><ruleAudit>" names.
     * The leading <configurations><configuration> steps name the configuration node of this
     * component; the rest descend from it, created when asked to.
     */
    private int findPath(String path, boolean create)
    {
        String steps = path.substring(path.indexOf(':') + 1);
        List<String> names = new ArrayList<>(List.of(steps.substring(1, steps.length() - 1).split("><")));
        if (!names.isEmpty() && "configurations".equals(names.get(0))) names.remove(0);
        if (!names.isEmpty() && "configuration".equals(names.get(0))) names.remove(0);
        int node = configuration;
        for (String step : names)
        {
            int next = Node.getElement(node, step);
            if (next == 0)
            {
                if (!create) return 0;
                next = Node.createElement(step, node);
            }
            node = next;
        }
        return node;
    }

    private static Method method(Object target, String name, Class<?>... parameters) throws AttributeNotFoundException
    {
        try
        {
            return target.getClass().getMethod(name, parameters);
        }
        catch (NoSuchMethodException e)
        {
            throw new AttributeNotFoundException(target.getClass().getName() + " has no " + name);
        }
    }

    private static String capitalized(String s)
    {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException
    {
        Item item = items.get(attribute);
        if (item == null) throw new AttributeNotFoundException(attribute);
        if ("cold".equals(item.kind)) return item.value;
        try
        {
            return String.valueOf(method(item.target, "get" + capitalized(item.property)).invoke(item.target));
        }
        catch (InvocationTargetException e)
        {
            throw new MBeanException((Exception) e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new MBeanException(e);
        }
    }

    @Override
    public synchronized void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException
    {
        Item item = items.get(attribute.getName());
        if (item == null || "counter".equals(item.kind)) throw new AttributeNotFoundException(attribute.getName() + " is not a setting");
        String value = String.valueOf(attribute.getValue());
        try
        {
            if ("hot".equals(item.kind))
            {
                method(item.target, "set" + capitalized(item.property), String.class).invoke(item.target, value);
            }
            else
            {
                int node = findPath(item.path, true);
                Node.setDataElement(Node.getParent(node), Node.getLocalName(node), value);
                try (FileOutputStream out = new FileOutputStream(configFile))
                {
                    out.write(Node.writeToString(Node.getRoot(configuration), true).getBytes(StandardCharsets.UTF_8));
                }
                item.value = value;
            }
        }
        catch (InvocationTargetException e)
        {
            throw new MBeanException((Exception) e.getCause());
        }
        catch (Exception e)
        {
            throw new MBeanException(e);
        }
    }

    @Override
    public AttributeList getAttributes(String[] attributes)
    {
        AttributeList list = new AttributeList();
        for (String attribute : attributes)
        {
            try
            {
                list.add(new Attribute(attribute, getAttribute(attribute)));
            }
            catch (Exception e)
            {
                // left out, as the MBean contract asks
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes)
    {
        AttributeList set = new AttributeList();
        for (Attribute attribute : attributes.asList())
        {
            try
            {
                setAttribute(attribute);
                set.add(attribute);
            }
            catch (Exception e)
            {
                // left out, as the MBean contract asks
            }
        }
        return set;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException
    {
        throw new MBeanException(new UnsupportedOperationException(actionName));
    }

    @Override
    public synchronized MBeanInfo getMBeanInfo()
    {
        List<MBeanAttributeInfo> attributes = new ArrayList<>();
        for (Map.Entry<String, Item> e : items.entrySet())
        {
            boolean writable = !"counter".equals(e.getValue().kind);
            attributes.add(new MBeanAttributeInfo(e.getKey(), String.class.getName(), e.getValue().description, true, writable, false));
        }
        return new MBeanInfo(getClass().getName(), description + " (" + name + ")",
                             attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);
    }
}
