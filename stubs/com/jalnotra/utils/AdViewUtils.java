/*
 * Stand-in for the ad SDK's AdViewUtils (com.jalnotra.utils; the SDK is not served by any registry):
 * the device id and screen size an ad request carries, the POST of a request to the ad agent (whose
 * address is a setting, see AdSettings.getAdAddress, pointing at 127.0.0.1), the download of an ad
 * picture into the app's cache, opening a click in the browser, and the click-permission check.
 */
package com.jalnotra.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class AdViewUtils {
    private static final String TAG = "AdViewUtils";
    private static final int TIMEOUT_MS = 15000;
    /** getInputStreamOrPath mode: an open stream of the address. */
    public static final int MODE_STREAM = 0;
    /** getInputStreamOrPath mode: the path of a cached copy of the address. */
    public static final int MODE_PATH = 1;
    /** checkClickPermission kinds. */
    public static final int KIND_ACTIVITY = 1;
    public static final int KIND_SERVICE = 4;

    private AdViewUtils() {
    }

    /** The device id sent with ad requests: Android's ANDROID_ID, or fifteen zeros when there is none. */
    public static String getImei(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            Log.w(TAG, "no device id", e);
        }
        return id == null || id.length() == 0 ? "000000000000000" : id;
    }

    /** {width, height} of the screen in pixels; with portrait, the shorter side first. */
    public static int[] getWidthAndHeight(Context context, boolean portrait) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        if (portrait && w > h) {
            return new int[] {h, w};
        }
        return new int[] {w, h};
    }

    /** POSTs the XML to the address and returns the answer's body, or null on any failure. */
    public static String kyPostResponse(String url, String xml) {
        if (url == null || xml == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.close();
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "ad request to " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * MODE_PATH: downloads the address (http(s), or a local file path) into the app's cache, named by
     * the MD5 of the address, and returns that file's path (a cached copy is reused); null on failure.
     * MODE_STREAM: an open InputStream of the address, or null.
     */
    public static Object getInputStreamOrPath(Context context, String url, int mode) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        try {
            if (mode == MODE_STREAM) {
                return open(url);
            }
            File dir = new File(context.getCacheDir(), "ad_images");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            String ext = url.matches(".*\\.(png|jpg|jpeg|gif|webp)$") ? url.substring(url.lastIndexOf('.')) : "";
            File file = new File(dir, md5(url) + ext);
            if (file.isFile() && file.length() > 0) {
                return file.getAbsolutePath();
            }
            InputStream in = open(url);
            if (in == null) {
                return null;
            }
            File part = new File(dir, file.getName() + ".part");
            OutputStream out = new FileOutputStream(part);
            try {
                out.write(readAll(in));
            } finally {
                out.close();
            }
            return part.renameTo(file) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            Log.w(TAG, "ad picture " + url + " not loaded: " + e);
            return null;
        }
    }

    public static void openWebBrowser(Context context, String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "no browser for " + url, e);
        }
    }

    /**
     * Whether a click can be followed. The SDK's own web view / download components may be declared
     * in the manifest (activity kind 1, service kind 4); this stand-in needs neither, as it follows a
     * click in the browser, so without them it needs only the INTERNET permission.
     */
    public static boolean checkClickPermission(Context context, String className, int kind) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context.getPackageName(), className);
        try {
            if (kind == KIND_SERVICE) {
                pm.getServiceInfo(cn, 0);
            } else {
                pm.getActivityInfo(cn, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return pm.checkPermission(android.Manifest.permission.INTERNET, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InputStream open(String url) throws IOException {
        String u = url.toLowerCase(java.util.Locale.ROOT);
        if (u.startsWith("http://") || u.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() / 100 != 2) {
                conn.disconnect();
                return null;
            }
            return conn.getInputStream();
        }
        File f = new File(url.startsWith("file://") ? url.substring(7) : url);
        return f.isFile() ? new java.io.FileInputStream(f) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
