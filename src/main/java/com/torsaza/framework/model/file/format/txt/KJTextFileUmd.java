/*
 * Reads UMD books. open has UmdParser fill a UmdFileInfo with the text length, compressed
 * segments, chapters and cover, and fixes the encoding to little-endian Unicode. read maps the
 * current text position to compressed blocks, decompresses each one and copies slices across block
 * boundaries.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.RandomAccessDiskFile;
import com.torsaza.framework.model.file.encoding.UnicodeLTextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.util.List;

public class KJTextFileUmd extends KJTextFile {
    private UmdFileInfo fileInfo = new UmdFileInfo();

    public KJTextFileUmd(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public CharSequence getFormatName() {
        return "UMD";
    }

    @Override
    public boolean open(String file_path) {
        if (isOpen())
            close();
        fileInfo = new UmdFileInfo();
        if (file.open(file_path)) {
            UmdParser parser = new UmdParser();
            if (parser.open(file, fileInfo, 1)) {
                encoder = new UnicodeLTextEncoding(); // UMD一定是Unicode小端存储
                return true;
            }
            close();
        }
        return false;
    }

    @Override
    public boolean close() {
        // After close, getFaceBook returns null.
        fileInfo = null;
        return super.close();
    }

    @Override
    public long getTextLength() {
        return fileInfo.txtLength;
    }

    @Override
    public int read(byte buffer[]) {
        long nread = buffer.length;
        // Clamp to the text end; e.g. txtLength 100, txtCurPos 90, 32-byte buffer gives nread 10.
        if (txtCurPos + nread >= fileInfo.txtLength)
            nread = fileInfo.txtLength - txtCurPos;

        int dest_idx = 0;
        int total = 0;
        long cur_txtpos = txtCurPos;
        while (nread > 0) {
            // Finds the block whose text range holds cur_txtpos; none ends the loop with the bytes
            // copied so far.
            FileBlockInfo block = fileInfo.zipSegs.in(cur_txtpos);
            if (null == block)
                break;

            // A block with a negative range, one too big for an array, or one past the file end
            // stops the read early rather than throwing.
            if (block.filePos < 0 || block.zipLength < 0 || block.zipLength > Integer.MAX_VALUE
                    || block.filePos + block.zipLength > file.getLength())
                break;

            file.seek(block.filePos);
            byte zipbuf[] = new byte[(int) block.zipLength];
            file.read(zipbuf);
            // The whole block is read and decompressed again on each pass, even when only a slice
            // is needed.
            byte textbuf[] = ZipHelper.decompress(zipbuf, 0x8000);
            if (null == textbuf)
                break;

            long blk_offset = cur_txtpos - block.txtPosBegin;
            if (blk_offset < 0 || blk_offset >= textbuf.length)
                break;

            long blkpos_end = block.txtPosBegin + textbuf.length;
            // E.g. block text starts at 1000 and decompresses to 500 bytes, so it ends at 1500;
            // from 1400 with 300 wanted, 100 bytes are copied here and the loop continues at 1500
            // for 200.
            if (cur_txtpos + nread <= blkpos_end) {
                //从当前block就可以读取完成
                total += nread;
                System.arraycopy(textbuf, (int) (cur_txtpos - block.txtPosBegin), buffer, dest_idx, (int) nread);
                break;
            }

            long count = blkpos_end - cur_txtpos;
            System.arraycopy(textbuf, (int) (cur_txtpos - block.txtPosBegin), buffer, dest_idx, (int) count);

            dest_idx += count;
            cur_txtpos += count;
            nread -= count;
            total += count;
        }

        // Advance only by what was actually copied, so a short read leaves the position at the
        // stop point.
        txtCurPos += total;
        return total;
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
        return null != fileInfo ? fileInfo.cover : null;
    }

    public static byte[] getFaceBook(String file_path) {
        if (null == file_path)
            return null;
        // A temporary instance is always closed, whether or not open succeeded, and the cover
        // array is returned.
        KJTextFileUmd file = new KJTextFileUmd(new RandomAccessDiskFile());
        byte buf[] = null;
        if (file.open(file_path)) {
            buf = file.getFaceBook();
        }
        file.close();
        return buf;
    }
}
