// Replaces the platform's com.valmeren.contentmanagement.db.util.SQLExecutor. Working replacement:
// runs the statements of an SQL script file (separated by a ';' at the end of a line; lines
// starting with "--" are comments) over a JDBC connection, stopping at the first failing one.
package com.valmeren.contentmanagement.db.util;

import com.valmeren.xml.nom.Document;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SQLExecutor
{
    private final Connection connection;
    private String errorMessage;

    /** The document is the installer's log document; the executor logs nothing into it. */
    public SQLExecutor(Connection connection, Document logDocument)
    {
        this.connection = connection;
    }

    /** Runs the script file; false (with getErrorMessage) when it cannot be read or a statement fails. */
    public boolean executeScripts(String scriptFile)
    {
        String sql = null;
        try (Statement statement = connection.createStatement())
        {
            for (String s : statements(new String(Files.readAllBytes(Paths.get(scriptFile)), StandardCharsets.UTF_8)))
            {
                sql = s;
                statement.execute(s);
            }
            return true;
        }
        catch (Exception e)
        {
            errorMessage = scriptFile + ": " + e.getMessage() + (sql == null ? "" : "\nin: " + sql);
            return false;
        }
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    static List<String> statements(String script)
    {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n"))
        {
            if (line.trim().startsWith("--"))
            {
                continue;
            }
            current.append(line).append('\n');
            if (line.trim().endsWith(";"))
            {
                String s = current.toString().trim();
                result.add(s.substring(0, s.length() - 1));
                current.setLength(0);
            }
        }
        if (!current.toString().trim().isEmpty())
        {
            result.add(current.toString().trim());
        }
        return result;
    }
}
