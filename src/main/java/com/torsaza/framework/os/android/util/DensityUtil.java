package com.torsaza.framework.os.android.util;

import android.content.Context;

/**
 * Converts between density-independent pixels (dp) and screen pixels (px) with the display's
 * density, rounding to the nearest pixel.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
