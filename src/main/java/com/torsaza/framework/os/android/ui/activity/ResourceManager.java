package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.os.android.model.ApplicationInfo;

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

    /**
     * A grey copy of bm (same size, colours turned to their brightness), or null when it cannot
     * be made. bm itself is left as it is.
     */
    public static Bitmap createGrayBitmap(Bitmap bm) {
        if (bm == null || bm.isRecycled()) {
            return null;
        }
        try {
            Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            ColorMatrix gray = new ColorMatrix();
            gray.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(gray));
            canvas.drawBitmap(bm, 0, 0, paint);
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

    /** The built-in page pictures, "res:1" to "res:4" (ThemePage.PIC_THEME_RES). */
    private static final int[] BKG_PICTURES = {R.drawable.theme_demo_1, R.drawable.theme_demo_2, R.drawable.theme_demo_3,
            R.drawable.theme_demo_4};

    /**
     * The page background of bkg: its picture (a file or a built-in one) when useImage is set and
     * the picture can be read, else its colour (fill mode 1: fading to white at the bottom).
     */
    public static Drawable createBkgDrawable(Context ctx, TextBackground bkg) {
        if (bkg == null) {
            return new ColorDrawable(0xFFFFFFFF);
        }
        if (bkg.useImage) {
            Bitmap pic = null;
            int res = bkg.getBkImageRes();
            try {
                if (res > 0 && res <= BKG_PICTURES.length) {
                    pic = BitmapFactory.decodeResource(ctx.getResources(), BKG_PICTURES[res - 1]);
                } else if (bkg.getBkImage() != null) {
                    pic = BitmapFactory.decodeFile(bkg.getBkImage());
                }
            } catch (OutOfMemoryError e) {
                pic = null;
            }
            if (pic != null) {
                return new BitmapDrawable(ctx.getResources(), pic);
            }
        }
        if (bkg.bkcFillMode == 1) {
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bkg.bkColor, 0xFFFFFFFF});
        }
        return new ColorDrawable(bkg.bkColor);
    }

    /**
     * The reader's page background (the text theme of the settings) as a w x h picture, e.g. what
     * a page-turn animation shows behind the moving page; null when it cannot be made.
     */
    public static Bitmap getScaledBkg(Context ctx, int w, int h) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        try {
            TextBackground bkg = ApplicationInfo.setting != null ? ApplicationInfo.setting.txtTheme.bkg : null;
            Drawable d = createBkgDrawable(ctx, bkg);
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(out));
            return out;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The picture file path decoded at a size that fits the screen (halved while it is more than
     * twice the screen's size), or null when it cannot be read.
     */
    public static Bitmap getAutoScaledBitmap(String path) {
        if (path == null) {
            return null;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= dm.widthPixels && opts.outHeight / (sample * 2) >= dm.heightPixels) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
