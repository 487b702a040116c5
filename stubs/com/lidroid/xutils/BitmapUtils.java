/*
 * Stand-in for xUtils' BitmapUtils (com.lidroid.xutils, not served by any registry): a small working
 * image loader. display() loads a local file (a path or file:// address) or an http(s) address on a
 * background thread, decodes it with BitmapFactory (scaled down to the view's size when that is
 * known), keeps it in a memory cache, and hands it to the callback on the main thread; a failure
 * hands over the configured failed image. A view that was given another address meanwhile is left
 * alone.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image for a view off the main thread, keeps decoded bitmaps in one in-memory LruCache
 * shared by all instances, and reports back through the callback on the main thread, ignoring
 * views that have since been given another address. Unlike xUtils, which also saves downloads to a
 * disk cache and reads them back from there, this stub keeps nothing on disk. So every
 * memory-cache miss downloads the image again, and DISK_CACHE here only means a local file path
 * was read.
 */
public class BitmapUtils {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /** The address each view should show now (touched on the main thread only). */
    private static final Map<View, String> WANTED = new WeakHashMap<View, String>();

    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L << 20)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "BitmapUtils-loader");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BitmapDisplayConfig defaultConfig = new BitmapDisplayConfig();

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        defaultConfig.setLoadFailedDrawable(context.getResources().getDrawable(resId, null));
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, new DefaultBitmapLoadCallBack<T>());
    }

    public <T extends View> void display(final T container, final String uri,
            final DefaultBitmapLoadCallBack<T> callBack) {
        if (container == null || callBack == null) {
            return;
        }
        final BitmapDisplayConfig config = defaultConfig;
        WANTED.put(container, uri);
        if (uri == null || uri.length() == 0) {
            callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
            return;
        }
        Bitmap cached = MEMORY_CACHE.get(uri);
        if (cached != null) {
            callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        if (config.getLoadingDrawable() != null && container instanceof android.widget.ImageView) {
            ((android.widget.ImageView) container).setImageDrawable(config.getLoadingDrawable());
        }
        final int reqWidth = container.getWidth();
        final int reqHeight = container.getHeight();
        LOADER.execute(() -> {
            Bitmap bitmap = null;
            BitmapLoadFrom from = isHttp(uri) ? BitmapLoadFrom.URI : BitmapLoadFrom.DISK_CACHE;
            try {
                byte[] data = isHttp(uri)
                        ? download(uri, (total, current) -> mainHandler.post(() -> {
                            if (uri.equals(WANTED.get(container))) {
                                callBack.onLoading(container, uri, config, total, current);
                            }
                        }))
                        : null;
                bitmap = data != null ? decode(data, null, reqWidth, reqHeight)
                        : from == BitmapLoadFrom.DISK_CACHE ? decode(null, localPath(uri), reqWidth, reqHeight) : null;
            } catch (IOException | RuntimeException e) {
                bitmap = null;
            }
            if (bitmap != null) {
                MEMORY_CACHE.put(uri, bitmap);
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (!uri.equals(WANTED.get(container))) {
                    return; // the view was given another image meanwhile
                }
                if (result != null) {
                    callBack.onLoadCompleted(container, uri, result, config, from);
                } else {
                    callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
                }
            });
        });
    }

    private interface Progress {
        void update(long total, long current);
    }

    private static boolean isHttp(String uri) {
        String u = uri.toLowerCase(java.util.Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    private static String localPath(String uri) {
        return uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
    }

    private static byte[] download(String uri, Progress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(CONNECT_TIMEOUT_MS);
        try {
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            long total = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long current = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                current += n;
                progress.update(total, current);
            }
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** Decodes bytes or a file, sampled down by powers of two while both sides stay above the wanted size. */
    private static Bitmap decode(byte[] data, String path, int reqWidth, int reqHeight) {
        if (path != null && !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            opts.inJustDecodeBounds = true;
            if (data != null) {
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            } else {
                BitmapFactory.decodeFile(path, opts);
            }
            while (opts.outWidth / (opts.inSampleSize * 2) >= reqWidth
                    && opts.outHeight / (opts.inSampleSize * 2) >= reqHeight) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
        }
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, opts)
                : BitmapFactory.decodeFile(path, opts);
    }
}
