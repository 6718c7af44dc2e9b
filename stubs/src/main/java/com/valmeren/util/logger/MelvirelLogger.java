// Replaces the platform's com.valmeren.util.logger.MelvirelLogger. Working replacement: logs
// through a java.util.logging logger named after the class.
package com.valmeren.util.logger;

import java.util.logging.Logger;

public class MelvirelLogger
{
    private final Logger logger;

    private MelvirelLogger(Logger logger)
    {
        this.logger = logger;
    }

    public static MelvirelLogger getMelvirelLogger(Class<?> cls)
    {
        return new MelvirelLogger(Logger.getLogger(cls.getName()));
    }

    public boolean isEnabled(Severity severity)
    {
        return logger.isLoggable(severity.level);
    }

    public boolean isDebugEnabled()
    {
        return isEnabled(Severity.DEBUG);
    }

    public boolean isInfoEnabled()
    {
        return isEnabled(Severity.INFO);
    }

    public boolean isWarningEnabled()
    {
        return isEnabled(Severity.WARN);
    }

    public boolean isErrorEnabled()
    {
        return isEnabled(Severity.ERROR);
    }

    public void log(Severity severity, String message)
    {
        logger.logp(severity.level, logger.getName(), null, message);
    }

    public void log(Severity severity, Throwable error)
    {
        logger.logp(severity.level, logger.getName(), null, String.valueOf(error), error);
    }

    public void log(Severity severity, String message, Throwable error)
    {
        logger.logp(severity.level, logger.getName(), null, message, error);
    }

    public void debug(String message)
    {
        log(Severity.DEBUG, message);
    }

    public void info(String message)
    {
        log(Severity.INFO, message);
    }

    public void error(String message)
    {
        log(Severity.ERROR, message);
    }

    public void error(String message, Throwable error)
    {
        log(Severity.ERROR, message, error);
    }
}
