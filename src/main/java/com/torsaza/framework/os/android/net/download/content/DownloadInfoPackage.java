/*
 * Reads a zip archive holding a catalog and its icon images and turns it into a DownloadInfoSet.
 * unzip walks the entries once and reads each one into a byte array. The first ".cfg" entry is
 * parsed as the catalog, and every other entry is decoded as a bitmap unless textOnly is set.
 * Icons are linked to entries only after the whole archive has been read, so the order of entries
 * inside the zip does not matter. Failures end in a null result rather than an exception.
 */
package com.torsaza.framework.os.android.net.download.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsaza.framework.model.file.encoding.TextEncoding;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadInfoPackage {

    public static DownloadInfoSet fromFile(int version, String filename) {
        DownloadInfoSet set = null;
        try {
            // Any exception or error, including a missing file, yields null.
            set = unzip(version, new FileInputStream(filename), false);
        } catch (Error | Exception e) {
        }
        return set;
    }

    public static DownloadInfoSet unzip(int version, InputStream is, boolean textOnly) {
        ZipInputStream zin = new ZipInputStream(is);
        ZipEntry entry = null;
        DownloadInfoSet result = null;
        HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

        try {
            while ((entry = zin.getNextEntry()) != null) {
                String filename = TextEncoding.convert(entry.getName(), TextEncoding.DefaultEnCharsetName, TextEncoding.DefaultAnsiCharsetName);
                byte[] buffer = unzipEntry(zin, entry);
                if (filename != null && buffer != null) {
                    if (filename.endsWith(".cfg")) {
                        // Later .cfg entries are still read into memory but are ignored.
                        if (result == null) { // 只取第一个配置文件.
                            // 跳过文件开头的3个字节.
                            result = DownloadInfoSet.fromJSON(version, buffer, 3, buffer.length - 3);
                        }
                    } else {
                        if (!textOnly) {
                            try {
                                // decodeByteArray returns null for data that is not an image, so
                                // setDensity then throws and the catch below skips that entry.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                bitmap.setDensity(240);
                                // Keys are lower-cased to match the lower-cased iconPath lookup
                                // below, which makes icon names case-insensitive.
                                filename = filename.toLowerCase();
                                images.put(filename, bitmap);
                            } catch (Error | Exception e) {
                            }
                        }
                    }
                }
            }

            // With textOnly set no bitmaps were decoded, so icon stays null and iconPath is left
            // for the caller.
            if (result != null && !textOnly) {
                for (DownloadInfo item : result) {
                    if (item.iconPath != null && item.iconPath.length() > 0) {
                        String filename = item.iconPath.toLowerCase();
                        if (images.containsKey(filename)) {
                            item.icon = images.get(filename);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when the archive has no .cfg entry, its JSON failed to parse, or reading stopped
        // with an exception before one was found.
        return result;
    }

    private static byte[] unzipEntry(ZipInputStream zin, ZipEntry entry) {
        byte bytes[] = null;
        if (entry != null) {
            try {
                // The array is sized from the entry header. When that size is unknown the cast
                // gives a negative length, allocation throws, and the catch returns null so the
                // caller skips the entry.
                bytes = new byte[(int) entry.getSize()];
                if (bytes != null) {
                    int length = bytes.length;
                    int total = 0;
                    int c = 0;
                    // Reads until the buffer is full, where a zero-length read returns 0, or until
                    // the entry ends and read returns -1.
                    while ((c = zin.read(bytes, total, length - total)) > 0) {
                        total += c;
                    }
                }
            } catch (Exception ex) {
                bytes = null;
            }
        }
        return bytes;
    }
}
