/*
 * Stand-in for FBReader's archive entry file (org.geometerplus.zlibrary; not served by any
 * registry): one entry of a ZIP archive on disk (an EPUB's pages, pictures, OPF and NCX), read with
 * java.util.zip. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZLArchiveEntryFile extends ZLFile {
    private final ZLPhysicalFile myArchive;
    private final String myEntryName;

    ZLArchiveEntryFile(ZLPhysicalFile archive, String entryName) {
        myArchive = archive;
        myEntryName = entryName;
    }

    public ZLPhysicalFile getArchive() {
        return myArchive;
    }

    public String getEntryName() {
        return myEntryName;
    }

    @Override
    public String getPath() {
        return myArchive.getPath() + ":" + myEntryName;
    }

    @Override
    public boolean exists() {
        try (ZipFile zip = new ZipFile(myArchive.javaFile())) {
            return zip.getEntry(myEntryName) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** A stream of the entry; closing it closes the archive. */
    @Override
    public InputStream getInputStream() throws IOException {
        final ZipFile zip = new ZipFile(myArchive.javaFile());
        ZipEntry entry = zip.getEntry(myEntryName);
        if (entry == null) {
            zip.close();
            throw new IOException("no entry " + myEntryName + " in " + myArchive.getPath());
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }
}
