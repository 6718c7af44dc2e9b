/*
 * Builds a Configuration from a processor configuration document, once loaded from the shipped
 * file and once parsed from an inline string, and checks what its getters return. The first test
 * reads repository properties and the dso element under the node from getDsoNode. The second shows
 * that values inside the component named Rule Engine are returned, that an unset key comes back
 * empty or as a default, and that the dispatcher queue size is read as an int.
 */
package com.melvirel.bre.repository;

import static org.junit.Assert.assertEquals;

import com.melvirel.bre.engine.RuleEngineProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import org.junit.Test;

/**
 * The processor configuration as RuleService.open hands it to Configuration.
 */
public class ConfigurationTest
{
    @Test
    public void shippedConfigurationGivesPoolSettingsAndDso() throws Exception
    {
        // Both tests pass null as the second constructor argument, so every value asserted comes
        // from the document or from built-in defaults.
        Configuration config = new Configuration(new Document().load("config/ruleservice.xml"), null);
        assertEquals("ruleengine", config.getRepositoryProperty(RuleRepositoryProperties.DEFAULTDB));
        assertEquals("bre", config.getRepositoryProperty(RuleRepositoryProperties.USERNAME));
        assertEquals("50", config.getRepositoryProperty(RuleRepositoryProperties.QUERYCACHESIZE));
        // getDsoNode gives a node whose child element dso carries the connection attributes; the
        // XML library here addresses nodes by int handle.
        int dso = Node.getElement(config.getDsoNode(), "dso");
        assertEquals("127.0.0.1:3306", Node.getAttribute(dso, "dataSource"));
        assertEquals("jdbc:mariadb://127.0.0.1:3306/ruleengine", Node.getAttribute(dso, "connectionString"));
    }

    @Test
    public void ruleEngineComponentOverridesDefaults() throws Exception
    {
        Configuration config = new Configuration(new Document().parseString("<configuration>"
                + "<component name=\"Rule Engine\"><ruleAudit>true</ruleAudit><maxDispatcherQueueSize>10</maxDispatcherQueueSize>"
                + "</component></configuration>"), null);
        assertEquals("true", config.getRuleEngineProperty(RuleEngineProperties.RULE_AUDIT));
        assertEquals("", config.getRuleEngineProperty(RuleEngineProperties.PUBLISH_AUDIT));
        assertEquals("5", config.getRuleEngineProperty(RuleEngineProperties.THREAD_POOL_SIZE));
        assertEquals(10, config.getDispatcherQueueSize());
    }
}
