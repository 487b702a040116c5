/*
 * Reads HTML pages out of a zip archive through Apache Commons Compress. open() keeps the ZipFile
 * handle, lists each non-directory entry with an HTML, HTM or XHTML extension as an inner file,
 * sorts them and records the archive path. unzip, unzipText, getEntry and extract all read through
 * that shared handle, so they need a successful open() first, and close() releases it. getEntry
 * wraps an archive entry so that extract can later stream its bytes to a caller's stream.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.encoding.TextEncoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * 为调用zip文件中支持html信息
 */
public class ZipHtmlFileInfo extends CompositeHtmlFileInfo {
    /**
     * Set only by open(); close() resets it to null.
     */
    protected ZipFile file = null; // zip文件句柄

    @Override
    public boolean open(String filePath) {
        boolean retVal = false;
        // Releases any archive that is already open before a new one is read into the same object.
        close();

        try {
            // The charset decodes entry names that are not marked as UTF-8 in the archive.
            file = new ZipFile(filePath, TextEncoding.DefaultAnsiCharsetName);
            if (file == null) {
                retVal = false;
            } else {
                for (Enumeration<ZipArchiveEntry> e = file.getEntries(); e.hasMoreElements(); ) {
                    ZipArchiveEntry entry = e.nextElement();
                    // Directory entries are skipped here; addInnerFile also rejects names ending
                    // in '/' and non-HTML extensions.
                    if (!entry.isDirectory()) {
                        String innerFilePath = entry.getName();
                        if (innerFilePath != null)
                            addInnerFile(innerFilePath, (short) 1);
                    }
                }

                // Recorded only after the entries are read, so a failed open leaves no archive
                // path behind.
                composeFilePath = filePath;
                List<InnerFileInfo> innerFiles = this.getInnerFiles();
                // Inner files are sorted with InnerFileInfo's own ordering, not the order they
                // appear in the archive.
                if (innerFiles != null)
                    Collections.sort(innerFiles);
                retVal = true;
            }
        } catch (IOException e) {

        }

        return retVal;
    }

    @Override
    public boolean close() {
        // Close failures are ignored; the handle is cleared either way and the base class then
        // runs its own close.
        try {
            if (file != null)
                file.close();
        } catch (IOException e) {
        }

        file = null;
        return super.close();
    }

    /**
     * Null or empty names give null; with a non-empty parent the name is resolved against it by
     * FileInfo.convertPath, and otherwise it is returned unchanged.
     */
    protected final String getZipPath(String parentPath, String filePath) {
        if (filePath == null || filePath.length() <= 0)
            filePath = null;
        else if (parentPath != null && parentPath.length() > 0) {
            filePath = FileInfo.convertPath(parentPath, filePath);
        }

        return filePath;
    }

    /**
     * Looks up the entry by its exact name and reads it whole into memory in 32 KB chunks; a
     * missing entry or any read failure gives null.
     */
    public final byte[] unzip(String filePath) {
        byte[] output = null;

        do {
            if (filePath == null || filePath == null)
                break;

            // Reads through the archive held by open(), which must have succeeded before this is
            // called.
            ZipArchiveEntry entry = file.getEntry(filePath);
            if (entry == null)
                break;

            InputStream is = null;
            try {
                is = new BufferedInputStream(file.getInputStream(entry));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[32 * 1024];
                int dataLenRead = 0;
                while ((dataLenRead = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, dataLenRead);
                }

                is.close();
                output = bos.toByteArray();
            } catch (Exception err) {
                output = null; // 为了保证全部数据都需要有
            } finally {
                // Closes the stream on the failure path too, where the close inside the try is
                // skipped.
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }
            }
        } while (false);

        return output;
    }

    /**
     * Decodes the bytes as UTF-8 no matter which charset was used for entry names; it gives null
     * if the entry is missing.
     */
    public final String unzipText(String filePath) {
        String str = null;
        byte[] data = unzip(filePath);
        if (data != null) {
            try {
                str = new String(data, "utf-8");
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

        return str;
    }

    /**
     * Returns true only when the name was added as an HTML page; null names, names ending in '/'
     * and other extensions give false.
     */
    protected boolean addInnerFile(String filePath, short fileType) {
        boolean retVal = true;

        if (filePath == null || filePath.charAt(filePath.length() - 1) == '/') {
            return false;
        } else {
            String fileExt = FileInfo.getFileExeName(filePath);
            String fileTitle = FileInfo.getFileName(filePath);

            // The extension check ignores case, so "ch1.XHTML" and "index.htm" are both kept while
            // "style.css" is not.
            if (fileExt != null
                    && (fileExt.equalsIgnoreCase("HTML") || fileExt
                    .equalsIgnoreCase("HTM")
                    || fileExt.equalsIgnoreCase("XHTML"))) {
                // The list is created only when the first page is found, so an archive with no
                // HTML leaves it null.
                if (innerFiles == null) {
                    innerFiles = new ArrayList<InnerFileInfo>();
                }

                innerFiles.add(new InnerFileInfo(fileTitle, filePath, fileType, true));
            } else {
                retVal = false;
            }
        }
        return retVal;
    }

    @Override
    public IKJHtmlFile.Entry getEntry(String path) {
        IKJHtmlFile.Entry id = null;

        do {
            if (null == path || null == path)
                break;

            ZipArchiveEntry zipArchiveEntry = file.getEntry(path);
            if (null == zipArchiveEntry)
                break;

            // Keeps the archive entry itself as the identify value, which extract() later casts
            // back to read from; the size is the one recorded for the entry.
            id = new IKJHtmlFile.Entry(path, zipArchiveEntry.getSize(), zipArchiveEntry);
        } while (false);

        return id;
    }

    /**
     * Copies an entry's bytes into destination in 32 KB chunks and returns true only when the
     * whole entry was copied.
     */
    @Override
    public boolean extract(IKJHtmlFile.Entry id, OutputStream destination) {
        boolean isSuccess = false;

        do {
            // identify must be the ZipArchiveEntry stored by getEntry, since the copy below casts
            // it back.
            if (null == id || null == destination || null == id.identify)
                break;

            InputStream si = null;
            try {
                ZipArchiveEntry zipArchiveEntry = (ZipArchiveEntry) id.identify;
                OutputStream so = null;

                si = new BufferedInputStream(file.getInputStream(zipArchiveEntry));
                so = new DataOutputStream(destination);
                byte[] buffer = new byte[32 * 1024];
                do {
                    int dataLen = si.read(buffer);
                    if (-1 == dataLen) {
                        break;
                    }

                    so.write(buffer, 0, dataLen);
                } while (true);

                si.close();
                isSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (si != null)
                        si.close();
                } catch (IOException e) {
                }
                try {
                    // The destination is closed even when copying fails, so the caller must not
                    // write to it after this call.
                    destination.close();
                } catch (IOException e) {

                }
            }

        } while (false);

        return isSuccess;
    }
}
