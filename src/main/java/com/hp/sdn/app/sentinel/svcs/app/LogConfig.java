package com.hp.sdn.app.sentinel.svcs.app;

/**
 * Reads and changes the application's logging configuration.
 */
public interface LogConfig {

    /** Returns the logback level name of the application's logger, e.g. "INFO". */
    String getLogLevel();

    /** Returns where the log is written. */
    String getLogLocation();

    boolean isDebugEnabled();

    /** Sets the logback level name and whether debug output is enabled. */
    void setLogConfiguration(String logbackLevel, boolean debugEnabled);
}
