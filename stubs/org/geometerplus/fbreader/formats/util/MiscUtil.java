/*
 * Stand-in for FBReader's MiscUtil (org.geometerplus.fbreader; not served by any registry): the path
 * prefix that an HTML page's relative references resolve against, and the decoding of %XX escapes in
 * such references. Part of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.formats.util;

import org.geometerplus.zlibrary.core.filesystem.ZLArchiveEntryFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class MiscUtil {
    private MiscUtil() {
    }

    /** The page's folder as a path prefix ending in '/' (or in ':' for a page at an archive's root). */
    public static String htmlDirectoryPrefix(ZLFile file) {
        if (file instanceof ZLArchiveEntryFile) {
            ZLArchiveEntryFile entry = (ZLArchiveEntryFile) file;
            String name = entry.getEntryName();
            return entry.getArchive().getPath() + ":" + name.substring(0, name.lastIndexOf('/') + 1);
        }
        String path = file.getPath();
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** The reference with its %XX escapes decoded as UTF-8. */
    public static String decodeHtmlReference(String reference) {
        if (reference == null || reference.indexOf('%') < 0) {
            return reference;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < reference.length(); i++) {
            char c = reference.charAt(i);
            if (c == '%' && i + 2 < reference.length() && isHex(reference.charAt(i + 1)) && isHex(reference.charAt(i + 2))) {
                bytes.write(Integer.parseInt(reference.substring(i + 1, i + 3), 16));
                i += 2;
                continue;
            }
            if (bytes.size() > 0) {
                out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            out.append(c);
        }
        if (bytes.size() > 0) {
            out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
