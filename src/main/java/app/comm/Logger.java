/*
 * Writes each message to logcat under one fixed tag and, when a log writer is set, also to that
 * writer with a timestamp and level prefix. Info messages pass only while debugEnabled is set;
 * warnings and errors always pass. The public level methods and closeLog are synchronized on the
 * class, so entries from different threads do not interleave.
 */
package app.comm;

import android.util.Log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Static helpers for logging to logcat and an optional log file */
public class Logger {
    public static boolean debugEnabled = false;
    /**
     * Null means logcat only; closeLog closes the writer and returns to null.
     */
    public static PrintWriter logWriter = null;
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Indexed by android.util.Log level constants, which fit below 10; only INFO, WARN and ERROR
     * get a prefix, and these are the only levels the methods here pass.
     */
    public static final String[] levelPrefixes = new String[10];

    static {
        levelPrefixes[Log.INFO] = " I";
        levelPrefixes[Log.WARN] = " W";
        levelPrefixes[Log.ERROR] = " E";
    }

    public static synchronized void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized void closeLog() {
        if (logWriter != null) {
            logWriter.close();
            logWriter = null;
        }
    }

    public static synchronized void logError(String tag, String msg) {
        writeLog(tag, msg, null, Log.ERROR);
    }

    public static synchronized void logInfo(String tag, String msg) {
        if (debugEnabled) {
            writeLog(tag, msg, null, Log.INFO);
        }
    }

    public static synchronized void logWarning(String tag, String msg) {
        writeLog(tag, msg, null, Log.WARN);
    }

    public static synchronized void logWarningWithTrace(String tag, String msg, Throwable error) {
        writeLog(tag, msg, error, Log.WARN);
    }

    public static void writeLog(String tag, String msg, Throwable error, int level) {
        StringBuilder logcat;
        if (error == null) {
            logcat = new StringBuilder(String.valueOf(tag)).append(": ").append(msg);
        } else {
            logcat = new StringBuilder(String.valueOf(tag)).append(": ").append(msg).append("\n")
                    .append(Log.getStackTraceString(error));
        }

        // Logcat gets the tag, a colon and the message, plus the stack trace on its own lines when
        // an error is given.
        Log.println(level, "UnifiedSDK", logcat.toString());

        if (logWriter != null) {
            logWriter.append(dateFormat.format(new Date()));
            // File line layout is the time, then for example " W |tag| msg"; the stack trace, if
            // any, follows on the next lines.
            logWriter.append(levelPrefixes[level]).append(" |").append(tag).append("| ").append
                    (msg).append("\n");
            if (error != null) {
                error.printStackTrace(logWriter);
            }
            // Flushed after every entry so the file is complete up to the last message even if the
            // process ends abruptly.
            logWriter.flush();
        }
    }
}
