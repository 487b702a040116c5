/*
 * Builds the list of entries inside a composite file on top of the inherited innerFiles list. The
 * add helpers accept a path only if it is not null, does not end in '/', and has a picture or text
 * extension. Each accepted path becomes an InnerFileInfo appended to innerFiles, which is created
 * on first use. Chapters are kept in a second list filled by addChapter. Subclasses supply open,
 * to load a container from a path, and openInnerFile, to open one entry by index.
 */
package com.torsaza.framework.model.file;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeFileInfo extends CompositeFileInfoBase {
    protected InnerFileInfo addInnerPicFile(String innerFilePath, short startOffset) {
        return addInnerPicFile(null, innerFilePath, startOffset);
    }

    protected InnerFileInfo addInnerPicFile(String innerFileName, String innerFilePath, short startOffset) {
        return addInnerPicFile(innerFileName, innerFilePath, startOffset, null);
    }

    /**
     * Without a name, the last '/' segment of the path is used: "img/a.JPG" gives name "a.JPG" and
     * extension "JPG". A rejected path returns null, so callers must check the result.
     */
    protected InnerFileInfo addInnerPicFile(String innerFileName, String innerFilePath, short startOffset, Object tag) {
        if (innerFilePath == null) return null;
        if (innerFilePath.charAt(innerFilePath.length() - 1) == '/') return null;
        if (innerFileName == null) {
            innerFileName = FileInfo.getFileName(innerFilePath);
        }
        String picExeName = FileInfo.getFileExeName(innerFilePath);
        if (KJFileFactory.isPicFile(picExeName)) {
            if (innerFiles == null) {
                innerFiles = new ArrayList<InnerFileInfo>();
            }
            InnerFileInfo ret = new InnerFileInfo(innerFileName, innerFilePath, startOffset, true);
            ret.tag = tag;
            innerFiles.add(ret);
            return ret;
        }
        return null;
    }

    protected InnerFileInfo addInnerTextFile(String innerFilePath, short startOffset) {
        return addInnerTextFile(null, innerFilePath, startOffset);
    }

    protected InnerFileInfo addInnerTextFile(String innerFileName, String innerFilePath, short startOffset) {
        return addInnerTextFile(innerFileName, innerFilePath, startOffset, null);
    }

    protected InnerFileInfo addInnerTextFile(String innerFileName, String innerFilePath, short startOffset, Object tag) {
        if (innerFilePath == null) return null;
        if (innerFilePath.charAt(innerFilePath.length() - 1) == '/') return null;
        String exeStr = FileInfo.getFileExeName(innerFilePath);
        if (innerFileName == null) {
            innerFileName = FileInfo.getFileName(innerFilePath);
        }
        // Text extensions are compared ignoring case, so "index.Html" is accepted; any other
        // extension, or none, returns null without adding anything.
        if (exeStr != null && (exeStr.equalsIgnoreCase("TXT")
                || exeStr.equalsIgnoreCase("UMD")
                || exeStr.equalsIgnoreCase("PDB")
                || exeStr.equalsIgnoreCase("HTML")
                || exeStr.equalsIgnoreCase("HTM")
                || exeStr.equalsIgnoreCase("XHTML"))) {
            if (innerFiles == null) {
                innerFiles = new ArrayList<InnerFileInfo>();
            }
            InnerFileInfo ret = new InnerFileInfo(innerFileName, innerFilePath, startOffset, true);
            ret.tag = tag;
            innerFiles.add(ret);
            return ret;
        }
        return null;
    }

    /**
     * Kept apart from innerFiles: close() in the base class clears innerFiles but leaves this list
     * as it is.
     */
    protected List<InnerFileInfo> chapters;

    public List<InnerFileInfo> getChapters() {
        return chapters;
    }

    protected void setChapters(List<InnerFileInfo> chapters) {
        this.chapters = chapters;
    }

    protected void dumpChapters() {
        int index = 1;
        if (chapters != null) {
            for (InnerFileInfo chapter : chapters) {
                index++;
            }
        }
    }

    /**
     * Unlike the add helpers, this makes no path or extension check and keeps duplicates.
     */
    protected void addChapter(String innerFiledFileName, String innerFilePath, short startOffset, boolean enabled) {
        if (chapters == null) {
            chapters = new ArrayList<InnerFileInfo>();
        }
        chapters.add(new InnerFileInfo(innerFiledFileName, innerFilePath, startOffset, enabled));
    }

    public abstract boolean open(final String fullPath);

    public abstract IKJFile openInnerFile(final int index);
}
