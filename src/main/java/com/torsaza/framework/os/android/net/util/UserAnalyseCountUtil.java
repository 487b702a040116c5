package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts what users tap (an event name and the item, e.g. the shelf's message strip and the
 * message id), with the time of the last tap, in the preferences file "user_analyse".
 */
public class UserAnalyseCountUtil {

    private static final String NAME = "user_analyse";

    public static void onClickCount(Context ctx, String event, String itemId) {
        String key = itemId == null ? event : event + ":" + itemId;
        SharedPreferences sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).putLong(key + ":time", System.currentTimeMillis()).commit();
    }
}
