/*
 * Wraps android.util.Log's d, i and e. Nothing is logged while ENABLE is false. String.valueOf
 * passes a null message on as the text "null".
 */
package com.torsaza.framework.os.android.util;

import android.util.Log;

/**
 * The app's log: android.util.Log, switched off as a whole through ENABLE.
 */
public final class MLog {
    /**
     * This flag is public and not final, so any caller can switch logging at run time.
     */
    public static boolean ENABLE = true;

    private MLog() {
    }

    public static void d(String tag, String msg) {
        if (ENABLE) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (ENABLE) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (ENABLE) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
