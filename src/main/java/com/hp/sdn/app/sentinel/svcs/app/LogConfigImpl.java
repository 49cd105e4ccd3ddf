/*
 * Applies a logback level to the root logger and, with debug on, forces DEBUG on the application's
 * logger tree. setLogConfiguration applies the values first and only then stores both, and
 * activate replays the stored values when the component starts. Reads come from two places: the
 * level from the running root logger, the debug flag from the stored settings.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.utils.Check;

import java.io.File;
import java.util.Iterator;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the level of the running logback root logger; with debug enabled the application's own
 * loggers ({@value #APP_LOGGER}) log at DEBUG whatever the root level. Both are kept in the
 * settings and applied again at start.
 */
@Component(immediate = true)
@Service(LogConfig.class)
public class LogConfigImpl implements LogConfig {

    private static final Logger LOG = LoggerFactory.getLogger(LogConfigImpl.class);

    /**
     * Parent of the application's loggers; every logger under this name inherits the level set on
     * it.
     */
    static final String APP_LOGGER = "com.hp.sdn.app.sentinel";
    static final String LEVEL = "log.level";
    static final String DEBUG = "log.debugEnabled";

    @Reference
    private ApplicationContext appCtx;

    @Activate
    protected void activate() {
        ConfigProperties config = appCtx.config();
        // Without a stored level nothing is applied, so the host's logging setup stays as it is; a
        // stored debug flag alone is never replayed.
        String level = config.getAs(LEVEL, String.class, null);
        if (level != null) {
            apply(level, config.getAs(DEBUG, Boolean.class, Boolean.FALSE));
        }
    }

    private static ch.qos.logback.classic.Logger logger(String name) {
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
    }

    @Override
    public String getLogLevel() {
        return logger(Logger.ROOT_LOGGER_NAME).getEffectiveLevel().toString();
    }

    @Override
    public String getLogLocation() {
        // The first file appender on the root logger decides; when none is attached, the path is
        // built from the data directory instead, whether or not that file exists.
        Iterator<Appender<ILoggingEvent>> it = logger(Logger.ROOT_LOGGER_NAME).iteratorForAppenders();
        while (it.hasNext()) {
            Appender<ILoggingEvent> a = it.next();
            if (a instanceof FileAppender) {
                return new File(((FileAppender<?>) a).getFile()).getAbsolutePath();
            }
        }
        return new File(ConfigProperties.dataDirectory(), "logs/sentinel.log").getAbsolutePath();
    }

    @Override
    public boolean isDebugEnabled() {
        return appCtx.config().getAs(DEBUG, Boolean.class, Boolean.FALSE);
    }

    @Override
    public void setLogConfiguration(String logbackLevel, boolean debugEnabled) {
        // apply runs before anything is stored, so a level name logback does not know throws there
        // and leaves the stored settings untouched.
        Check.hasText(logbackLevel, "Parameter severity is empty");
        apply(logbackLevel, debugEnabled);
        ConfigProperties config = appCtx.config();
        config.setProperty(LEVEL, logbackLevel);
        config.setProperty(DEBUG, debugEnabled);
        config.commit();
    }

    private static void apply(String logbackLevel, boolean debugEnabled) {
        Level level = Level.toLevel(logbackLevel, null);
        if (level == null) {
            throw new IllegalArgumentException("Parameter severity is invalid: " + logbackLevel);
        }
        logger(Logger.ROOT_LOGGER_NAME).setLevel(level);
        // A null level makes the application's logger inherit the root level again, which is how
        // debug is turned off.
        logger(APP_LOGGER).setLevel(debugEnabled ? Level.DEBUG : null);
        LOG.info("Log level set to {}, debug {}", level, debugEnabled ? "enabled" : "disabled");
    }
}
