/*
 * Gives default IKJPicFile behaviour on top of an optional IRandomAccessFile. Open state, length
 * and path come from that file. Every composite-file query answers as a plain single file with no
 * inner entries, and subclasses override what they support. finalize closes the file as a last
 * resort if it is still open when collected.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;

import java.util.List;

/**
 * 图片文件基础类
 */
public abstract class KJPicFileBase implements IKJPicFile {
    // 文件资源
    protected IRandomAccessFile file;

    protected KJPicFileBase() {
        this(null);
    }

    protected KJPicFileBase(IRandomAccessFile file) {
        this.file = file;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public boolean close() {
        // Returns false when not open instead of touching a file that may be null or already
        // closed.
        return isOpen() ? file.close() : false;
    }

    @Override
    public boolean isOpen() {
        // A null file counts as closed, so an instance made with the no-argument constructor
        // reports closed.
        return file != null && file.isOpen();
    }

    @Override
    public long getLength() {
        // Gives 0 while closed.
        return isOpen() ? file.getLength() : 0L;
    }

    @Override
    public CharSequence getFilePath() {
        if (isOpen()) {
            return file.getFilePath();
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return null;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return null;
    }

    @Override
    public boolean isComic() {
        return false;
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
        // A value of -1 means no inner file is open.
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
        // A non-composite file counts as both its own first and last inner file, so both checks
        // give true.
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
}
