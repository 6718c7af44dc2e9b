// Replaces the platform's com.valmeren.localization.message.Message. Working replacement: one
// text of a MessageSet, formatted with java.text.MessageFormat.
package com.valmeren.localization.message;

import java.text.MessageFormat;

public class Message
{
    private final String pattern;

    Message(String pattern)
    {
        this.pattern = pattern;
    }

    /** The text with {0}, {1}, ... replaced by the arguments. */
    public String format(Object... args)
    {
        return MessageFormat.format(pattern, args);
    }
}
