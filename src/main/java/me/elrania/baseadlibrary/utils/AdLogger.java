/*
 * Single AdLogger kept in LoggerHolder.instance; the JVM creates it when the holder class is first
 * used, with no explicit locking.
 */
package me.elrania.baseadlibrary.utils;

/**
 * The ad library's shared event logger instance. The instance classes fetch it at each dispatch
 * point; nothing is called on it yet.
 */
public final class AdLogger {

    private AdLogger() {
    }

    public static final class LoggerHolder {
        public static final AdLogger instance = new AdLogger();
    }
}
