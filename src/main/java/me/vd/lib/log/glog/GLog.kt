/*
 * Process-wide logger. Every level method funnels into write, which formats the line and mirrors
 * it to logcat when debug is on. It also appends the line to a daily file once Builder.build has
 * copied a log path in. File names and timestamps use the device's default time zone.
 */
package me.vd.lib.log.glog

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: each line goes to a file `<logPath><filePrefix>_<yyyyMMdd>.log` once
 * [Builder.build] has set the path, and to logcat when debug is on.
 */
object GLog {

    private const val TAG = "GLog"
    private var logPath: String? = null
    private var filePrefix = "log"
    private var debug = false

    @JvmStatic
    fun d(msg: String) = write(Log.DEBUG, TAG, msg, null)

    @JvmStatic
    fun i(msg: String) = write(Log.INFO, TAG, msg, null)

    @JvmStatic
    fun w(tag: String, msg: String) = write(Log.WARN, tag, msg, null)

    /**
     * Accepts null from Java callers; toString turns it into the text "null".
     */
    @JvmStatic
    fun e(msg: String?) = write(Log.ERROR, TAG, msg.toString(), null)

    @JvmStatic
    fun e(msg: String, t: Throwable) = write(Log.ERROR, TAG, msg, t)

    /**
     * Synchronized so concurrent lines don't interleave in the file; the formatters are made per
     * call because SimpleDateFormat is not thread-safe.
     */
    @Synchronized
    private fun write(level: Int, tag: String, msg: String, t: Throwable?) {
        val text = if (t == null) msg else msg + '\n' + Log.getStackTraceString(t)
        if (debug) Log.println(level, tag, text)
        val dir = logPath ?: return
        val now = Date()
        val file = File(dir, filePrefix + "_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log")
        try {
            file.parentFile?.mkdirs()
            file.appendText(
                SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " +
                    "VDIWEF"[level - Log.VERBOSE] + "/" + tag + ": " + text + "\n"
            )
        } catch (e: Exception) {
            if (debug) Log.e(TAG, "cannot write " + file, e)
        }
    }

    class Builder {
        private var logPath: String? = null
        private var filePrefix = "log"
        private var debug = false

        fun logPath(path: String) = apply { logPath = path }

        fun filePrefix(prefix: String) = apply { filePrefix = prefix }

        fun debug(debug: Boolean) = apply { this.debug = debug }

        /**
         * Copies all three values at once. A field never set on the builder resets GLog to its
         * default, so build() without logPath turns file output off.
         */
        fun build() {
            GLog.logPath = logPath
            GLog.filePrefix = filePrefix
            GLog.debug = debug
        }
    }
}
