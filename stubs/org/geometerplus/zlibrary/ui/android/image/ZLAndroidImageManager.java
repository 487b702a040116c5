/*
 * Stand-in for FBReader's ZLAndroidImageManager (org.geometerplus.zlibrary; not served by any
 * registry): decodes a book's pictures (ZLFileImage) with BitmapFactory, sampled down to the size
 * they are drawn at, and keeps the last ones in a memory cache. The latest one made is the one the
 * text view uses. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import org.geometerplus.zlibrary.core.image.ZLFileImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class ZLAndroidImageManager {
    private static volatile ZLAndroidImageManager ourInstance;

    private final Map<String, int[]> mySizes = new HashMap<String, int[]>();
    private final LruCache<String, Bitmap> myBitmaps = new LruCache<String, Bitmap>(16 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static ZLAndroidImageManager Instance() {
        return ourInstance;
    }

    public ZLAndroidImageManager() {
        ourInstance = this;
    }

    /** {width, height} of the picture, or null when it cannot be decoded. */
    public synchronized int[] getImageSize(ZLFileImage image) {
        String key = image.getFile().getPath();
        if (!mySizes.containsKey(key)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            decode(image, opts);
            mySizes.put(key, opts.outWidth > 0 && opts.outHeight > 0 ? new int[] {opts.outWidth, opts.outHeight} : null);
        }
        return mySizes.get(key);
    }

    /** The picture decoded for drawing at about width x height, or null. */
    public synchronized Bitmap getBitmap(ZLFileImage image, int width, int height) {
        int[] size = getImageSize(image);
        if (size == null) {
            return null;
        }
        String key = image.getFile().getPath() + "@" + width + "x" + height;
        Bitmap bitmap = myBitmaps.get(key);
        if (bitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (size[0] / (opts.inSampleSize * 2) >= Math.max(1, width)
                    && size[1] / (opts.inSampleSize * 2) >= Math.max(1, height)) {
                opts.inSampleSize *= 2;
            }
            bitmap = decode(image, opts);
            if (bitmap != null) {
                myBitmaps.put(key, bitmap);
            }
        }
        return bitmap;
    }

    private static Bitmap decode(ZLFileImage image, BitmapFactory.Options opts) {
        try (InputStream in = image.inputStream()) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            return null;
        }
    }
}
