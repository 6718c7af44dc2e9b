// Replaces the platform's com.valmeren.contentmanagement.db.util.DBContentManager. Working
// replacement: migrates the databases of a product's SOAP processors. The subclass names them: the
// SOAP nodes matching getLDAPSearchPattern(), their processors with an implementation in
// getImplementationClasses(), and the connection pool getConnectionPoolName() (see DSOFactory).
// A package's <dbcontent> lists the scripts: <script vendor="MYSQL">file</script>, the file
// relative to the install directory; each runs once in every such database of its vendor.
package com.valmeren.contentmanagement.db.util;

import com.novell.ldap.LDAPEntry;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public abstract class DBContentManager
{
    private final Document document = new Document();
    private int summary;
    private String errorMessage;

    public abstract String getConnectionPoolName();

    public abstract Vector<String> getImplementationClasses();

    public abstract String getLDAPSearchPattern();

    /** True when the content lists scripts and there is a database to run them in. */
    public boolean isDBMigrationRequired(int dbcontent) throws Exception
    {
        return Find.match(dbcontent, "?<script>").length > 0 && dataSources().length > 0;
    }

    /** Runs the scripts in every database; false (see getErrorMessage) when one failed. */
    public boolean migrate(int dbcontent) throws Exception
    {
        summary = document.createElement("migrationsummary");
        boolean success = true;
        for (DSO dso : dataSources())
        {
            int database = Node.createElement("database", summary);
            Node.setAttribute(database, "server", dso.getDBServer());
            Node.setAttribute(database, "name", dso.getDefaultDB());
            for (int script : Find.match(dbcontent, "?<script>"))
            {
                if (!Node.getAttribute(script, "vendor", "MYSQL").equalsIgnoreCase(dso.getDBVendor()))
                {
                    continue;
                }
                String file = Node.getDataWithDefault(script, "").trim();
                if (!new File(file).isAbsolute())
                {
                    file = EIBProperties.getInstallDir() + "/" + file;
                }
                int result = Node.createElement("script", database);
                Node.setAttribute(result, "file", file);
                try (Connection c = dso.getConnection())
                {
                    SQLExecutor executor = new SQLExecutor(c, document);
                    if (executor.executeScripts(file))
                    {
                        Node.setAttribute(result, "status", "ok");
                        continue;
                    }
                    errorMessage = executor.getErrorMessage();
                }
                catch (Exception e)
                {
                    errorMessage = "Cannot connect to " + dso.getDefaultDB() + " on " + dso.getDBServer() + ": " + e.getMessage();
                }
                Node.setAttribute(result, "status", "failed");
                document.createText(errorMessage, result);
                success = false;
            }
        }
        return success;
    }

    public int getMigrationSummary()
    {
        return summary;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    private DSO[] dataSources() throws Exception
    {
        LDAPDirectory directory = new LDAPDirectory();
        String pattern = getLDAPSearchPattern().startsWith("(") ? getLDAPSearchPattern() : "(" + getLDAPSearchPattern() + ")";
        Map<String, DSO> found = new LinkedHashMap<>();
        for (LDAPEntry node : directory.search(directory.getDirectorySearchRoot(), 2,
            "(&(objectclass=bussoapnode)" + pattern + ")", null, false))
        {
            for (DSO dso : DSOFactory.prepareDSOObjects(node.getDN(), getImplementationClasses(), getConnectionPoolName()))
            {
                found.putIfAbsent(dso.key(), dso);
            }
        }
        return found.values().toArray(new DSO[0]);
    }
}
