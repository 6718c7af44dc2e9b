// Replaces the platform's com.valmeren.localization.message.MessageSet. Working replacement: a
// set named "A.B.C" is the properties file A/B/C.properties on the classpath (a ResourceBundle,
// so locale variants apply).
package com.valmeren.localization.message;

import java.util.ResourceBundle;

public class MessageSet
{
    private final ResourceBundle bundle;

    private MessageSet(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }

    public static MessageSet getMessageSet(String name)
    {
        return new MessageSet(ResourceBundle.getBundle(name));
    }

    /** Throws MissingResourceException when the set has no such key. */
    public Message getMessage(String key)
    {
        return new Message(bundle.getString(key));
    }
}
