package com.torsaza.framework.model.file;

/**
 * A byte source read at any position: a disk file or a buffer in memory. Numbers are read
 * little-endian; the read methods return null at the end of the data.
 */
public interface IRandomAccessFile {
    boolean open(String filePath);

    boolean close();

    boolean isOpen();

    boolean isMemFile();

    int read(byte[] buf);

    Byte readByte();

    Short readShort();

    Integer readInt();

    void seek(long curPos);

    long getCurPos();

    long getLength();

    byte[] getMemFileData();

    CharSequence getFilePath();
}
