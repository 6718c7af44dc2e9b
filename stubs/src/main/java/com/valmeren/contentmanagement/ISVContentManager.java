// Replaces the platform's com.valmeren.contentmanagement.ISVContentManager. Plain stand-in: the
// base of a package's content item classes; the installer stand-in (Installer) gives each one the
// bus connector, the installer's logger and the properties shared by the package's content items
// ("load_status" is shown to the user), then calls load, unload or upgrade.
package com.valmeren.contentmanagement;

import com.valmeren.connector.nom.Connector;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Hashtable;

public class ISVContentManager
{
    protected MelvirelLogger isvpLogger = MelvirelLogger.getMelvirelLogger(getClass());
    protected Hashtable<String, String> reusableProperties = new Hashtable<>();
    protected Connector connector;

    public void load(ISVPackage isvPackage, int contentItemNode, int logContentItemNode) throws Exception
    {
    }

    public void unload(ISVPackage isvPackage, int contentItemNode, int logContentItemNode) throws Exception
    {
    }

    public void upgrade(ISVPackage isvPackage, int contentItemNode, int logContentItemNode) throws Exception
    {
    }

    /**
     * The package's prompt set (with the user's answers), in a copy of the package XML that the
     * caller may delete through its root.
     */
    public int getPromptsFromRequest(int contentItemNode, ISVPackage isvPackage)
    {
        return Find.firstMatch(Node.duplicate(isvPackage.getisvpXML()), "?<promptset>");
    }

    /** Names the installing user (setting bre.user) as the sender in the envelope's header. */
    public void updateUserDetails(int envelope)
    {
        Node.setDataElement(Find.firstMatch(envelope, "?<header><sender>"), "user",
            EIBProperties.getProperty("bre.user", Processor.DEFAULT_USER));
    }
}
