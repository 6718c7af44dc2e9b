// Replaces the platform's com.valmeren.contentmanagement.db.DatabaseDetails. Working replacement:
// the database settings a package's <databaseConfig> prompt holds: vendor (default MYSQL), server
// (host:port), database, username, password, and optionally driverName, provider, jdbcDriver and
// connectionString (default jdbc:mariadb://server/database).
package com.valmeren.contentmanagement.db;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DatabaseDetails
{
    private final int config;

    /** Takes the <databaseConfig> node, or a node holding one. */
    public DatabaseDetails(int databaseConfigNode) throws Exception
    {
        config = "databaseConfig".equals(Node.getLocalName(databaseConfigNode)) ? databaseConfigNode
            : Find.firstMatch(databaseConfigNode, "?<databaseConfig>");
        if (config <= 0)
        {
            throw new Exception("No <databaseConfig> in the prompts");
        }
    }

    protected String value(String name, String defaultValue)
    {
        String value = Node.getDataElement(config, name, "").trim();
        return value.isEmpty() ? defaultValue : value;
    }

    public String getDBVendor()
    {
        return value("vendor", "MYSQL");
    }

    public String getDBServer()
    {
        return value("server", null);
    }

    public String getDefaultDB()
    {
        return value("database", null);
    }

    public String getDBUser()
    {
        return value("username", null);
    }

    protected String getDBPassword()
    {
        return value("password", "");
    }

    /** The password in the encoded (Base64) form a connection pool configuration keeps. */
    public String getUserEncodedPwd()
    {
        return Base64.getEncoder().encodeToString(getDBPassword().getBytes(StandardCharsets.UTF_8));
    }

    public String getDBDriver()
    {
        return value("driverName", null);
    }

    public String getDBProvider()
    {
        return value("provider", null);
    }

    public String getJDBCDriver()
    {
        return value("jdbcDriver", "org.mariadb.jdbc.Driver");
    }

    public String getConnectionString()
    {
        return value("connectionString", "jdbc:mariadb://" + getDBServer() + "/" + getDefaultDB());
    }
}
