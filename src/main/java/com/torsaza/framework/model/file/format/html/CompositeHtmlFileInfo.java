/*
 * Adds chapter bookkeeping, index-based opening and bookmark-tolerant lookup on top of the
 * composite file base, and leaves entry lookup, extraction and opening to subclasses.
 * openInnerFile(int) takes its list from the subclass getInnerFiles and sets only the current
 * index and full path.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.CompositeFileInfoBase;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class CompositeHtmlFileInfo extends CompositeFileInfoBase {
    protected List<InnerFileInfo> chapters;

    public boolean openInnerFile(int index) {
        if (isOpen()) {
            List<InnerFileInfo> files = getInnerFiles();
            // Only the upper bound is checked; the full path joins the archive path with the
            // entry's inner path.
            if (files != null && index < files.size()) {
                curOpenFileIndex = index;
                curOpenFileFullPath = KJFileUrl.makePath(composeFilePath,
                        files.get(index).innerFilePath);
                return true;
            }
        }

        return false;
    }

    @Override
    public int find(String path) {
        int idx = super.find(path);
        // When the exact path is not found, the lookup is retried with the bookmark part removed
        // from the path.
        if (idx < 0) {
            idx = super.find(FileInfo.getFilePathWithoutBookmark(path));
        }

        return idx;
    }

    public List<InnerFileInfo> getChapters() {
        return chapters;
    }

    protected void setChapters(List<InnerFileInfo> chapters) {
        this.chapters = chapters;
    }

    protected void dumpChapters() {
        if (chapters != null) {
            int index = 1;
            for (InnerFileInfo fi : chapters) {

                ++index;
            }
        }
    }

    protected void addChapter(String title, String path, short level,
            boolean isLeaf) {
        // The chapter list is created on the first add and keeps insertion order.
        if (chapters == null) {
            chapters = new ArrayList<InnerFileInfo>();
        }

        chapters.add(new InnerFileInfo(title, path, level, isLeaf));
    }

    public abstract IKJHtmlFile.Entry getEntry(String path);

    public abstract boolean extract(IKJHtmlFile.Entry entry, OutputStream destFiles);

    public abstract boolean open(String fullpath);
}
