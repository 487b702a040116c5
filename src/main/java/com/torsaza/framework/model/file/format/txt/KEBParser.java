/*
 * Reads a section-based e-book container into a UmdFileInfo. open checks the header, its
 * permission check and the requested mode. It then loops over sections read by KebSection and
 * dispatches each marked section by type to a reader that fills the string fields, cover bytes,
 * picture blocks, text length, chapter offsets, chapter text or the table of compressed text
 * blocks. Every reader consumes its section from the shared file position. The order of sections
 * therefore matters: the text length and chapter offsets must come before the chapter content and
 * block table that use them.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.io.UnsupportedEncodingException;

public class KEBParser {

    /**
     * Mode values for open: NOCARE accepts any document, while TEXT and PIC require the matching
     * document kind.
     */
    public static final int OPENMODE_NOCARE = 0;
    public static final int OPENMODE_TEXT = 1;
    public static final int OPENMODE_PIC = 2;

    public boolean open(IRandomAccessFile f, UmdFileInfo info, int mode) {
        boolean bOk = false;
        KebHeader header = new KebHeader();
        header.read(f);

        // Besides a valid header, either the AndroidUtil.change_IP_xkeb flag or DRMService.vertify
        // on header.drm must pass; otherwise open returns false without touching info.
        if (header.isValidUmdFormat() && (AndroidUtil.change_IP_xkeb || DRMService.vertify(header.drm))) {
            switch (mode) {
                case OPENMODE_TEXT:
                    if (!header.isTextDoc()) {
                        return bOk;
                    }
                    break;
                case OPENMODE_PIC:
                    if (!header.isPicDoc()) {
                        return bOk;
                    }
                    break;
            }
            KebSection sHeader = new KebSection();
            // The loop ends with true when no further section header can be read.
            while (sHeader.read(f)) {
                // sections not starting with '#' are skipped
                if (sHeader.firstChar != 0x23) {
                    continue;
                }
                switch (sHeader.type) {
                    case 0x102:
                        // Each string section sets the matching info field. A section that fails
                        // to read yields null for that field, and the file position is restored.
                        info.title = readStringSection(f);
                        break;
                    case 0x103:
                        info.author = readStringSection(f);
                        break;
                    case 0x104:
                        info.year = readStringSection(f);
                        break;
                    case 0x105:
                        info.mouth = readStringSection(f);
                        break;
                    case 0x106:
                        info.day = readStringSection(f);
                        break;
                    case 0x107:
                        info.gender = readStringSection(f);
                        break;
                    case 0x108:
                        info.publisher = readStringSection(f);
                        break;
                    case 0x109:
                        info.vendor = readStringSection(f);
                        break;
                    case 0x182:
                        readCoverFile(f, info);
                        break;
                    case 0x0E:
                    case 0x0F:
                        // The picture, text-length and chapter-offset readers abort the whole open
                        // when they fail.
                        if (!readPicFile(f, info)) {
                            return false;
                        }
                        break;

                    case 0x111:
                        if (!readContentLen(f, info)) {
                            return false;
                        }
                        break;

                    case 0x183:
                        if (!readChapterOff(f, info)) {
                            return false;
                        }
                        break;

                    case 0x184:
                        // Chapter text is read first. The block table after it is read only for
                        // text documents, and only when the chapter text read succeeded. Only a
                        // failing table read aborts open.
                        if (readChapterContent(f, info) && header.isTextDoc() && !readZipSegment(f, info)) {
                            return false;
                        }
                        break;


                    case 0xF1:
                        readNoUsedSection3(f);
                        break;

                    case 0x181:
                        readNoUsedSection2(f);
                        break;
                    case 0x112:
                        // The finish section ends parsing with success whatever its read returns;
                        // an unknown section type below does the same.
                        readFinishSection(f);
                        return true;
                    default:
                        return true;
                }
            }
            return true;
        }
        return bOk;
    }


    /**
     * Builds info.zipSegs from consecutive compressed-block sections. Each block is given the next
     * 32768 text units, starting at 0, and records where its compressed bytes begin in the file
     * and how many there are. After the end marker, a trailer is checked: its length must equal
     * the end section's length, and its offset count must match the number of blocks. The
     * per-block column of 4-byte values is then skipped.
     */
    protected boolean readZipSegment(IRandomAccessFile f, UmdFileInfo info) {
        boolean bOk = false;
        do {
            UmdZipSegSection section = null;
            long segmentTxtPos = 0;
            for (; ; ) {
                section = new UmdZipSegSection();
                if (!section.read(f) || !section.isValid()) {
                    return false;
                }
                if (section.kebIsNoused()) {
                    // Unused sections are skipped by advancing past their payload rather than
                    // being parsed.
                    f.seek(f.getCurPos() + section.getSkipNousedBytes());
                    continue;
                }
                if (section.isEnd()) {
                    break;
                }
                FileBlockInfo s = new FileBlockInfo();
                s.txtPosBegin = segmentTxtPos;
                s.filePos = f.getCurPos();
                s.zipLength = section.getCount();
                s.txtLength = 32768L;
                info.zipSegs.blocks.add(s);
                // Jumps over the compressed bytes; only their position and size are kept here.
                f.seek(s.filePos + section.getCount());
                segmentTxtPos += 32768L;
            }

            if (!info.zipSegs.blocks.isEmpty()) {
                int last = info.zipSegs.blocks.size() - 1;
                FileBlockInfo s = info.zipSegs.blocks.get(last);
                // The last block is trimmed to the remaining text. With txtLength 70000 and blocks
                // at 0, 32768 and 65536, it gets 70000 - 65536 = 4464. It is capped at 32768 if
                // txtLength is larger.
                s.txtLength = info.txtLength - s.txtPosBegin;
                if (s.txtLength > 32768L) {
                    s.txtLength = 32768L;
                }
            }



            // Skips one byte before the trailer length.
            f.readByte();
            int len = f.readInt();
            // section still holds the end-marker section that broke the loop, so its length is the
            // one compared with the trailer's.
            if (section.length != len) {
                break;
            }
            int offsetCount = f.readInt();

            int columnCount = info.zipSegs.blocks.size() * (Integer.SIZE / 8);
            // With 3 blocks, (offsetCount - 9) / 4 must be 3, so under integer division
            // offsetCount must be 21 to 24.
            if ((offsetCount - 9) / 4 != info.zipSegs.blocks.size()) {
                break;
            }
            // columnCount is 4 bytes per block (Integer.SIZE / 8), skipped without reading.
            f.seek(f.getCurPos() + columnCount);
            bOk = true;
        } while (false);
        return bOk;
    }


    /**
     * Reads one buffer of length-prefixed chapter texts and hands one entry to each chapter
     * already in info.chapters, in order. On a bad or oversized section header the position is
     * restored; once the buffer has been read, it is not.
     */
    protected boolean readChapterContent(IRandomAccessFile f, UmdFileInfo info) {
        boolean bOk = false;
        do {
            UmdChapterContentSection section = new UmdChapterContentSection();
            long pos = f.getCurPos();
            if (!section.read(f) || !section.isValid()) {
                f.seek(pos);
                break;
            }
            long count = section.getCount();
            // Rejects counts that are negative or larger than the bytes left in the file before
            // the buffer is allocated.
            if (count < 0 || count > f.getLength() - f.getCurPos()) {
                f.seek(pos);
                break;
            }
            byte[] buf = new byte[(int) count];
            f.read(buf);
            int offset = 0;
            boolean complete = true;
            for (BookmarkWithContent c : info.chapters) {
                // Running out of buffer before the chapters end fails the read; chapters already
                // filled keep their content.
                if (offset >= buf.length) {
                    complete = false;
                    break;
                }
                // Each entry is one unsigned length byte followed by that many bytes. For a buffer
                // {3,a,b,c,2,d,e}, the first chapter gets offset 1 and length 3, and the second
                // gets offset 5 and length 2.
                int len = buf[offset] & 0xFF;
                // An entry whose length runs past the end of the buffer also fails the read.
                if (len < 0 || len > buf.length - offset - 1) {
                    complete = false;
                    break;
                }
                c.setContent(buf, ++offset, len);
                offset += len;
            }
            if (!complete) {
                break;
            }
            bOk = true;
        } while (false);
        return bOk;
    }

    /**
     * Replaces info.chapters with one chapter per 4-byte text position that follows the section
     * header; chapter text is attached afterwards by readChapterContent.
     */
    protected boolean readChapterOff(IRandomAccessFile f, UmdFileInfo info) {
        boolean bOk = false;
        do {
            UmdChapterOffSection section = new UmdChapterOffSection();
            long pos = f.getCurPos();
            if (!section.read(f) || !section.isValid()) {
                f.seek(pos);
                break;
            }
            // The list is cleared only after a valid header, so a rejected section leaves the
            // previous chapter list intact.
            info.chapters.clear();
            for (int i = 0; i < section.getCount(); i++) {
                BookmarkWithContent chapter = new BookmarkWithContent();
                chapter.txtPos = f.readInt();
                info.chapters.add(chapter);
            }
            bOk = true;
        } while (false);
        return bOk;
    }

    /**
     * Records the cover's file position and length and copies its bytes into info.cover. It then
     * always positions the file just past the cover, so a failed copy does not stop the parse.
     */
    protected boolean readCoverFile(IRandomAccessFile f, UmdFileInfo info) {
        boolean bOk = false;
        do {
            UmdCoverSection section = new UmdCoverSection();
            long pos = f.getCurPos();
            if (!section.read(f) || !section.isValid()) {
                f.seek(pos);
                break;
            }
            info.coverPos = (int) f.getCurPos();
            info.coverLength = section.getLength();
            try {
                f.seek(info.coverPos);
                info.cover = new byte[info.coverLength];
                f.read(info.cover);
            } catch (Error err) {
            } catch (Exception e) {
            }
            f.seek(info.coverPos + info.coverLength);
            bOk = true;
        } while (false);
        return bOk;
    }

    /**
     * Collects picture blocks after skipping a byte and a short. Each valid picture section
     * becomes a block whose txtPosBegin equals its file position and whose text length equals its
     * byte length, so picture blocks are addressed by file offset. An optional unused section
     * after each picture is consumed when present. The method always returns true.
     */
    protected boolean readPicFile(IRandomAccessFile f, UmdFileInfo info) {
        boolean bOk = false;
        do {
            UmdPicSection section = new UmdPicSection();
            f.readByte();
            f.readShort();
            while (section.read(f)) {
                if (!section.isValid()) {
                    long pos = f.getCurPos();
                    // An invalid section ends the list; the position moves back 9 bytes before
                    // control returns to the section loop.
                    f.seek(pos - 9);
                    break;
                }
                FileBlockInfo s = new FileBlockInfo();
                s.filePos = f.getCurPos();
                s.txtPosBegin = s.filePos;
                s.zipLength = section.getLength();
                s.txtLength = s.zipLength;
                info.zipSegs.blocks.add(s);
                long posNext = s.filePos + s.zipLength;
                f.seek(posNext);
                UmdPicNousedSection nouseSection = new UmdPicNousedSection();
                if (nouseSection.read(f) && nouseSection.isValid()) {
                    UmdPicNousedBody1 body1 = new UmdPicNousedBody1();
                    body1.read(f);
                } else {
                    // No trailing section follows, so the file rewinds to just after the picture
                    // and the next read starts there.
                    f.seek(posNext);
                }
            }
            bOk = true;
        } while (false);

        return bOk;
    }

    /**
     * Stores the total text length in info.txtLength, which readZipSegment uses to size the last
     * block. On a failed read the position is restored and open fails.
     */
    protected boolean readContentLen(IRandomAccessFile f, UmdFileInfo info) {
        boolean bOk = false;
        do {
            UmdContentSizeSection section = new UmdContentSizeSection();
            long pos = f.getCurPos();
            if (!section.read(f)) {
                f.seek(pos);
                break;
            }

            info.txtLength = section.contentLen;
            bOk = true;
        } while (false);
        return bOk;
    }

    /**
     * Reads a body header and skips the payload length it declares.
     */
    protected boolean readNoUsedSection2(IRandomAccessFile f) {
        boolean bOk = false;
        do {
            UmdPicNousedBody2 body2 = new UmdPicNousedBody2();
            if (!body2.read(f)) {
                break;
            }
            long pos = f.getCurPos();
            f.seek(pos + body2.getLength());
            bOk = true;
        } while (false);
        return bOk;
    }

    /**
     * Only reads the body; nothing after it is skipped here.
     */
    protected boolean readNoUsedSection3(IRandomAccessFile f) {
        boolean bOk = false;
        do {
            UmdPicNousedBody3 body2 = new UmdPicNousedBody3();
            if (body2.read(f)) {
                bOk = true;
            }
        } while (false);
        return bOk;
    }

    /**
     * Consumes an int and a short, and returns true only if both reads yield a value.
     */
    protected boolean readFinishSection(IRandomAccessFile f) {
        do {
            if (f.readInt() == null) {
                break;
            }
            if (f.readShort() == null) {
                break;
            }
            return true;
        } while (false);
        return false;
    }

    /**
     * Reads a length-prefixed UTF-16LE string, so 8 bytes give 4 characters. A zero or negative
     * length, a length beyond the remaining bytes, or a failed read returns null, with the
     * position restored to where the section began.
     */
    protected String readStringSection(IRandomAccessFile f) {
        UmdStrSection section = new UmdStrSection();
        long pos = f.getCurPos();
        do {
            if (!section.read(f)) {
                break;
            }
            if (section.getStrLen() <= 0) {
                break;
            }
            if (section.getStrLen() > f.getLength() - f.getCurPos()) {
                break;
            }
            byte[] str = new byte[section.getStrLen()];
            f.read(str);
            try {
                String r = new String(str, "UTF-16LE");
                return r;
            } catch (UnsupportedEncodingException e) {
            }
        } while (false);
        f.seek(pos);
        return null;
    }
}
