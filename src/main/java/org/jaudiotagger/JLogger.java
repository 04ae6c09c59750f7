/*
 * Wraps a java.util.logging Logger so that each of the seven level-named String methods forwards
 * to the wrapped logger only when enabled is true. Since enabled is a final false, those calls are
 * dropped.
 */
package org.jaudiotagger;

import java.util.logging.Logger;

public class JLogger extends Logger {
    // Logging is switched off, so every message below is dropped.
    private final boolean enabled = false;
    private final Logger logger;

    JLogger(Logger logger) {
        // The superclass gets a fixed name rather than the caller's. Logger methods not overridden
        // here, such as log, act on this object and not on the wrapped one.
        super("com.example.jlogger", null);
        this.logger = logger;
    }

    public static Logger getLogger(String name) {
        // Each call builds a new wrapper, even when a wrapper for the same name already exists.
        return new JLogger(Logger.getLogger(name));
    }

    @Override
    public void config(String msg) {
        if (enabled) {
            logger.config(msg);
        }
    }

    @Override
    public void fine(String msg) {
        if (enabled) {
            logger.fine(msg);
        }
    }

    @Override
    public void finer(String msg) {
        if (enabled) {
            logger.finer(msg);
        }
    }

    @Override
    public void finest(String msg) {
        if (enabled) {
            logger.finest(msg);
        }
    }

    @Override
    public void info(String msg) {
        if (enabled) {
            logger.info(msg);
        }
    }

    @Override
    public void severe(String msg) {
        if (enabled) {
            logger.severe(msg);
        }
    }

    @Override
    public void warning(String msg) {
        if (enabled) {
            logger.warning(msg);
        }
    }

    /**
     * Func has one no-argument method, so a lambda can implement it.
     */
    interface Func {
        void call();
    }

}
