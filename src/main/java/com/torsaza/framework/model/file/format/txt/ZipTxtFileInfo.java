/*
 * Presents a zip archive as a composite of text files. open lists every non-directory entry as an
 * inner text file and sorts the list; an inner file is then picked by its index in that list.
 * openInnerFile first extracts the entry to a cache file on disk and opens it through a
 * disk-backed random-access file. If that fails, it reads the whole entry into memory and opens it
 * from there. The open archive handle and composeFilePath are shared by all extraction methods, so
 * open must succeed before any of them is used. close releases the handle.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.RandomAccessDiskFile;
import com.torsaza.framework.model.file.RandomAccessMemFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.os.android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipTxtFileInfo extends CompositeFileInfo {
    protected ZipFile file;

    public ZipTxtFileInfo() {
        super();
    }

    @Override  // com.torsaza.framework.model.file.CompositeFileInfo
    public boolean open(String composeFilePath) {

        // Releases any archive from an earlier open before a new one replaces it.
        this.close();
        boolean ret = false;
        try {
            // The charset is used to decode entry names stored in the archive.
            this.file = new ZipFile(composeFilePath, TextEncoding.DefaultAnsiCharsetName);
            if(this.file == null) {
                return false;
            }

            Enumeration<ZipArchiveEntry> entries = this.file.getEntries();
            while(entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                if(entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName();
                if(name == null) {
                    continue;
                }

                // Each entry is registered under its full name inside the archive with type 1.
                // Directory entries and unnamed entries are skipped.
                this.addInnerFile(name, (short) 1);
            }
            // Reached only when enumeration finished without an IOException. On an IOException the
            // path is not recorded and open returns false.
            this.composeFilePath = composeFilePath;
            List<InnerFileInfo> files = this.getInnerFiles();
            if(files != null) {
                // Sorts the inner file list in place by the natural ordering of InnerFileInfo.
                Collections.sort(files);
            }

            ret = true;

        } catch(IOException e) {

        }
        return ret;
    }

    @Override  // com.torsaza.framework.model.file.CompositeFileInfo
    public boolean close() {
        // An IOException from closing the archive is ignored. The field is nulled either way, so a
        // closed handle is never reused.
        try {
            if(this.file != null) {
                this.file.close();
            }
        } catch(IOException e) {

        }

        this.file = null;
        return super.close();
    }

    @Override  // com.torsaza.framework.model.file.CompositeFileInfo
    public IKJFile openInnerFile(int index) {
        List<InnerFileInfo> files = this.getInnerFiles();
        if(this.isOpen() && files != null) {
            if(index < files.size()) {
                String innerPath = files.get(index).innerFilePath;
                // The disk cache path is tried first; memory extraction is only the fallback. In
                // both branches the current index and full path are updated only after an open
                // succeeds, so a failed open leaves the previous values in place.
                IKJFile textFile = this.openCacheKJFile(this.unzipToDisk(innerPath), innerPath);
                if(textFile != null) {
                    this.curOpenFileIndex = index;
                    this.curOpenFileFullPath = KJFileUrl.makePath(this.composeFilePath, innerPath);
                } else {
                    byte[] data = this.unzip(innerPath);
                    if(data == null) {
                        return null;
                    }

                    this.curOpenFileIndex = index;
                    this.curOpenFileFullPath = KJFileUrl.makePath(this.composeFilePath, innerPath);
                    textFile = this.openMemKJFile(data, innerPath);
                }

                return textFile;
            }

            return null;
        }

        return null;
    }

    public final String unzipToDisk(String innerFilePath) {
        String cachePath = null;
        try {
            // The cache file name is the Base64 form of the archive path joined with the entry
            // path. The same entry of the same archive therefore always maps to the same cache
            // file, and an existing file is reused without extracting again.
            String fullPath = KJFileUrl.makePath(this.composeFilePath, innerFilePath);
            byte[] pathbytes = fullPath.getBytes();
            String ret = new String(Base64.encode(pathbytes));
            File outFile = FileSystem.getCacheFile(ret);
            if(outFile != null) {
                File fDir = outFile.getParentFile();
                if(!fDir.exists()) {
                    fDir.mkdirs();
                }

                if(!outFile.exists()) {
                    ZipArchiveEntry entry = this.file.getEntry(innerFilePath);
                    if(entry == null) {
                        return cachePath;
                    }

                    FileOutputStream fOut = new FileOutputStream(outFile);
                    InputStream zin = this.file.getInputStream(entry);
                    // If copying throws, the partial file is deleted in the finally block. A
                    // truncated file is then never found later and taken as a finished cache.
                    boolean extracted = false;
                    try {
                        byte[] data = new byte[264448];
                        while(true) {
                            int len = zin.read(data);
                            if(len <= 0) {
                                break;
                            }

                            fOut.write(data, 0, len);
                        }
                        extracted = true;
                    } finally {
                        zin.close();
                        fOut.close();
                        if(!extracted) {
                            outFile.delete();
                        }
                    }
                }

                // Returns the absolute path only if the file exists after extraction. A missing
                // entry, or any Exception or Error, leaves the result null.
                if(outFile.exists()) {
                    cachePath = outFile.getAbsolutePath();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Error e) {
            e.printStackTrace();
        }

        return cachePath;
    }

    /**
     * Reads the whole entry into a byte array in 8192-byte chunks. Returns null for a null path,
     * an entry not in the archive, or a failed read.
     */
    public final byte[] unzip(String innerFilePath) {
        byte[] result = null;

        if(innerFilePath == null) {
            return null;
        }

        if(innerFilePath == null) {
            return null;
        }

        ZipArchiveEntry entry = this.file.getEntry(innerFilePath);
        if(entry == null) {
            return result;
        }

        try {
            InputStream zin = new BufferedInputStream(this.file.getInputStream(entry));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while(true) {
                int read = zin.read(buffer, 0, buffer.length);
                if(read <= 0) {
                    break;
                }

                out.write(buffer, 0, read);
            }

            zin.close();
            result = out.toByteArray();

        } catch(Exception e) {
            e.printStackTrace();

        } catch(Error e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * Decodes the extracted bytes as UTF-8. If extraction or decoding fails, the result is null.
     */
    public final String unzipText(String innerFilePath) {
        String text = null;
        byte[] data = this.unzip(innerFilePath);
        if(data != null) {
            try {
                text = new String(data, "utf-8");
            } catch(Exception e) {
            } catch(Error e) {
            }

        }

        return text;
    }

    /**
     * Wraps the bytes in a memory-backed random-access file and picks a text-file implementation
     * from the factory by the entry's extension. If creation or open fails, both objects are
     * closed and null is returned.
     */
    protected IKJFile openMemKJFile(byte[] data, String innerFilePath) {
        IRandomAccessFile file = null;
        IKJTextFile kjFile = null;
        try {
            file = new RandomAccessMemFile(data, innerFilePath);
            String ext = FileInfo.getFileExeName(innerFilePath);
            kjFile = KJFileFactory.createKJTextFile(ext, file);
            if((kjFile == null) || !kjFile.open(innerFilePath)) {
                if(kjFile != null) {
                    kjFile.close();
                }

                if(file != null) {
                    file.close();
                }
            } else {
                return kjFile;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The text file is opened from the cache path on disk. Only after a successful open is the
     * disk file's path set to the inner entry path. Any Exception or Error gives null.
     */
    protected IKJFile openCacheKJFile(String cachePath, String innerFilePath) {
        IKJFile result;
        RandomAccessDiskFile file = null;
        IKJTextFile kjFile = null;
        try {
            file = new RandomAccessDiskFile();
            String ext = FileInfo.getFileExeName(innerFilePath);
            kjFile = KJFileFactory.createKJTextFile(ext, file);
            if((kjFile == null) || !kjFile.open(cachePath)) {
                if(kjFile != null) {
                    kjFile.close();
                }

                if(file != null) {
                    file.close();
                }
                result = null;
            }
            else {
                file.setFilePath(innerFilePath);
                result = kjFile;
            }
        } catch(Exception e) {
            e.printStackTrace();
            result = null;
        } catch(Error e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    protected InnerFileInfo addInnerFile(String innerFilePath, short fileType) {
        return this.addInnerTextFile(innerFilePath, fileType);
    }

    /**
     * Returns null for a null or empty inner path. Otherwise it returns the inner path, combined
     * with the parent through convertPath when the parent is non-empty.
     */
    protected final String getZipPath(String parentFilePath, String innerFilePath) {
        if(innerFilePath != null && innerFilePath.length() > 0) {
            if(parentFilePath != null && (parentFilePath.length() > 0)) {
                innerFilePath = FileInfo.convertPath(parentFilePath, innerFilePath);
            }

            return innerFilePath;
        }

        return null;
    }
}
