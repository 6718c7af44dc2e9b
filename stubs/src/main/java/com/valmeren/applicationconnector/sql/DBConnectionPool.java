// Replaces the vendor platform's com.valmeren.applicationconnector.sql.DBConnectionPool.
// Working replacement over JDBC: lends read connections (autocommit on) and write connections
// (autocommit off, ended by commitCurrentTransaction/abortCurrentTransaction). The settings come
// from the configuration's <component name="..."> (server, userName, password, defaultDatabase,
// jdbcDriver, connectionString) or from a DSO node (<dso dataSource defaultDB userId password
// jdbcDriver connectionString>).
package com.valmeren.applicationconnector.sql;

import com.valmeren.management.IManagedComponent;
import com.valmeren.xml.nom.Node;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public class DBConnectionPool
{
    private final String url;
    private final String user;
    private final String password;
    private final Deque<WCPDBConnection> readConnections = new ArrayDeque<>();
    private final Deque<WCPDBConnection> writeConnections = new ArrayDeque<>();

    /** A pool with the settings of the component called name in the managed component's configuration. */
    public DBConnectionPool(IManagedComponent managedComponent, String name, String description, int connections)
        throws ClassNotFoundException
    {
        int component = 0;
        for (int c = Node.getFirstChildElement(managedComponent.getConfiguration()); c != 0 && component == 0;
             c = Node.getNextElement(c))
        {
            component = "component".equals(Node.getName(c)) && name.equals(Node.getAttribute(c, "name")) ? c : 0;
        }
        if (component == 0)
        {
            throw new IllegalArgumentException("no component \"" + name + "\" in the configuration");
        }
        url = url(Node.getDataElementNS(component, "connectionString", "*", ""),
                  Node.getDataElementNS(component, "jdbcDriver", "*", ""),
                  Node.getDataElementNS(component, "server", "*", ""),
                  Node.getDataElementNS(component, "defaultDatabase", "*", ""));
        user = Node.getDataElementNS(component, "userName", "*", null);
        password = decode(Node.getDataElementNS(component, "password", "*", null));
    }

    private DBConnectionPool(int dso) throws ClassNotFoundException
    {
        url = url(Node.getAttribute(dso, "connectionString", ""), Node.getAttribute(dso, "jdbcDriver", ""),
                  Node.getAttribute(dso, "dataSource", ""), Node.getAttribute(dso, "defaultDB", ""));
        user = Node.getAttribute(dso, "userId");
        password = decode(Node.getAttribute(dso, "password"));
    }

    /** The configuration keeps the password Base64-encoded, as the installer writes it. */
    public static String decode(String password)
    {
        return password == null ? null : new String(java.util.Base64.getMimeDecoder().decode(password), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A pool with the settings of the dso element in the DSO configuration node. */
    public static DBConnectionPool _createInstance(int dsoConfiguration, IManagedComponent managedComponent,
                                                   String name, String description) throws ClassNotFoundException
    {
        int dso = Node.getFirstChildElement(dsoConfiguration);
        while (dso != 0 && !"dso".equals(Node.getName(dso)))
        {
            dso = Node.getNextElement(dso);
        }
        if (dso == 0)
        {
            throw new IllegalArgumentException("no dso element in the DSO configuration");
        }
        return new DBConnectionPool(dso);
    }

    /** The connection string when given, else jdbc:mariadb://server/defaultDatabase. */
    private static String url(String connectionString, String jdbcDriver, String server, String database)
        throws ClassNotFoundException
    {
        if (!jdbcDriver.isEmpty())
        {
            Class.forName(jdbcDriver);
        }
        return !connectionString.isEmpty() ? connectionString : "jdbc:mariadb://" + server + "/" + database;
    }

    public WCPDBConnection getReadConnection()
    {
        return get(readConnections, true);
    }

    public void putReadConnection(WCPDBConnection connection)
    {
        put(readConnections, connection);
    }

    public WCPDBConnection getWriteConnection()
    {
        return get(writeConnections, false);
    }

    public void putWriteConnection(WCPDBConnection connection)
    {
        put(writeConnections, connection);
    }

    private WCPDBConnection get(Deque<WCPDBConnection> idle, boolean autoCommit)
    {
        try
        {
            WCPDBConnection pooled;
            while ((pooled = poll(idle)) != null)
            {
                // an idle connection the server has closed meanwhile is dropped
                if (pooled.getConnection().isValid(5))
                {
                    return pooled;
                }
                pooled.getConnection().close();
            }
            Connection connection = DriverManager.getConnection(url, user, password);
            connection.setAutoCommit(autoCommit);
            return new WCPDBConnection(connection);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("cannot connect to " + url + ": " + e.getMessage(), e);
        }
    }

    private static WCPDBConnection poll(Deque<WCPDBConnection> idle)
    {
        synchronized (idle)
        {
            return idle.poll();
        }
    }

    private static void put(Deque<WCPDBConnection> idle, WCPDBConnection connection)
    {
        if (connection != null)
        {
            synchronized (idle)
            {
                idle.push(connection);
            }
        }
    }
}
