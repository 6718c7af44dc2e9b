// Replaces the platform's com.valmeren.contentmanagement.db.util.DSO (a data source of a SOAP
// processor). Working replacement: the database settings read from a processor's configuration by
// DSOFactory, with a JDBC connection to that database.
package com.valmeren.contentmanagement.db.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DSO
{
    private final String server;
    private final String user;
    private final String password;
    private final String database;
    private final String connectionString;

    DSO(String server, String user, String password, String database, String connectionString)
    {
        this.server = server;
        this.user = user;
        this.password = password;
        this.database = database;
        this.connectionString = connectionString == null || connectionString.isEmpty()
            ? "jdbc:mariadb://" + server + "/" + database : connectionString;
    }

    public Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(connectionString, user, password);
    }

    /** MYSQL, SQLServer or ORACLE, after the JDBC connection string; null for another database. */
    public String getDBVendor()
    {
        String url = connectionString.toLowerCase();
        return url.startsWith("jdbc:mariadb:") || url.startsWith("jdbc:mysql:") ? "MYSQL"
            : url.startsWith("jdbc:sqlserver:") ? "SQLServer" : url.startsWith("jdbc:oracle:") ? "ORACLE" : null;
    }

    public String getDBServer()
    {
        return server;
    }

    public String getDBUser()
    {
        return user;
    }

    public String getDefaultDB()
    {
        return database;
    }

    /** Two data sources are the same database when server, database and connection string agree. */
    String key()
    {
        return server + "|" + database + "|" + connectionString;
    }
}
