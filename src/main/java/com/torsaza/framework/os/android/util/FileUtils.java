/*
 * The recommendation list text is written as UTF-8 to one fixed file in the app's files folder and
 * read back whole. Each write replaces the previous copy. Neither method throws: failures give
 * false or null.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The cached copy of the last recommendation list, kept in the app's files folder for offline use.
 */
public class FileUtils {

    private static final String CACHE_NAME = "recommend_books.json";

    public static boolean cachData(Context ctx, String data) {
        File file = new File(ctx.getFilesDir(), CACHE_NAME);
        try {
            // Opening without append truncates the file, so it holds only the latest data.
            OutputStream os = new FileOutputStream(file);
            try {
                os.write(data.getBytes("UTF-8"));
            } finally {
                os.close();
            }
            // This is true only when both the write and the close succeeded, because an
            // IOException from close is caught below.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The cached text, or null when nothing is cached. */
    public static String readCachData(Context ctx) {
        File file = new File(ctx.getFilesDir(), CACHE_NAME);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from the file length. The loop stops at end of stream, so if
                // the file shrank meanwhile, only the bytes actually read (done) are decoded.
                byte[] data = new byte[(int) file.length()];
                int done = 0;
                while (done < data.length) {
                    int n = in.read(data, done, data.length - done);
                    if (n < 0) {
                        break;
                    }
                    done += n;
                }
                return new String(data, 0, done, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
