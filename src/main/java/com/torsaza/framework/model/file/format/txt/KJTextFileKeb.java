/*
 * Reads KEB books whose text is stored as compressed segments listed in a UmdFileInfo. open has
 * KEBParser fill that info from the file. read then maps text positions to segments, decompresses
 * each one and copies the bytes requested, advancing txtCurPos. Static helpers open a temporary
 * instance to fetch one chapter or the cover, and read or write the header's DRM bytes without
 * opening the book.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.RandomAccessDiskFile;
import com.torsaza.framework.model.file.encoding.UnicodeLTextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.io.RandomAccessFile;
import java.util.List;

// keb
public class KJTextFileKeb extends KJTextFile {
    /**
     * Holds the segment table, text length, chapters and cover; it is replaced on each open and
     * set to null by close.
     */
    private UmdFileInfo fileInfo = new UmdFileInfo();

    public KJTextFileKeb(IRandomAccessFile file) {
        super(file);
    }

    /**
     * Opens the file, takes the chapter at index and closes it again; a failure, a missing chapter
     * list or an index past the end gives null.
     */
    static public BookmarkWithContent getChapter(String filename, int index) {
        BookmarkWithContent ret = null;
        try {
            RandomAccessDiskFile file = new RandomAccessDiskFile();
            KJTextFileKeb kebFile = new KJTextFileKeb(file);
            if (kebFile.open(filename)) {
                List<BookmarkWithContent> chapters = kebFile.getAllChapters();
                ret = (chapters != null && index < chapters.size()) ? chapters.get(index) : null;
                kebFile.close();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return ret;
    }

    @Override
    public CharSequence getFormatName() {
        return "KEB";
    }

    @Override
    public boolean open(String filepath) {
        boolean ret = false;
        if (isOpen()) close();
        if (file.open(filepath)) {
            fileInfo = new UmdFileInfo();
            KEBParser parser = new KEBParser();
            if (parser.open(file, fileInfo, 1)) {
                encoder = new UnicodeLTextEncoding();
                ret = true;
            } else {
                close();
            }
        }
        return ret;
    }

    @Override
    public boolean close() {
        fileInfo = null;
        return super.close();
    }

    @Override
    public long getTextLength() {
        return fileInfo.txtLength;
    }

    @Override
    public int read(byte[] buf) {
        int ret = 0;
        long rawSize = buf.length;
        // The request is cut to the text that remains; at or past the end, rawSize is zero or less
        // and nothing is read.
        if ((txtCurPos + rawSize) >= fileInfo.txtLength) rawSize = fileInfo.txtLength - txtCurPos;
        long txtPos = txtCurPos;
        int bufPos = 0;
        // Each pass finds the segment holding txtPos and copies either the rest of the request or
        // everything up to the segment's end. Example: with txtCurPos 100 and a 50-byte buffer, a
        // segment that starts at 80 and decompresses to 40 bytes ends at 120. So 20 bytes are
        // copied here, and the next segment supplies the other 30.
        while (rawSize > 0) {
            FileBlockInfo seg = fileInfo.zipSegs.in(txtPos);
            if (seg != null) {
                // A block outside the file, a failed decompression or a position outside the data
                // stops the loop, and only the bytes copied so far are counted.
                if (!isBlockInFile(seg)) {
                    break;
                }
                file.seek(seg.filePos);
                byte[] txtBuf = new byte[(int)seg.zipLength];
                file.read(txtBuf);
                // The decompressed length, not a stored value, sets where this segment's text
                // ends.
                txtBuf = ZipHelper.decompress(txtBuf, 0x8000);
                if (txtBuf == null) {
                    break;
                }
                long srcPos = txtPos - seg.txtPosBegin;
                if (srcPos < 0 || srcPos >= txtBuf.length) {
                    break;
                }
                long segSeg = seg.txtPosBegin + txtBuf.length;
                if (txtPos + rawSize <= segSeg) {
                    ret += rawSize;
                    System.arraycopy(txtBuf, (int)(txtPos - seg.txtPosBegin), buf, bufPos, (int)rawSize);
                    break;
                } else {
                    long copySize = segSeg - txtPos;
                    System.arraycopy(txtBuf, (int)(txtPos - seg.txtPosBegin), buf, bufPos, (int)copySize);
                    ret += copySize;
                    bufPos += copySize;
                    txtPos += copySize;
                    rawSize -= copySize;
                }
            } else {
                break;
            }
        }
        txtCurPos += ret;
        return ret;
    }

    /**
     * Comparing zipLength with length minus filePos, instead of adding filePos and zipLength,
     * keeps the check from overflowing.
     */
    private boolean isBlockInFile(FileBlockInfo block) {
        long length = file.getLength();
        return block.filePos >= 0 && block.zipLength >= 0 && block.filePos <= length
            && block.zipLength <= length - block.filePos;
    }

    @Override
    public List<BookmarkWithContent> getAllChapters() {
        return fileInfo.chapters;
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    public byte[] getFaceBook() {
        return fileInfo != null ? fileInfo.cover : null;
    }

    /**
     * close runs whether or not the open worked, and the cover is null on failure.
     */
    static public byte[] getFaceBook(String filename) {
        byte[] r = null;
        if (filename != null) {
            RandomAccessDiskFile file = new RandomAccessDiskFile();
            KJTextFileKeb kebFile = new KJTextFileKeb(file);
            if (kebFile.open(filename)) {
                r = kebFile.getFaceBook();
            }
            kebFile.close();
        }
        return r;
    }

    /**
     * Reads only the header through KebHeader and returns its drm field; failures print a stack
     * trace and give null.
     */
    public static byte[] getDRMInfo(String filename) {
        try {
            byte[] r = null;
            RandomAccessDiskFile file = new RandomAccessDiskFile();
            if (file.open(filename)) {
                KebHeader head = new KebHeader();
                head.read(file);
                r = head.drm;
            }
            file.close();
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean writeDRMInfo(String filename, byte[] drm) {
        try {
            RandomAccessFile file = new RandomAccessFile(filename, "rw");
            try {
                file.seek(3);
                // Writes at most 32 bytes at byte offset 3, then pads with zeros up to 32. A
                // 20-byte array writes 20 bytes plus 12 zeros, and a 40-byte array is cut to its
                // first 32.
                file.write(drm, 0, drm.length > 32 ? 32 : drm.length);
                for (int i = drm.length; i < 32; i++) {
                    file.writeByte(0);
                }
            } finally {
                file.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }
}
