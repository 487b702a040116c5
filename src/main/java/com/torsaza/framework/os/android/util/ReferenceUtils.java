/*
 * Int and String values are read and written by key in one private SharedPreferences file. Each
 * write is committed synchronously before the call returns.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept between runs (page indexes, shown-once flags), in the preferences file
 * "reference".
 */
public class ReferenceUtils {

    private static final String NAME = "reference";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int readPageIndex(Context ctx, String key, int defValue) {
        return prefs(ctx).getInt(key, defValue);
    }

    public static void writePageIndex(Context ctx, String key, int value) {
        // commit() blocks the calling thread until the value is written. Its success result is
        // ignored.
        prefs(ctx).edit().putInt(key, value).commit();
    }

    public static void setString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static String getString(Context ctx, String key, String defValue) {
        return prefs(ctx).getString(key, defValue);
    }
}
