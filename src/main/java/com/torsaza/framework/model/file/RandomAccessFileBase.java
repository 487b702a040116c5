/*
 * Holds the length, current position and path shared by the random-access file readers. It also
 * supplies defaults for the IRandomAccessFile methods that subclasses may override. A subclass
 * opens its source and keeps fileCurPos in step with its reads, and close() resets all three
 * fields.
 */
package com.torsaza.framework.model.file;

public abstract class RandomAccessFileBase implements IRandomAccessFile {
    protected long          fileLength;
    protected long          fileCurPos;
    protected String        filePath;

    protected RandomAccessFileBase() {
        this(0L, null);
    }

    protected RandomAccessFileBase(long fileLength, String filePath) {
        this.fileLength = fileLength;
        this.fileCurPos = 0L;
        this.filePath = filePath;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public boolean isMemFile() {
        return false;
    }

    @Override
    public boolean close() {
        // Also runs from finalize(). Subclasses call it after releasing their own resource.
        this.fileCurPos = 0L;
        this.fileLength = 0L;
        this.filePath = null;
        return true;
    }

    @Override
    public void seek(long curPos) {
        // Only moves the recorded position. Targets at or beyond the length are ignored.
        if (isOpen() && curPos < fileLength) fileCurPos = curPos;
    }

    @Override
    public long getCurPos() {
        return fileCurPos;
    }

    @Override
    public long getLength() {
        return fileLength;
    }

    @Override
    public boolean isOpen() {
        // The default treats a zero-length source as not open, so an empty file is never
        // considered open here.
        return fileLength > 0;
    }

    @Override
    public byte[] getMemFileData() {
        return null;
    }

    @Override
    public CharSequence getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String fileName) {
        this.filePath = fileName;
    }
}
