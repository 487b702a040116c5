package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**
 * A PalmDoc book (.pdb, type "TEXt", creator "REAd"): the 78-byte database header, the PalmDoc
 * header of record 0, and the text records that follow (each up to 4 KB of text, stored plain or
 * PalmDoc-compressed). Numbers in the file are big-endian.
 */
class PDBFileInfo {
    /** The database header; the record table follows it, 8 bytes an entry. */
    static final class Header {
        public String name;
        public String type;
        public String creator;
        public int numrec;      // 记录数

        public int size() {
            return 78;
        }
    }

    /** Record 0: compression (1 none, 2 PalmDoc), text length, text record count and size. */
    static final class Info {
        public int compression;
        public long textLength;
        public int recordCount;
        public int recordSize;

        public boolean isCompressed() {
            return compression == 2;
        }
    }

    public Header header = new Header();
    public Info info = new Info();
    public FileBlockInfos blockInfo = new FileBlockInfos();
    public long txtLength;

    public boolean read(IRandomAccessFile file) {
        byte[] head = new byte[header.size() + 4];
        file.seek(0);
        if (file.read(head) != head.length) return false;
        header.name = latin1(head, 0, 32).trim();
        header.type = latin1(head, 60, 4);
        header.creator = latin1(head, 64, 4);
        header.numrec = beShort(head, 76);
        if (!"TEXt".equals(header.type) || !"REAd".equals(header.creator) || header.numrec < 2) return false;

        long record0 = beInt(head, 78) & 0xFFFFFFFFL;
        byte[] rec = new byte[16];
        if (record0 >= file.getLength()) return false;
        file.seek(record0);
        if (file.read(rec) != rec.length) return false;
        info.compression = beShort(rec, 0);
        info.textLength = beInt(rec, 4) & 0xFFFFFFFFL;
        info.recordCount = beShort(rec, 8);
        info.recordSize = beShort(rec, 10);
        return info.compression == 1 || info.compression == 2;
    }

    public long getBlockCount() {
        return info.recordCount;
    }

    public long getTextLength() {
        return txtLength;
    }

    /**
     * PalmDoc decompression of one record into dst; returns the bytes written (at most dst.length).
     * 0x01-0x08: that many literal bytes follow; 0x80-0xBF with the next byte: copy 3-10 bytes from
     * up to 2047 back; 0xC0-0xFF: a space and the byte xor 0x80; other bytes stand for themselves.
     */
    public static int uncompress(byte[] src, byte[] dst) {
        return decode(src, dst);
    }

    /** The size the record decompresses to. */
    public static int getZipBlockRealSize(byte[] src) {
        return decode(src, null);
    }

    private static int decode(byte[] src, byte[] dst) {
        int out = 0;
        int limit = dst != null ? dst.length : Integer.MAX_VALUE;
        int i = 0;
        while (i < src.length && out < limit) {
            int c = src[i++] & 0xFF;
            if (c >= 1 && c <= 8) {
                for (int n = 0; n < c && i < src.length && out < limit; n++) {
                    if (dst != null) dst[out] = src[i];
                    out++;
                    i++;
                }
            } else if (c < 0x80) {
                if (dst != null) dst[out] = (byte) c;
                out++;
            } else if (c >= 0xC0) {
                if (dst != null) dst[out] = ' ';
                out++;
                if (out < limit) {
                    if (dst != null) dst[out] = (byte) (c ^ 0x80);
                    out++;
                }
            } else {
                if (i >= src.length) break;
                int pair = (c << 8) | (src[i++] & 0xFF);
                int distance = (pair >> 3) & 0x07FF;
                int length = (pair & 0x07) + 3;
                if (distance == 0 || distance > out) break;
                for (int n = 0; n < length && out < limit; n++) {
                    if (dst != null) dst[out] = dst[out - distance];
                    out++;
                }
            }
        }
        return out;
    }

    private static String latin1(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = off; i < off + len && b[i] != 0; i++) sb.append((char) (b[i] & 0xFF));
        return sb.toString();
    }

    private static int beShort(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private static int beInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
