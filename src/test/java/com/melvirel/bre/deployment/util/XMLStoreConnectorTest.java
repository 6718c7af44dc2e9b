/*
 * Drives one XMLStoreConnector through a full object life cycle in a temporary directory named by
 * the bre.xmlstore.dir system property: it stores a parsed document under a key, reads it back as
 * the same markup, then deletes it. The property is set before the connector is built and is
 * cleared in finally, so later tests do not inherit it.
 */
package com.melvirel.bre.deployment.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.nio.file.Files;

import org.junit.Test;

/** The XML store as XMLStoreConnector reaches it through the bus client. */
public class XMLStoreConnectorTest
{
    @Test
    public void storesReadsAndDeletesAnObject() throws Exception
    {
        System.setProperty("bre.xmlstore.dir", Files.createTempDirectory("xmlstore").toString());
        try
        {
            XMLStoreConnector store = new XMLStoreConnector();
            String key = "/Melvirel/test/catalog";
            assertTrue(store.putXmlObjectInFolder(key, new Document().parseString("<cpcisvs><isv name=\"A\"/></cpcisvs>")) > 0);
            assertEquals("<cpcisvs><isv name=\"A\"/></cpcisvs>", Node.writeToString(store.getXmlByKey(key), false));
            // With the second argument "organization", the lookup answers 0, the empty node
            // handle, although the key holds an object.
            assertEquals(0, store.getXmlByKey(key, "organization"));
            assertTrue(store.deleteXmlObject(key, "isv") > 0);
            assertEquals(0, store.getXmlByKey(key));
            // A second delete of the same object answers 0, so a positive count only comes from
            // removing something.
            assertEquals(0, store.deleteXmlObject(key, "isv"));
        }
        finally
        {
            System.clearProperty("bre.xmlstore.dir");
        }
    }
}
