/*
 * Stand-in for FBReader's ZLAndroidLibrary (org.geometerplus.zlibrary; not served by any registry):
 * the Android side of the plain FBReader stand-in, holding the app's context and the option of the
 * battery level (percent) at or below which the screen may turn off. The latest one made is Instance().
 */
package org.geometerplus.zlibrary.ui.android.library;

import android.content.Context;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public final class ZLAndroidLibrary {
    private static volatile ZLAndroidLibrary ourInstance;

    public final ZLIntegerRangeOption BatteryLevelToTurnScreenOffOption =
            new ZLIntegerRangeOption("LookNFeel", "BatteryLevelToTurnScreenOff", 0, 100, 50);

    private final Context myContext;

    public static ZLAndroidLibrary Instance() {
        return ourInstance;
    }

    public ZLAndroidLibrary(Context context) {
        myContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ourInstance = this;
    }

    public Context getContext() {
        return myContext;
    }
}
