/*
 * Thin static wrapper over android.util.Log; the one-letter methods forward to the long-named
 * ones, which add no filtering.
 */
package common.core.lib.logging;

import android.util.Log;

/**
 * The app's logger. Callers use both spellings, i/d/e/w and info/debug/error/warn; they log the
 * same way.
 */
public class Logger {

    public static void info(String tag, String msg) {
        // String.valueOf turns a null message into the text null, so a null msg is logged as that
        // text rather than passed to Log as null.
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
