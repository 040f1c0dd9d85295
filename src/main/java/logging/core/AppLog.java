/*
 * Sends every log entry to android.util.Log under one tag, so the app's output can be filtered
 * with that tag. Each method only picks a level, and optionally a throwable or a formatted
 * message.
 */
package logging.core;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag. The format methods take
 * String.format patterns.
 */
public class AppLog {

    private static final String TAG = "EduApp";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Logs at info level with the throwable's stack trace.
     */
    public static void log(Throwable t, String message) {
        Log.i(TAG, message, t);
    }

    public static void logError(Throwable t, String message) {
        Log.e(TAG, message, t);
    }

    /**
     * Writes the same error-level entry as logError.
     */
    public static void exception(Throwable t, String message) {
        Log.e(TAG, message, t);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Formats with the default locale. A message that contains a literal % must be passed as an
     * argument, not as the format.
     */
    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, String.format(format, args));
    }

    public static void verbose(Throwable t, String message) {
        Log.v(TAG, message, t);
    }
}
