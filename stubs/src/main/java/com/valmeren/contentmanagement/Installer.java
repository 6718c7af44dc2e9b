// Replaces the start of the platform's ISV package installer. Plain stand-in: reads a package
// description file
//   <isvpackage dn="cn=NAME,..." zip="NAME.isvp">
//     <promptset>(the user's answers to the package's prompts)</promptset>
//     <content><contentitem class="...">(the item's content)</contentitem>...</content>
//   </isvpackage>
// creates each content item's class (an ISVContentManager), gives it the bus connector, a logger
// and the properties shared by the package's items, and calls load (in order), unload (in reverse
// order; 'yes' gives the user's consent to drop data) or upgrade (in order). The log items are
// kept in <bre.isvlog.dir>/NAME.xml between load and unload; the log and load_status are printed.
//   java com.valmeren.contentmanagement.Installer load|unload|upgrade <package file> [yes]
package com.valmeren.contentmanagement;

import com.valmeren.connector.nom.Connector;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

public class Installer
{
    public static void main(String[] args)
    {
        if (args.length < 2 || !args[0].matches("load|unload|upgrade"))
        {
            System.err.println("usage: Installer load|unload|upgrade <package file> [yes]");
            System.exit(2);
        }
        try
        {
            run(args[0], args[1], args.length > 2 && "yes".equalsIgnoreCase(args[2]));
            System.exit(0);
        }
        catch (Exception e)
        {
            System.err.println(args[0] + " failed: " + e);
            System.exit(1);
        }
    }

    /** Runs the operation on every content item of the package; answers load_status. */
    public static String run(String operation, String packageFile, boolean consent) throws Exception
    {
        Document doc = new Document();
        int root = doc.load(packageFile);
        File zip = new File(Node.getAttribute(root, "zip", new File(packageFile).getName().replaceFirst("\\.xml$", ".isvp")));
        ISVPackage isvPackage = new ISVPackage(Node.getAttribute(root, "dn", ""), zip, root);
        File logFile = new File(EIBProperties.getProperty("bre.isvlog.dir", "target/isvlog"), zip.getName().replaceFirst("\\.isvp$", "") + ".xml");
        int log = logFile.exists() && !"load".equals(operation) ? doc.load(logFile.getPath()) : doc.createElement("isvlog");
        int[] items = Find.match(root, "<><content><contentitem>");
        Hashtable<String, String> shared = new Hashtable<>();
        Connector connector = Connector.getInstance("ISV Package Installer");
        boolean done = false;
        try
        {
            for (int n = 0; n < items.length; n++)
            {
                int i = "unload".equals(operation) ? items.length - 1 - n : n;
                String className = Node.getAttribute(items[i], "class");
                int logItem = Find.match(log, "<><contentitem>").length > i ? Find.match(log, "<><contentitem>")[i] : 0;
                if (logItem == 0)
                {
                    logItem = Node.createElement("contentitem", log);
                    Node.setAttribute(logItem, "class", className);
                }
                Class<?> type = Class.forName(className);
                ISVContentManager manager = (ISVContentManager) type.getDeclaredConstructor().newInstance();
                manager.connector = connector;
                manager.isvpLogger = MelvirelLogger.getMelvirelLogger(type);
                manager.reusableProperties = shared;
                System.out.println(operation + " " + className);
                if ("load".equals(operation))
                {
                    manager.load(isvPackage, items[i], logItem);
                }
                else if ("upgrade".equals(operation))
                {
                    manager.upgrade(isvPackage, items[i], logItem);
                }
                else
                {
                    try
                    {
                        // An item that drops data asks for the user's consent.
                        type.getMethod("unload", ISVPackage.class, int.class, int.class, boolean.class)
                            .invoke(manager, isvPackage, items[i], logItem, consent);
                    }
                    catch (NoSuchMethodException e)
                    {
                        manager.unload(isvPackage, items[i], logItem);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
            done = true;
        }
        finally
        {
            System.out.println("log:\n" + Node.writeToString(log, true));
            System.out.println("load_status: " + shared.get("load_status"));
            logFile.getParentFile().mkdirs();
            if (done && "unload".equals(operation))
            {
                logFile.delete();
            }
            else
            {
                Files.writeString(logFile.toPath(), Node.writeToString(log, true), StandardCharsets.UTF_8);
            }
        }
        return shared.get("load_status");
    }
}
