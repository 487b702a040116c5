/*
 * Builds book files in memory for the format tests, writes them to disk, and reads a text file
 * back buffer by buffer. The builders (umd, keb, pdb, zip, rar) assemble bytes through the
 * little-endian Out writer. umd and keb share umdBody for everything after their own headers, and
 * pdb runs each 4096-byte record through palmCompress when asked. write stores any resulting array
 * as a file. readAll then pulls the text through setTextPos and read and hands the bytes to
 * decode, which walks them with the file's own encoder.
 */
package com.torsaza.framework.model.file;

import com.torsaza.framework.model.file.CharsetConvertArg;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small books written by the tests, and reading a text file back the way the viewer's TextStream does. */
final class TestBooks {
    /**
     * Looked up by name, so Charset.forName throws when the class loads if the runtime has no GBK.
     */
    static final Charset GBK = Charset.forName("GBK");

    private TestBooks() {
    }

    /**
     * Missing parent folders are created first, so a name with subfolders works; an existing file
     * of that name is overwritten.
     */
    static File write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /**
     * Joins the arrays in argument order; with no arguments the result is an empty array.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Reads the whole text (setTextPos + read, buffer by buffer) and decodes it with the file's encoder. */
    static String readAll(IKJTextFile file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        // pos counts the bytes already taken, and each pass seeks to it before reading, so the
        // loop sets the position itself instead of relying on where read left it.
        long pos = 0;
        while (pos < file.getTextLength()) {
            file.setTextPos(pos);
            int n = file.read(buf);
            // A read of zero or fewer bytes ends the loop, so a file whose getTextLength exceeds
            // what it delivers still returns the bytes it gave rather than looping forever.
            if (n <= 0) break;
            bytes.write(buf, 0, n);
            pos += n;
        }
        return decode(bytes.toByteArray(), file.getEncoder());
    }

    /** Decodes as TextStream.next does: UTF-16 two bytes a char, other encodings through nextChar. */
    static String decode(byte[] data, ITextEncoding enc) {
        StringBuilder sb = new StringBuilder();
        // The copy adds four zero bytes past the end, leaving room for a decoder that looks ahead
        // past the last character without leaving the array.
        byte[] buf = Arrays.copyOf(data, data.length + 4);
        // Types 2 and 3 take two bytes per char, and type 3 swaps each pair before byte2char; the
        // i + 1 < length test drops an odd trailing byte, so 5 bytes give 2 chars.
        if (enc.getType() == 2 || enc.getType() == 3) {
            for (int i = 0; i + 1 < data.length; i += 2)
                sb.append(enc.getType() == 2 ? TextEncoding.byte2char(buf[i], buf[i + 1]) : TextEncoding.byte2char(buf[i + 1], buf[i]));
            return sb.toString();
        }
        CharsetConvertArg arg = new CharsetConvertArg();
        // Each step re-initialises arg at pos and continues at the nextPos the encoder set; a
        // false return stops decoding and keeps the chars decoded so far.
        for (int pos = 0; pos < data.length; pos = arg.nextPos) {
            arg.init(buf, pos);
            if (!enc.nextChar(arg)) break;
            sb.append(arg.result);
        }
        return sb.toString();
    }

    // ---- little-endian writer
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write(int) keeps only the low eight bits; the masks in the wider
         * writers choose which byte each call writes.
         */
        Out u8(int v) { b.write(v); return this; }
        /**
         * u16 and u32 write the low byte first, be16 and be32 the high byte first: u32(0x3001)
         * gives 01 30 00 00, be32(0x3001) gives 00 00 30 01.
         */
        Out u16(int v) { u8(v & 0xFF); return u8((v >> 8) & 0xFF); }
        Out u32(int v) { u16(v & 0xFFFF); return u16((v >>> 16) & 0xFFFF); }
        Out be16(int v) { u8((v >> 8) & 0xFF); return u8(v & 0xFF); }
        Out be32(int v) { be16(v >>> 16); return be16(v & 0xFFFF); }
        Out bytes(byte[] d) { b.write(d, 0, d.length); return this; }
        int size() { return b.size(); }
        byte[] get() { return b.toByteArray(); }
    }

    /**
     * One deflate call into a buffer of the input length plus 64 bytes, trimmed to the bytes
     * written; a default Deflater emits the zlib header and checksum, not raw deflate.
     */
    static byte[] zlib(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        byte[] buf = new byte[data.length + 64];
        int n = d.deflate(buf);
        d.end();
        return Arrays.copyOf(buf, n);
    }

    /** Body of a UMD/KEB text book after its header: sections, chapters, 32 KB zlib blocks, end. */
    static byte[] umdBody(int typeBase, String title, String[] chapterTitles, String[] chapterTexts) {
        // All chapters are joined and stored as UTF-16LE, so the length written below and the
        // chapter offsets are byte counts, two bytes per char.
        byte[] text = String.join("", chapterTexts).getBytes(StandardCharsets.UTF_16LE);
        Out o = new Out();
        byte[] t = title.getBytes(StandardCharsets.UTF_16LE);
        // A '#' record is the marker, a 16-bit type, a flag byte and a length byte that counts its
        // own five header bytes plus the payload: a two-char title gives 5 + 4 = 9.
        o.u8('#').u16(typeBase + 0x02).u8(0).u8(5 + t.length).bytes(t);
        o.u8('#').u16(typeBase == 0 ? 0x0B : 0x111).u8(0).u8(9).u32(text.length);
        // offsets[i] is the byte where chapter i starts in the joined text, and offsets[0] stays
        // 0: chapters of 12 and 6 chars give offsets 0 and 24.
        int[] offsets = new int[chapterTexts.length];
        for (int i = 1; i < offsets.length; i++)
            offsets[i] = offsets[i - 1] + chapterTexts[i - 1].getBytes(StandardCharsets.UTF_16LE).length;
        int off83 = typeBase == 0 ? 0x83 : 0x183, off84 = typeBase == 0 ? 0x84 : 0x184, end81 = typeBase == 0 ? 0x81 : 0x181;
        // A '#' record with flag 1 names a data block by id 0x3001, and the block follows as '$',
        // the same id, and a length of 9 header bytes plus four bytes per offset.
        o.u8('#').u16(off83).u8(1).u8(9).u32(0x3001).u8('$').u32(0x3001).u32(9 + 4 * offsets.length);
        for (int v : offsets) o.u32(v);
        Out titles = new Out();
        for (String ct : chapterTitles) {
            byte[] b = ct.getBytes(StandardCharsets.UTF_16LE);
            // Each title is prefixed by a single length byte; the long-title test's 148-byte title
            // puts that byte above 127.
            titles.u8(b.length).bytes(b);
        }
        o.u8('#').u16(off84).u8(1).u8(9).u32(0x3002).u8('$').u32(0x3002).u32(9 + titles.size()).bytes(titles.get());
        int blocks = 0;
        // The text goes in 0x8000-byte slices, each compressed into its own '$' block numbered
        // from 0x4000. Example: 70000 bytes give slices of 32768, 32768 and 4464 bytes, so blocks
        // ends at 3.
        for (int p = 0; p < text.length; p += 0x8000, blocks++) {
            byte[] z = zlib(Arrays.copyOfRange(text, p, Math.min(text.length, p + 0x8000)));
            o.u8('$').u32(0x4000 + blocks).u32(9 + z.length).bytes(z);
            // Its length byte 0x15 is the 5 header bytes plus the 16 zero bytes.
            o.u8('#').u16(0xF1).u8(0).u8(0x15).bytes(new byte[16]);   // 不使用的片段
            o.u8('#').u16(typeBase == 0 ? 0x0A : 0x110).u8(0).u8(9).u32(0x5000 + blocks);
        }
        // The closing block lists every content block id in order, four bytes each, so its length
        // is 9 + 4 * blocks.
        o.u8('#').u16(end81).u8(1).u8(9).u32(0x3003).u8('$').u32(0x3003).u32(9 + 4 * blocks);
        for (int i = 0; i < blocks; i++) o.u32(0x4000 + i);
        o.u8('#').u16(typeBase == 0 ? 0x0C : 0x112).u8(1).u8(9).u32(0);
        return o.get();
    }

    static byte[] umd(String title, String[] chapterTitles, String[] chapterTexts) {
        // A four-byte signature, then a header record of length 8 (5 header bytes, one byte and a
        // 16-bit value), before the body with typeBase 0.
        Out h = new Out().u32(0xde9a9b89).u8('#').u16(1).u8(0).u8(8).u8(1).u16(0x1234);
        return concat(h.get(), umdBody(0, title, chapterTitles, chapterTexts));
    }

    static byte[] keb(byte[] drm, String title, String[] chapterTitles, String[] chapterTexts) {
        // u16(0x0800) writes 00 08, the same flag 0 and length 8 that umd writes with two u8
        // calls; the drm bytes sit between "KEB" and that record.
        Out h = new Out().u8('K').u8('E').u8('B').bytes(drm).u8('#').u16(1).u16(0x0800).u8(1).u16(0x1234);
        return concat(h.get(), umdBody(0x100, title, chapterTitles, chapterTexts));
    }

    /** PalmDoc compression: back-references of 3-10 bytes, space+char pairs, literal runs. */
    static byte[] palmCompress(byte[] in) {
        Out o = new Out();
        int i = 0;
        while (i < in.length) {
            int bestLen = 0, bestDist = 0;
            // Looks back up to 2047 bytes for the longest match, capped at 10. Only a longer match
            // replaces the best, so the nearest distance wins ties, and the compare may run into
            // the bytes being matched, which allows overlapping copies.
            for (int d = 1; d <= Math.min(i, 2047); d++) {
                int l = 0;
                while (l < 10 && i + l < in.length && in[i + l - d] == in[i + l]) l++;
                if (l > bestLen) { bestLen = l; bestDist = d; }
            }
            int c = in[i] & 0xFF;
            if (bestLen >= 3) {
                // A match is two big-endian bytes: top bit set, the distance in the next 11 bits,
                // the length minus 3 in the low 3. Distance 5, length 4 gives 0x8000 | 0x28 | 1 =
                // 0x8029.
                o.be16(0x8000 | (bestDist << 3) | (bestLen - 3));
                i += bestLen;
            } else if (c == ' ' && i + 1 < in.length && (in[i + 1] & 0xFF) >= 0x40 && (in[i + 1] & 0xFF) < 0x80) {
                o.u8((in[i + 1] & 0xFF) ^ 0x80);
                i += 2;
            } else if (c == 0 || (c >= 0x09 && c < 0x80)) {
                o.u8(c);
                i++;
            } else {
                // Takes up to 8 bytes that are 0x80 or higher or 8 or lower, prefixed by their
                // count; the byte at i always qualifies in this branch, so n is at least 1 and the
                // loop advances.
                int n = 0;
                while (n < 8 && i + n < in.length && ((in[i + n] & 0xFF) >= 0x80 || (in[i + n] & 0xFF) <= 8)) n++;
                o.u8(n).bytes(Arrays.copyOfRange(in, i, i + n));
                i += n;
            }
        }
        return o.get();
    }

    /** A PalmDoc database, text in 4 KB records, compressed or not. */
    static byte[] pdb(byte[] text, boolean compressed) {
        // Rounds up to whole 4096-byte records: 5000 bytes give two records, of 4096 and 904
        // bytes.
        int count = (text.length + 4095) / 4096;
        byte[][] records = new byte[count + 1][];
        // Record 0 is the header: compression 2 or 1, a zero, the full uncompressed length, the
        // record count, the record size 4096 and four zero bytes.
        records[0] = new Out().be16(compressed ? 2 : 1).be16(0).be32(text.length).be16(count).be16(4096).be32(0).get();
        for (int i = 0; i < count; i++) {
            byte[] r = Arrays.copyOfRange(text, i * 4096, Math.min(text.length, (i + 1) * 4096));
            records[i + 1] = compressed ? palmCompress(r) : r;
        }
        Out o = new Out();
        byte[] name = Arrays.copyOf("test".getBytes(StandardCharsets.US_ASCII), 32);
        // 32 name bytes, 28 zeros, the 8 type and creator bytes, 8 more zeros and the 2-byte count
        // make 78 bytes; the count includes header record 0.
        o.bytes(name).bytes(new byte[28]).bytes("TEXtREAd".getBytes(StandardCharsets.US_ASCII)).bytes(new byte[8]).be16(records.length);
        // Each record entry is 8 bytes and two padding bytes follow the list, so the first record
        // starts at 78 + 8n + 2; three records give 104.
        int pos = 78 + 8 * records.length + 2;
        for (int i = 0; i < records.length; i++) {
            // Each entry holds the record's absolute offset, then its index.
            o.be32(pos).be32(i);
            pos += records[i].length;
        }
        // The two padding bytes already counted into the first offset.
        o.be16(0);
        for (byte[] r : records) o.bytes(r);
        return o.get();
    }

    /**
     * Entries are written in array order with default compression; close writes the central
     * directory before the bytes are taken.
     */
    static byte[] zip(String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        for (int i = 0; i < names.length; i++) {
            z.putNextEntry(new ZipEntry(names[i]));
            z.write(data[i]);
            z.closeEntry();
        }
        z.close();
        return b.toByteArray();
    }

    /**
     * Returns the CRC-32 narrowed to int; callers use its low bytes.
     */
    private static int crc(byte[] d, int off, int len) {
        CRC32 c = new CRC32();
        c.update(d, off, len);
        return (int) c.getValue();
    }

    /**
     * Prefixes a block body with the low 16 bits of its CRC-32, low byte first.
     */
    private static byte[] rarBlock(Out body) {
        byte[] b = body.get();
        byte[] out = new byte[b.length + 2];
        System.arraycopy(b, 0, out, 2, b.length);
        int c = crc(b, 0, b.length);
        out[0] = (byte) c;
        out[1] = (byte) (c >> 8);
        return out;
    }

    /** A RAR 4 archive of stored (uncompressed) entries. */
    static byte[] rar(String[] names, byte[][] data) {
        Out o = new Out().bytes(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        // The size field 13 counts the 2 CRC bytes plus the 11 body bytes of this first block.
        o.bytes(rarBlock(new Out().u8(0x73).u16(0).u16(13).u16(0).u32(0)));
        for (int i = 0; i < names.length; i++) {
            // US-ASCII turns every other character into '?'.
            byte[] n = names[i].getBytes(StandardCharsets.US_ASCII);
            // The size 32 + name length is 2 CRC bytes plus 30 fixed body bytes plus the name;
            // packed and unpacked sizes are equal because the data follows the header unaltered,
            // and the CRC covers that data.
            Out h = new Out().u8(0x74).u16(0x8000).u16(32 + n.length).u32(data[i].length).u32(data[i].length)
                    .u8(2).u32(crc(data[i], 0, data[i].length)).u32(0x5A210000).u8(20).u8(0x30).u16(n.length).u32(0x20).bytes(n);
            o.bytes(rarBlock(h)).bytes(data[i]);
        }
        // The size 7 is the 2 CRC bytes plus this block's 5 body bytes.
        o.bytes(rarBlock(new Out().u8(0x7B).u16(0x4000).u16(7)));
        return o.get();
    }
}
