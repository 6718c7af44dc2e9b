// Replaces the platform's com.valmeren.contentmanagement.db.util.DatabaseCreator. Working
// replacement: creates the database named in a package's <databaseConfig> prompt (when its
// <createDatabase> is true) and runs SQL script files in it, over JDBC (MariaDB for MYSQL).
package com.valmeren.contentmanagement.db.util;

import com.valmeren.contentmanagement.db.DatabaseDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class DatabaseCreator extends DatabaseDetails
{
    public static final String MSSQL = "SQLServer";
    public static final String ORACLE = "ORACLE";
    public static final String MYSQL = "MYSQL";

    private String errorMessage;

    /** Takes the prompt set (or the <databaseConfig> node itself). */
    public DatabaseCreator(int prompts) throws Exception
    {
        super(prompts);
    }

    public boolean isCreateDatabase()
    {
        return "true".equalsIgnoreCase(value("createDatabase", "false"));
    }

    /** Creates the database unless it exists. */
    public boolean createDatabase()
    {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + getDBServer() + "/", getDBUser(), getDBPassword());
             Statement s = c.createStatement())
        {
            s.execute("CREATE DATABASE IF NOT EXISTS `" + getDefaultDB().replace("`", "``") + "`");
            return true;
        }
        catch (Exception e)
        {
            errorMessage = "Cannot create the database " + getDefaultDB() + ": " + e.getMessage();
            return false;
        }
    }

    /** Runs an SQL script file in the database. */
    public boolean executeSqlFile(String scriptFile)
    {
        try (Connection c = DriverManager.getConnection(getConnectionString(), getDBUser(), getDBPassword()))
        {
            SQLExecutor executor = new SQLExecutor(c, null);
            if (executor.executeScripts(scriptFile))
            {
                return true;
            }
            errorMessage = executor.getErrorMessage();
        }
        catch (Exception e)
        {
            errorMessage = "Cannot connect to " + getConnectionString() + ": " + e.getMessage();
        }
        return false;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
