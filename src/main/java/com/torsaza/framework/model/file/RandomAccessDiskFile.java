/*
 * Reads a file on disk through java.io.RandomAccessFile in read-only mode. It mirrors the current
 * position in fileCurPos so the base class's getCurPos() stays accurate. Reads report failure as
 * -1 or null instead of throwing. open() closes any previous file first, and close() releases the
 * handle before resetting the inherited fields.
 */
package com.torsaza.framework.model.file;

import com.torsaza.framework.model.file.encoding.TextEncoding;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomAccessDiskFile extends RandomAccessFileBase {
    private RandomAccessFile diskFile;
    /**
     * A scratch buffer reused by readShort and readInt. Their bytes are combined by TextEncoding.
     */
    private byte[]           byte4 = new byte[4];

    @Override
    public boolean isMemFile() {
        return false;
    }

    @Override
    public boolean open(String filePath) {
        // Closing first releases any previously opened handle before the field is replaced.
        this.close();

        try {
            this.diskFile = new RandomAccessFile(filePath, "r");
            this.fileLength = this.diskFile.length();
            this.fileCurPos = 0;
            this.filePath = filePath;
        } catch (IOException ex) {
            ex.printStackTrace();
            // On failure the handle and inherited fields are cleared, so isOpen() reports false.
            diskFile = null;
            super.close();
        }

        return isOpen();
    }

    @Override
    public int read(byte[] buf) {
        return this.read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int offset, int size) {
        try {
            if (isOpen() && buf != null && size > 0) {
                int n = diskFile.read(buf, offset, size);
                // The position advances only by the bytes actually read. End of file returns -1
                // and leaves fileCurPos unchanged.
                if (n > 0) fileCurPos += n;
                return n;
            }
        } catch (IOException ex) {}

        // Also returned when closed, when buf is null, when size is 0 or less, or on an
        // IOException.
        return -1;
    }

    @Override
    public Byte readByte() {
        try {
            if (isOpen()) {
                byte b = diskFile.readByte();
                ++fileCurPos;
                return b;
            }
        } catch (IOException ex) {}

        return null;
    }

    @Override
    public Short readShort() {
        // Returns null unless both bytes are read. A short read near the end still advances the
        // position.
        if (2 == this.read(byte4, 0, 2)) return (short) TextEncoding.byte2char(byte4[0], byte4[1]);
        else return null;
    }

    @Override
    public Integer readInt() {
        if (4 == this.read(byte4, 0, 4)) return TextEncoding.byte2int(byte4[0], byte4[1], byte4[2], byte4[3]);
        else return null;
    }

    @Override
    public void seek(long curPos) {
        // Positions at or past the length are ignored, so seeking to the exact end is not
        // possible.
        if (isOpen() && curPos < fileLength) {
            try {
                diskFile.seek(curPos);
                fileCurPos = curPos;
            } catch (IOException ex) {}
        }
    }

    @Override
    public boolean close() {
        try {
            if (isOpen()) diskFile.close();
        } catch (IOException ex) {}
        diskFile = null;
        return super.close();
    }

    @Override
    public boolean isOpen() {
        return diskFile != null;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
