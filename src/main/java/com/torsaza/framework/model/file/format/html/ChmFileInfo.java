/*
 * Wraps an opened CHM archive so that its pages can be listed, resolved and extracted as inner
 * HTML files. open stores the ChmFile and the archive path. Every lookup first checks isOpen, so
 * open has to be called first. getInnerFiles builds the page list once: from the topics tree when
 * there is one, or else from enumerated .htm, .html and .xhtml units. Previous/next navigation
 * walks that list from the index of the open unit. openInnerFile turns an ms-its URL or a relative
 * link into an archive path and records the matching unit as current; its list index is looked up
 * later, when first needed.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.chm.ChmEnumerator;
import org.chm.ChmFile;
import org.chm.ChmTopicsTree;
import org.chm.ChmUnitInfo;
import org.chm.IChmTopicsTreeVisitor;

public class ChmFileInfo extends CompositeHtmlFileInfo {
    public ChmFile file;
    /**
     * Set by openInnerFile; its path is the base for relative links in getAbsolutePath and is used
     * to find the current list index.
     */
    public ChmUnitInfo curOpenUnit;

    @Override
    public boolean isOpen() {
        return file != null;
    }

    @Override
    public boolean open(String fileFullPath) {
        // Drops any previous archive and unit first, so a failed open leaves the object closed
        // rather than holding the old archive.
        close();

        try {
            file = new ChmFile(fileFullPath);
        } catch (Exception e) {
            file = null;
            return false;
        }

        composeFilePath = fileFullPath;

        return true;
    }

    @Override
    public boolean close() {
        file = null;
        curOpenUnit = null;

        return super.close();
    }

    @Override
    public int getCurOpenIndex() {
        // A closed archive reports -1. When open, the index is looked up from the unit path only
        // while it is still unknown, and it stays -1 if that path is not in the list.
        if (!isOpen()) {
            curOpenFileIndex = -1;
        } else {
            if (curOpenFileIndex < 0) {
                if (curOpenUnit != null) {
                    curOpenFileIndex = find(curOpenUnit.path);
                }
            }
        }

        return curOpenFileIndex;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        int idx = getCurOpenIndex();
        if (idx < 0) {
            // The open unit is not in the list, so a new leaf entry at level 1 with no title is
            // built from its path.
            return curOpenUnit != null ? new InnerFileInfo(null, curOpenUnit.path, (short) 1, true)
                    : null;
        }

        return innerFiles.get(idx);
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        int idx = getCurOpenIndex();
        // Scans backwards past entries that have children; index 0 or an unknown index gives null.
        if (idx > 0) {
            InnerFileInfo fi;
            for (--idx; idx >= 0; --idx) {
                fi = innerFiles.get(idx);
                if (fi.isLeafNode) {
                    return fi;
                }
            }
        }

        return null;
    }

    @Override
    public InnerFileInfo getNextInnerFile() {
        int idx = getCurOpenIndex();
        // Scans forwards past entries that have children; the last index or an unknown index gives
        // null.
        if (idx >= 0 && idx + 1 < innerFiles.size()) {
            InnerFileInfo fi;
            for (++idx; idx < innerFiles.size(); ++idx) {
                fi = innerFiles.get(idx);
                if (fi.isLeafNode) {
                    return fi;
                }
            }
        }

        return null;
    }

    @Override
    public CharSequence getFullPath() {
        // openInnerFile(int) sets the path without setting a unit, so after it this returns null.
        return curOpenUnit != null ? curOpenFileFullPath : null;
    }

    public boolean openInnerFile(String fileName) {
        boolean ret = false;
        // The name becomes an archive path first, e.g. "/ms-its:C:\a.chm::/x.htm" becomes
        // "/x.htm".
        fileName = getRealPath(fileName);
        if (isOpen() && fileName != null) {
            ChmUnitInfo ui = file.resolveObject(fileName);
            if (ui != null) {
                // Resetting the index makes getCurOpenIndex look the new unit up in the list
                // again.
                curOpenFileIndex = -1;
                curOpenUnit = ui;
                curOpenFileFullPath = KJFileUrl.makePath(composeFilePath, fileName);

                ret = true;
            }
        }

        return ret;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        try {
            if (!isOpen()) {
                return null;
            }

            // The list is built only while the base class has none, so later calls reuse it.
            List<InnerFileInfo> files = super.getInnerFiles();
            if (files == null) {
                ChmTopicsTree tree = getChmTopics();
                innerFiles = new ArrayList<InnerFileInfo>();
                if (tree != null) {
                    tree.setDepath(0);
                    tree.traverse(new IChmTopicsTreeVisitor() {
                        @Override
                        public void visit(ChmTopicsTree chmTree) {
                            if (!(chmTree.path.length() == 0 && chmTree.title
                                    .length() == 0)) // skip empty entry
                            {
                                // An entry is a leaf when its tree node has no children; leaves
                                // are the pages that navigation and getDefaultOpenFile stop at.
                                InnerFileInfo file = new InnerFileInfo(
                                        chmTree.title,
                                        chmTree.path,
                                        (short) chmTree.depth,
                                        chmTree.children == null
                                                || chmTree.children.size() == 0);
                                innerFiles.add(file);
                            }
                        }
                    });
                } else {
                    // no topics tree: collect the html files of the archive
                    file.enumerate(1,
                            new ChmEnumerator() {
                                @Override
                                public void enumerate(ChmUnitInfo ui) {
                                    // Units with the 0x10 flag bit set are skipped; the rest still
                                    // pass the extension filter in addInnerHtmlFile.
                                    if ((ui.flags & 0x10) == 0) {
                                        addInnerHtmlFile(ui.path, ui.path,
                                                (short) 1);
                                    }
                                }
                            });
                }
            }

            return super.getInnerFiles();
        } catch (Exception e) {
            // Any failure discards the partly built list and reports no files.
            innerFiles = null;
            return null;
        }
    }

    protected boolean addInnerHtmlFile(String title, String path, short level) {
        boolean ret = true;

        // A path ending in '/' is rejected, as is any file whose extension is not HTML, HTM or
        // XHTML in any letter case; a rejected path returns false and adds nothing.
        if (path != null && path.charAt(path.length() - 1) != '/') {
            String exe = FileInfo.getFileExeName(path);

            if (title == null) {
                // With no title, the file name taken from the path becomes the title.
                title = FileInfo.getFileName(path);
            }

            if (exe != null
                    && (exe.equalsIgnoreCase("HTML")
                            || exe.equalsIgnoreCase("HTM") || exe
                                .equalsIgnoreCase("XHTML"))) {
                if (innerFiles == null) {
                    innerFiles = new ArrayList<InnerFileInfo>();
                }

                innerFiles.add(new InnerFileInfo(title, path, level, true));
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean innerFileIsExist(String innerFile) {
        return isOpen() ? (file.resolveObject(innerFile) != null) : false;
    }

    public String getHomeFile() {
        if (file != null && file.home_file != null) {
            return file.home_file;
        }

        return null;
    }

    public String getDefaultOpenFile() {
        if (file != null) {
            // Builds the list if needed and returns the path of its first leaf, i.e. the first
            // topic with no children.
            List<InnerFileInfo> files = getInnerFiles();
            if (files != null) {
                for (InnerFileInfo file : files) {
                    if (file.isLeafNode) {
                        return file.innerFilePath;
                    }
                }
            }
        }

        return null;
    }

    private ChmTopicsTree getChmTopics() {
        return isOpen() ? file.getTopicsTree() : null;
    }

    public final String getRealPath(String path) {
        if (path.startsWith("/ms-its:")) {
            // The search starts after the 8-character "/ms-its:" prefix and keeps only what
            // follows "::", the path inside the archive; without "::" the path is kept as it is.
            int pos = path.indexOf("::", 8);
            if (pos != -1) {
                pos += 2;
                path = path.substring(pos);
            }
        }

        path = getAbsolutePath(path);
        // strip a leading "/X:Y:/makehtml" prefix
        int idx = 4;
        // Needs at least 14 characters, the 4-character "/X:Y" head plus the 10-character
        // ":/makehtml", e.g. "/C:D:/makehtml/a.htm" becomes "/a.htm".
        if (path.length() >= idx + 10
                && path.charAt(0) == '/'
                && (path.charAt(1) >= 'A' && path.charAt(1) <= 'Z')
                && path.charAt(2) == ':'
                && (path.charAt(3) >= 'A' && path.charAt(3) <= 'Z')
                && path.startsWith(":/makehtml", idx)) {
            path = path.substring(idx + 10);
        }

        return path;
    }

    private final String getAbsolutePath(String path) {
        // A relative path is resolved against the directory of the open unit, or against null when
        // no unit is open; absolute and empty paths pass through unchanged.
        if (path != null && path.length() > 0 && path.charAt(0) != '/') {
            return FileInfo.convertPath(isOpen() && curOpenUnit != null ? FileInfo.getFilePath(curOpenUnit.path)
                    : null, path);
        }

        return path;
    }

    @Override
    public IKJHtmlFile.Entry getEntry(String path) {
        IKJHtmlFile.Entry entry = null;

        if (isOpen()) {
            ChmUnitInfo ui = file.resolveObject(path);
            if (ui != null) {
                // The unit is kept as the entry's identify so extract can read it back without a
                // second lookup.
                entry = new IKJHtmlFile.Entry(ui.path, ui.length, ui);
            }
        }

        return entry;
    }

    @Override
    public boolean extract(IKJHtmlFile.Entry entry, OutputStream destFiles) {
        boolean ret = false;

        // Once these checks pass, the stream is closed whether or not the read or write fails.
        // True means no IOException occurred and is also returned when the unit yields no content.
        if (entry != null && destFiles != null && entry.identify != null) {
            try {
                ChmUnitInfo unit = (ChmUnitInfo) entry.identify;
                byte[] content = file.retrieveObject2(unit);

                if (content != null) {
                    destFiles.write(content);
                }

                ret = true;
            } catch (IOException e) {
            } finally {
                try {
                    destFiles.close();
                } catch (IOException e1) {
                }
            }
        }

        return ret;
    }

}
