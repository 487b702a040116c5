/*
 * A process-wide cache that decodes image files by path and holds each bitmap only through a soft
 * reference. get compares the file's modification time and length with those stored in the entry.
 * It decodes again when either has changed, or when the cached bitmap was recycled or collected.
 * All access goes through synchronized methods of the single instance, so decoding runs while
 * holding its lock.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 磁盘图片缓存：按文件路径解码图片，解码结果以软引用保存，内存紧张时可被回收。
 * 文件被改写（修改时间或大小变了）、缓存的图片已被回收（recycle）或已被系统回收时，重新从文件解码。
 */
public final class DiskImgSoftRefMap {
    private static DiskImgSoftRefMap instance;

    private final HashMap<String, Entry> map = new HashMap<String, Entry>();

    private static final class Entry {
        final SoftReference<Bitmap> ref;
        final long modified;
        final long length;

        Entry(Bitmap bm, long modified, long length) {
            this.ref = new SoftReference<Bitmap>(bm);
            this.modified = modified;
            this.length = length;
        }
    }

    private DiskImgSoftRefMap() {
    }

    public static synchronized DiskImgSoftRefMap getInstance() {
        if (instance == null) {
            instance = new DiskImgSoftRefMap();
        }
        return instance;
    }

    /** 路径 path 处图片文件的位图；文件不存在或不能解码时为 null。 */
    public synchronized Bitmap get(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            // A path that is no longer a regular file drops its entry, so a stale bitmap is not
            // handed out.
            map.remove(path);
            return null;
        }
        long modified = file.lastModified();
        long length = file.length();
        Entry e = map.get(path);
        // Example: a file rewritten with the same size but a newer timestamp fails this check and
        // is decoded again.
        if (e != null && e.modified == modified && e.length == length) {
            Bitmap bm = e.ref.get();
            if (bm != null && !bm.isRecycled()) {
                return bm;
            }
        }
        map.remove(path);
        Bitmap bm;
        try {
            bm = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError oom) {
            // On running out of memory the whole map is emptied and null is returned instead of
            // the error.
            map.clear();
            bm = null;
        }
        if (bm != null) {
            map.put(path, new Entry(bm, modified, length));
        }
        return bm;
    }
}
