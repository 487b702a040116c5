package com.torsaza.framework.model.file;

import com.torsaza.framework.model.file.format.html.IKJHtmlFile;
import com.torsaza.framework.model.file.format.html.KJHtmlDiskFile;
import com.torsaza.framework.model.file.format.html.KJHtmlFileChm;
import com.torsaza.framework.model.file.format.html.KJHtmlFileEPub;
import com.torsaza.framework.model.file.format.html.KJHtmlWebSite;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;
import com.torsaza.framework.model.file.format.pic.KJPicDir;
import com.torsaza.framework.model.file.format.pic.KJPicDiskFile;
import com.torsaza.framework.model.file.format.pic.KJPicFileRar;
import com.torsaza.framework.model.file.format.pic.KJPicFileUmd;
import com.torsaza.framework.model.file.format.pic.KJPicFileZip;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileChm;
import com.torsaza.framework.model.file.format.txt.KJTextFileEpub;
import com.torsaza.framework.model.file.format.txt.KJTextFileFb2;
import com.torsaza.framework.model.file.format.txt.KJTextFileHtml;
import com.torsaza.framework.model.file.format.txt.KJTextFileKeb;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.file.format.txt.KJTextFilePdb;
import com.torsaza.framework.model.file.format.txt.KJTextFileRar;
import com.torsaza.framework.model.file.format.txt.KJTextFileTxt;
import com.torsaza.framework.model.file.format.txt.KJTextFileUmd;
import com.torsaza.framework.model.file.format.txt.KJTextFileZip;

import java.io.File;

/**
 * Picks the reader of a book by the extension of its file. Document types: 1 text, 2 html (web
 * view), 3 pictures, 4 epub (FBReader view).
 */
public final class KJFileFactory {
    private static final String[] TEXT_FILES     = {"TXT", "UMD", "KEB", "PDB", "FB2", "HTM", "HTML", "XHTML", "CHM", "EPUB2", "KOT", "ZIP", "RAR"};
    private static final String[] PIC_FILES      = {"JPG", "JPEG", "PNG", "BMP", "GIF"};
    private static final String[] PIC_COMPOSITES = {"DIR", "ZIP", "CBZ", "RAR", "CBR", "UMD"};
    private static final String[] HTML_FILES     = {"HTM", "HTML", "XHTML", "CHM", "EPUB", "WEBSITE"};
    private static final String[] WEB_VIEW_FILES = {"HTM", "HTML", "XHTML", "CHM", "WEBSITE"};

    private KJFileFactory() {
    }

    private static boolean in(String ext, String[] exts) {
        if (ext == null) return false;
        for (String e : exts) {
            if (e.equalsIgnoreCase(ext)) return true;
        }
        return false;
    }

    public static int getDocumentType(String ext) {
        if (ext == null) return 0;
        if ("EPUB".equalsIgnoreCase(ext)) return 4;
        if (in(ext, WEB_VIEW_FILES)) return 2;
        if (isTextFile(ext)) return 1;
        if (isAllPicFile(ext)) return 3;
        return 0;
    }

    public static boolean isTextFile(String ext) {
        return in(ext, TEXT_FILES);
    }

    public static boolean isPicFile(String ext) {
        return in(ext, PIC_FILES);
    }

    public static boolean isAllPicFile(String ext) {
        return in(ext, PIC_FILES) || in(ext, PIC_COMPOSITES);
    }

    public static boolean isAllHtmlFile(String ext) {
        return in(ext, HTML_FILES);
    }

    public static boolean isKJFile(String ext) {
        return isTextFile(ext) || isAllPicFile(ext) || isAllHtmlFile(ext);
    }

    /** A text reader over a disk file (or, for archives, CHM and EPUB, over its own container). */
    public static IKJTextFile createKJTextFile(String ext) {
        if (ext == null) return null;
        if ("CHM".equalsIgnoreCase(ext)) return new KJTextFileChm();
        if ("EPUB2".equalsIgnoreCase(ext)) return new KJTextFileEpub();
        if ("ZIP".equalsIgnoreCase(ext)) return new KJTextFileZip();
        if ("RAR".equalsIgnoreCase(ext)) return new KJTextFileRar();
        if ("KOT".equalsIgnoreCase(ext)) return new KJTextFileKot();
        return createKJTextFile(ext, new RandomAccessDiskFile());
    }

    /** A text reader of a single-file format over the given byte source; null for other formats. */
    public static IKJTextFile createKJTextFile(String ext, IRandomAccessFile file) {
        if (ext == null || file == null) return null;
        String e = ext.toUpperCase();
        if (e.equals("TXT")) return new KJTextFileTxt(file);
        if (e.equals("UMD")) return new KJTextFileUmd(file);
        if (e.equals("KEB")) return new KJTextFileKeb(file);
        if (e.equals("PDB")) return new KJTextFilePdb(file);
        if (e.equals("FB2")) return new KJTextFileFb2(file);
        if (e.equals("HTM") || e.equals("HTML") || e.equals("XHTML") || e.equals("XML")) return new KJTextFileHtml(file);
        return null;
    }

    /**
     * A picture book: a folder of pictures ("DIR"), ZIP/CBZ, RAR/CBR, a UMD comic, or a single
     * picture file on disk; null for other formats.
     */
    public static IKJPicFile createKJPicFile(String ext) {
        if (ext == null) return null;
        String e = ext.toUpperCase();
        if (e.equals("DIR")) return new KJPicDir();
        if (e.equals("ZIP") || e.equals("CBZ")) return new KJPicFileZip(e);
        if (e.equals("RAR") || e.equals("CBR")) return new KJPicFileRar(e);
        if (e.equals("UMD")) return new KJPicFileUmd(new RandomAccessDiskFile());
        return createKJPicFile(ext, new RandomAccessDiskFile());
    }

    /** A single picture over the given byte source (disk or memory); null for other formats. */
    public static IKJPicFile createKJPicFile(String ext, IRandomAccessFile file) {
        if (file == null || !isPicFile(ext)) return null;
        return new KJPicDiskFile(file);
    }

    /** A book for the web view: a html page on disk, CHM, EPUB or a web address; null for other formats. */
    public static IKJHtmlFile createKJHtmlFile(String ext) {
        if (ext == null) return null;
        String e = ext.toUpperCase();
        if (e.equals("HTM") || e.equals("HTML") || e.equals("XHTML")) return new KJHtmlDiskFile(new RandomAccessDiskFile());
        if (e.equals("CHM")) return new KJHtmlFileChm();
        if (e.equals("EPUB")) return new KJHtmlFileEPub();
        if (e.equals("WEBSITE")) return new KJHtmlWebSite();
        return null;
    }

    public static String getNextFile(int docType, String path) {
        return getSiblingFile(docType, path, 1);
    }

    public static String getPrevFile(int docType, String path) {
        return getSiblingFile(docType, path, -1);
    }

    /**
     * The book next to this one (step 1) or before it (step -1) in its folder, by name, among the
     * files of the same kind; null if there is none. A composite path counts as its container.
     */
    private static String getSiblingFile(int docType, String path, int step) {
        if (path == null) return null;
        KJFileUrl url = KJFileUrl.parse(path);
        if (!url.isValid()) return null;
        File cur = new File(url.getRealFilePath2());
        File dir = cur.getParentFile();
        if (dir == null) return null;
        PathFileInfo files = new PathFileInfo(dir, new KJFileFilter(docType == 1 || docType == 3 ? docType : 100, true));
        if (files.files == null) return null;
        files.sortByName();
        int index = -1;
        for (int i = 0; i < files.files.size(); i++) {
            if (files.files.get(i).fileOrDir.equals(cur.getName())) {
                index = i;
                break;
            }
        }
        if (index < 0) return null;
        for (int i = index + step; i >= 0 && i < files.files.size(); i += step) {
            if (files.files.get(i).isFile) return files.getAbsolutePath(i);
        }
        return null;
    }
}
