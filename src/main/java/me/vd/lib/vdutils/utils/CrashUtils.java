/*
 * Produces a throwable's stack-trace text by printing it into an in-memory StringWriter.
 */
package me.vd.lib.vdutils.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a caught throwable into text for the log.
 */
public final class CrashUtils {

    private CrashUtils() {
    }

    /**
     * The full stack trace, causes included, as printed by printStackTrace.
     */
    public static String getCrashReport(Throwable t) {
        // Null gives an empty string rather than the text "null".
        if (t == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        // Flushes the PrintWriter so that nothing stays buffered before the text is read.
        printWriter.flush();
        return writer.toString();
    }
}
