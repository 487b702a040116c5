/*
 * Serves random-access reads from a byte array already in memory, with fileCurPos as the read
 * cursor. Reads return -1 or null until open() has been called. close() drops the array.
 */
package com.torsaza.framework.model.file;

import com.torsaza.framework.model.file.encoding.TextEncoding;

public class RandomAccessMemFile extends RandomAccessFileBase {
    private byte[]  memBuf;
    private boolean fileIsOpen;

    public RandomAccessMemFile(byte[] buffer, String filePath)
    {
        super(buffer.length, filePath);
        this.memBuf = buffer;
        // The buffer is usable only after open(), which sets this flag.
        this.fileIsOpen = false;
    }

    @Override
    public boolean isMemFile() {
        return true;
    }

    @Override
    public boolean open(String filePath) {
        // The path argument is ignored, and reopening rewinds the cursor to 0. An empty buffer
        // still reports not open.
        fileIsOpen = true;
        this.fileCurPos = 0;
        return isOpen();
    }

    @Override
    public boolean isOpen() {
        return fileIsOpen && fileLength > 0;
    }

    @Override
    public int read(byte[] buffer) {
        if (isOpen()) {
            long needLen = buffer.length;
            // Clamps the copy to the bytes left. With fileLength 10, fileCurPos 8 and a 4-byte
            // buffer, needLen becomes 2 and 2 is returned. At the end, needLen is 0 and -1 is
            // returned.
            if (fileCurPos + buffer.length >= fileLength) {
                needLen = fileLength - fileCurPos;
            }
            if (needLen > 0) {
                // Data always lands at buffer index 0. The long cursor is cast to int for
                // arraycopy.
                System.arraycopy(memBuf, (int) fileCurPos, buffer, 0, (int) needLen); // 注意： JAVA 通常整数为 int
                fileCurPos += needLen;
                return (int) needLen;
            }
        }
        return -1;
    }

    @Override
    public Byte readByte() {
        if (isOpen() && fileCurPos + 1 <= fileLength) {
            byte b = memBuf[(int) fileCurPos];
            fileCurPos += 1;
            return b;
        } else {
            return null;
        }
    }

    @Override
    public Short readShort() {
        // Returns null if fewer than 2 bytes remain, without moving the cursor.
        if (isOpen() && fileCurPos + 2 <= fileLength) {
            int pos = (int) fileCurPos;
            short s = (short) TextEncoding.byte2char(memBuf[pos], memBuf[pos + 1]);
            fileCurPos += 2;
            return s;
        } else {
            return null;
        }
    }

    @Override
    public Integer readInt() {
        // Returns null if fewer than 4 bytes remain, without moving the cursor.
        if (isOpen() && fileCurPos + 4 <= fileLength) {
            int pos = (int) fileCurPos;
            int s = TextEncoding.byte2int(memBuf[pos], memBuf[pos + 1], memBuf[pos + 2], memBuf[pos + 3]);
            fileCurPos += 4;
            return s;
        } else {
            return null;
        }
    }

    @Override
    public boolean close() {
        // The array is released only if the file was open. After that, getMemFileData returns null
        // and the file cannot be reopened with data.
        if (isOpen()) {
            memBuf = null;
            fileIsOpen = false;
        }
        return super.close();
    }

    @Override
    public byte[] getMemFileData() {
        return memBuf;
    }
}
