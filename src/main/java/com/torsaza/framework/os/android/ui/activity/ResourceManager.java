package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Bitmaps and drawables made from the app's pictures.
 */
public final class ResourceManager {
    private ResourceManager() {
    }

    /**
     * A copy of bm at w x h, or null when it cannot be made. bm itself is left as it is.
     */
    public static Bitmap createScaledBitmap(Bitmap bm, int w, int h, boolean filter) {
        if (bm == null || bm.isRecycled() || w <= 0 || h <= 0) {
            return null;
        }
        try {
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint();
            paint.setFilterBitmap(filter);
            canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), new Rect(0, 0, w, h), paint);
            return out;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The picture resource resId stretched to the size of the screen. */
    public static Drawable createFullScreenDrawable(Context ctx, int resId) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), resId);
        Bitmap scaled = createScaledBitmap(src, dm.widthPixels, dm.heightPixels, true);
        if (scaled == null) {
            return src != null ? new BitmapDrawable(ctx.getResources(), src) : null;
        }
        if (src != scaled && src != null) {
            src.recycle();
        }
        return new BitmapDrawable(ctx.getResources(), scaled);
    }
}
