/*
 * Stand-in for FBReader's ZLFile (org.geometerplus.zlibrary; the renderer is not served by any
 * registry): a file by path, either on disk (ZLPhysicalFile) or an entry of a ZIP archive such as an
 * EPUB, written "archive-path:entry/name" (ZLArchiveEntryFile). Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public abstract class ZLFile {

    /**
     * The file a path names: "archive:entry" when the part before a ':' is a file on disk (then
     * "." and ".." in the entry name are resolved), else a file on disk.
     */
    public static ZLFile createFileByPath(String path) {
        if (path == null) {
            return null;
        }
        for (int i = path.indexOf(':'); i > 0; i = path.indexOf(':', i + 1)) {
            File archive = new File(path.substring(0, i));
            if (archive.isFile()) {
                return new ZLArchiveEntryFile(new ZLPhysicalFile(archive), normalizeEntry(path.substring(i + 1)));
            }
        }
        return new ZLPhysicalFile(new File(path));
    }

    static String normalizeEntry(String name) {
        Deque<String> parts = new ArrayDeque<String>();
        for (String part : name.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }

    public abstract String getPath();

    public abstract boolean exists();

    public abstract InputStream getInputStream() throws IOException;

    /** The last part of the path. */
    public String getShortName() {
        String path = getPath();
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf(':'));
        return path.substring(i + 1);
    }

    /** The name's extension in lower case, without the dot; "" when there is none. */
    public String getExtension() {
        String name = getShortName();
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZLFile && ((ZLFile) o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
