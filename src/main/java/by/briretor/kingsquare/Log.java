/*
 * Sends the app's logging through one place. The methods w and e always reach android.util.Log
 * with the given tag and optional throwable. The methods d and i depend on the constant
 * Consts.DEBUG, which is false, so they emit nothing, although callers still build the message
 * string.
 */
package by.briretor.kingsquare;

/**
 * Wrapper around android.util.Log: debug and info messages are written only in debug builds.
 */
public class Log {

    public static void d(String tag, String msg) {
        if (Consts.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Consts.DEBUG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
