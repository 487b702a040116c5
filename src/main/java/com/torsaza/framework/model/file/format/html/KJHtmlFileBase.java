/*
 * Base for HTML-backed documents that wrap a single IRandomAccessFile handle rather than an
 * archive of pages. Open state, length and path all come from that handle, and each reports
 * closed, zero or null once it is gone. The inner-file, chapter and entry methods answer as if
 * there were exactly one document with nothing inside it, so subclasses override only what their
 * format actually has.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.io.OutputStream;
import java.util.List;

/**
 * 提供html(网页)文件的基础实现
 */
public abstract class KJHtmlFileBase implements IKJHtmlFile {
    /**
     * May be null, as the no-argument constructor leaves it; every accessor checks isOpen() before
     * touching it.
     */
    protected IRandomAccessFile file; // 文件句柄

    /**
     * Shared instance handed out by getBookmark(), so callers get a non-null bookmark without a
     * new allocation per call.
     */
    public final static BookmarkWithContent EMPTY_BOOKMARK = new BookmarkWithContent();

    protected KJHtmlFileBase() {
        this(null);
    }

    protected KJHtmlFileBase(IRandomAccessFile file) {
        this.file = file;
    }

    @Override
    protected void finalize() throws Throwable {
        // close() returns false without touching the handle when it is not open, so finalizing an
        // already closed object does nothing further.
        close();
        super.finalize();
    }

    @Override
    public boolean isOpen() {
        // Both the handle and its own open flag must hold; a handle that was closed elsewhere
        // counts as closed here too.
        return file != null && file.isOpen();
    }

    @Override
    public long getLength() {
        return isOpen() ? file.getLength() : 0;
    }

    @Override
    public CharSequence getFilePath() {
        return isOpen() ? file.getFilePath() : null;
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return null;
    }

    @Override
    public boolean isCompositeFile() {
        return false;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return null;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return null;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return -1;
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        return null;
    }

    @Override
    public InnerFileInfo getNextInnerFile() {
        return null;
    }

    @Override
    public boolean isFirstInnerFile() {
        // With no inner files, the single document counts as both first and last, so previous/next
        // navigation has nowhere to go.
        return true;
    }

    @Override
    public boolean isLastInnerFile() {
        return true;
    }

    @Override
    public boolean openInnerFile(String innerFilePath) {
        return false;
    }

    @Override
    public boolean isExistInnerFile(String innerFilePath) {
        return false;
    }

    @Override
    public boolean close() {
        // The short-circuit calls file.close() only on an open handle and reports false otherwise.
        return isOpen() && file.close();
    }

    @Override
    public boolean extract(Entry id, OutputStream destination) {
        return false;
    }

    @Override
    public Entry getEntry(String path) {
        return null;
    }

    @Override
    public List<InnerFileInfo> getAllChapters() {
        return null;
    }


    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return null;
    }

    @Override
    public BookmarkWithContent getBookmark() {
        return EMPTY_BOOKMARK;
    }
}
