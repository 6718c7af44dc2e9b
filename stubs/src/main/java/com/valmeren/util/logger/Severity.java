// Replaces the platform's com.valmeren.util.logger.Severity. Working replacement: each severity
// maps to a java.util.logging level.
package com.valmeren.util.logger;

import java.util.logging.Level;

public enum Severity
{
    DEBUG(Level.FINE), INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE), FATAL(Level.SEVERE);

    final Level level;

    Severity(Level level)
    {
        this.level = level;
    }
}
