/*
 * Keeps an ordered list of DownloadInfo entries tagged with a format version, built from a JSON
 * array either directly or through DownloadInfoPackage. getDefault loads the bundled
 * "software.inf" asset. Callers can then shuffle the entries, filter out apps whose package name
 * is already installed, and release the icon bitmaps with clearAll.
 */
package com.torsaza.framework.os.android.net.download.content;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadInfoSet extends ArrayList<DownloadInfo> {

    /**
     * Version given to sets loaded by getDefault.
     */
    public static final int CUR_VERSION = 20121116;

    public int version;

    public DownloadInfoSet(int ver) {
        super();
        version = ver;
    }

    /**
     * Recycles each icon bitmap not yet recycled before emptying the list, so none of those
     * bitmaps may be drawn afterwards.
     */
    public void clearAll() {
        for (DownloadInfo item : this) {
            if (item.icon != null && !item.icon.isRecycled()) {
                item.icon.recycle();
            }
        }
        this.clear();
    }

    /**
     * 随机排序.
     *
     * @param random_pos 前面预留不参与排序的位置数
     */
    public void random(int random_pos) {
        // Shuffles only indices random_pos through size-1, swapping each one with a random
        // position at or before it in that range. For size 5 and random_pos 1, i runs from 3 down
        // to 0 and swaps index i+1 with some n in 1..i+1, so index 0 never moves.
        for (int i = this.size() - 1 - random_pos; i >= 0; i--) {
            Random r = new Random();
            int n = r.nextInt(i + 1);
            n += random_pos; // 前面预留位置.

            DownloadInfo info = get(i + random_pos);
            set(i + random_pos, get(n));
            set(n, info);
        }
    }

    public DownloadInfoSet removeInstalledSoftware(Context ctx) {
        // The result is a new set with the same version, and this set is left unchanged.
        DownloadInfoSet r = new DownloadInfoSet(version);
        List<PackageInfo> list = ctx.getPackageManager().getInstalledPackages(0);
        if (list != null) {
            HashSet<String> ss = new HashSet<String>();
            for (int i = 0; i < list.size(); ++i) {
                PackageInfo pi = list.get(i);
                ss.add(pi.packageName);
            }

            // Entries with no id are also dropped because they cannot be matched to a package; if
            // the package list is null, the returned set is empty.
            for (DownloadInfo e : this) {
                if (e == null) {
                    continue;
                }

                if (e.id == null || e.id.length() < 1) {
                    continue;
                }

                if (ss.contains(e.id)) {
                    continue;
                }

                r.add(e);
            }
        }
        return r;
    }

    public static DownloadInfoSet getDefault(Context ctx, boolean textOnly) {
        DownloadInfoSet result = null;
        try {
            InputStream is = ctx.getAssets().open("software.inf");
            result = DownloadInfoPackage.unzip(CUR_VERSION, is, textOnly);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error) {
        }
        return result;
    }

    public static DownloadInfoSet fromJSON(int version, byte[] buffer, int offset, int length) {
        // Bytes are decoded with the platform default charset, and a null buffer gives null.
        return buffer != null ? fromJSON(version, new String(buffer, offset, length)) : null;
    }

    public static DownloadInfoSet fromJSON(int version, String text) {
        DownloadInfoSet list = new DownloadInfoSet(version);
        try {
            JSONArray arr = new JSONArray(text);
            // An element that is not an object throws, which makes the whole result null instead
            // of skipping that element.
            for (int i = 0; i != arr.length(); ++i) {
                DownloadInfo info = DownloadInfo.fromJSON(arr.getJSONObject(i));
                if (info != null) {
                    list.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null, not an empty set, for text that is not a valid JSON array.
            list = null;
        }
        return list;
    }
}
