/*
 * Stand-in for FBReader's ZLTextStyleCollection (org.geometerplus.zlibrary; not served by any
 * registry): the one base text style of the plain renderer (font size in pixels, line space in
 * tenths of the font size, bold). Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

public final class ZLTextStyleCollection {
    private static ZLTextStyleCollection ourInstance;

    private final ZLTextBaseStyle myBaseStyle;

    public static synchronized ZLTextStyleCollection Instance() {
        if (ourInstance == null) {
            ourInstance = new ZLTextStyleCollection();
        }
        return ourInstance;
    }

    private ZLTextStyleCollection() {
        ZLAndroidLibrary library = ZLAndroidLibrary.Instance();
        float density = library != null ? library.getContext().getResources().getDisplayMetrics().density : 1.5f;
        myBaseStyle = new ZLTextBaseStyle(Math.round(18 * density));
    }

    public ZLTextBaseStyle getBaseStyle() {
        return myBaseStyle;
    }
}
