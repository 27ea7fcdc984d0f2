/*
 * Writes the payment library's messages to Android's log under one tag: debug lines go through the
 * shared debugLogger instance, and warnings and failed completions go through static methods.
 */
package mp.lib;

import android.util.Log;

public class Log2 {
    private static final String TAG = "mp";

    public static final DebugLogger debugLogger = new DebugLogger();

    public static class DebugLogger {
        public void log(String msg) {
            Log.d(TAG, msg);
        }

        public void log(String msg, Exception e) {
            Log.d(TAG, msg, e);
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Payment completion failed", e);
    }
}
