/*
 * Reads and writes a binary container that starts with the three bytes 'K','O','C' and is followed
 * by sections. Each section opens with a 9-byte header: '#', a 4-byte flag and a 4-byte length.
 * writeHeader must run first on a stream, since it writes the magic, a file-header section and a
 * "ready" section. writeItem then appends one item section per call. readHead consumes the same
 * prefix, and readItem is called repeatedly after it until it returns null. Integers go through
 * TextEncoding, and strings are stored as a 4-byte byte count followed by two bytes per char.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KOCResourceSerializer {

    private static final int FLAG_FILE_HEADER = 1;

    private static final int FLAG_FHEADER_READY = 2;

    private static final int FLAG_ITEM_CACH = 3;

    /**
     * Size of the section header: '#' marker (1 byte), flag int (4 bytes) and length int (4
     * bytes).
     */
    private static final int SECTION_HEADER_SIZE = 9;

    public boolean writeHeader(OutputStream out, String user, String bookId, String chapters) {

        boolean ret = true;
        // The bookId is not checked here, and a null bookId is written as a zero-length string.
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(chapters)) {
            ret = false;
            return ret;
        }

        try {
            out.write('K');
            out.write('O');
            out.write('C');
            // The creation time is stored as the decimal text of epoch milliseconds, and readHead
            // turns it back into a long with parseLong.
            final String time = Long.toString(System.currentTimeMillis());
            // The header's length field is the 9-byte section header plus the space of every
            // string. For example, bookId "12" (8) + chapters "1,2" (10) + user "u" (6) + a
            // 13-digit time (30) gives 9 + 54 = 63.
            int dataLen = SECTION_HEADER_SIZE + calcStringSpace(bookId) + calcStringSpace(chapters) + calcStringSpace(user) + calcStringSpace(time);

            out.write('#');
            writeInt(out, FLAG_FILE_HEADER);
            writeInt(out, dataLen);
            writeString(out, bookId);
            writeString(out, chapters);
            writeString(out, user);
            writeString(out, time);
            dataLen = SECTION_HEADER_SIZE + calcStringSpace(user);
            out.write('#');
            writeInt(out, FLAG_FHEADER_READY);
            writeInt(out, dataLen);
            writeString(out, user);
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false, writing nothing, for a null item, an empty id, a purchaseType other than 1 or
     * 2, or null content. It also returns false if a write fails, in which case a partial section
     * may already be on the stream.
     */
    public boolean writeItem(OutputStream out, OnlineResourceItem item) {

        if (item == null || StringUtil.isEmpty(item.id)) {
            return false;
        }
        if (item.purchaseType < 1 || item.purchaseType > 2) {
            return false;
        }

        if (item.content == null) {
            return false;
        }
        if (StringUtil.isEmpty(item.title)) {
            // Replaces an empty title on the caller's item with a single space, so the stored
            // title is never empty.
            item.title = " ";
        }

        try {

            int dlen = calcStringSpace(item.id) + SECTION_HEADER_SIZE + 4 + calcStringSpace(item.title) + 4 + 4 + (item.purchaseType == 2 ? calcStringSpace(item.key) : 0);

            // The leading '$' marks the longer item layout, which carries a flag int and a date
            // string; readItem uses this marker to decide whether to read those two fields.
            out.write('$');
            out.write('#');
            writeInt(out, FLAG_ITEM_CACH);
            writeInt(out, dlen);
            writeInt(out, item.index);
            writeString(out, item.id);
            writeString(out, item.title);
            writeInt(out, item.purchaseType);
            // Free items (type 1), or items without a flag or date, get flag 1 and a fixed
            // far-future date. This keeps the '$' layout the same size pattern for every item.
            if (item.purchaseType != 1 && item.flag != 0 && item.dateTime != null) {
                writeInt(out, item.flag);
                writeString(out, item.dateTime);
            } else {
                writeInt(out, 1);
                writeString(out, "3000-01-01");
            }
            if (item.purchaseType == 2) {
                writeString(out, item.key);
            }

            // Content must be a byte array; any other type makes this cast throw, and the catch
            // below reports it as false.
            byte[] buf = (byte[]) item.content;
            writeInt(out, buf.length);
            out.write(buf);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns null when the magic or the section flags don't match, or on end of stream,
     * OutOfMemoryError or any exception. The length fields in the headers are read but not used,
     * so the strings are read purely in sequence.
     */
    public KOCHeader readHead(InputStream in) {
        KOCHeader ret = null;
        try {
            byte[] flag = new byte[3];
            if (in.read(flag, 0, 3) == -1) {
                return ret;
            }
            if (!(flag[0] == 'K' && flag[1] == 'O' && flag[2] == 'C')) {
                return ret;
            }
            byte[] buf = new byte[SECTION_HEADER_SIZE];
            if (in.read(buf, 0, SECTION_HEADER_SIZE) == -1) {
                return ret;
            }
            if (buf[0] != '#' || TextEncoding.byte2int(buf[1], buf[2], buf[3], buf[4]) != FLAG_FILE_HEADER) {
                return ret;
            }
            ret = new KOCHeader();
            ret.bid = readString(in);
            // Chapters are stored as a comma-separated string and parsed into an int array here.
            ret.chapters = readIntArrary(readString(in));
            ret.user = readString(in);
            ret.time = Long.parseLong(readString(in));

            buf = new byte[SECTION_HEADER_SIZE];
            if (in.read(buf, 0, SECTION_HEADER_SIZE) == -1) {
                return null;
            }
            if (buf[0] != '#' || TextEncoding.byte2int(buf[1], buf[2], buf[3], buf[4]) != FLAG_FHEADER_READY) {
                return null;
            }
            // The user string of the "ready" section is read only to move the stream past it.
            readString(in);

        } catch (OutOfMemoryError e) {
            ret = null;
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * Returns null on end of stream or on an unknown lead byte, and read and readResourceItem use
     * this as their end-of-items signal. With '$', the 9 header bytes that follow are read, so '#'
     * lands at buf[0] and the flag at buf[1..4]. With '#', that byte is already consumed and the
     * remaining 8 are read, so the flag starts at buf[0].
     */
    private OnlineResourceItem readItem(InputStream in) {
        OnlineResourceItem ret = null;
        try {
            int sectionHeadSize = SECTION_HEADER_SIZE;
            boolean is8Byte = false;
            byte[] buf = new byte[1];
            if (in.read(buf, 0, 1) == -1) {
                return ret;
            }
            // items starting with '$' also carry a flag and a date
            if (buf[0] == '$') {
                is8Byte = true;
                sectionHeadSize++;
                buf = new byte[sectionHeadSize];
                if (in.read(buf, 0, sectionHeadSize - 1) == -1) {
                    return ret;
                }
            } else if (buf[0] == '#') {
                buf = new byte[sectionHeadSize];
                if (in.read(buf, 0, sectionHeadSize - 1) == -1) {
                    return ret;
                }
            } else {
                return ret;
            }

            if ((is8Byte ? (buf[0] != '#' || TextEncoding.byte2int(buf[1], buf[2], buf[3], buf[4]) != FLAG_ITEM_CACH)
                    : (TextEncoding.byte2int(buf[0], buf[1], buf[2], buf[3]) != FLAG_ITEM_CACH))) {
                return ret;
            }

            ret = new OnlineResourceItem();
            ret.index = readInt(in);
            ret.id = readString(in);
            ret.title = readString(in);
            ret.purchaseType = readInt(in);
            if (is8Byte) {
                ret.flag = readInt(in);
                ret.dateTime = readString(in);
            }
            if (ret.purchaseType == 2) {
                ret.key = readString(in);
            }
            int dataLen = readInt(in);
            // The content is read in a loop because read may return fewer bytes than requested. A
            // -1 before dataLen bytes arrive aborts this item and yields null.
            byte[] data = new byte[dataLen];
            int off = 0;
            while (off < dataLen) {
                int n = in.read(data, off, dataLen - off);
                if (n == -1) {
                    throw new IOException();
                }
                off += n;
            }
            ret.content = data;
        } catch (OutOfMemoryError e) {
            ret = null;
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns null if the header is invalid. Otherwise it collects items until the first one that
     * fails to parse, so a corrupt item silently ends the list.
     */
    public KOCResource read(InputStream in) throws IOException {
        KOCResource resource = new KOCResource();
        resource.head = readHead(in);
        if (resource.head == null) {
            return null;
        }
        OnlineResourceItem item = readItem(in);
        if (item != null) {
            resource.list.add(item);
        }
        while (item != null) {
            item = readItem(in);
            if (item != null) {
                resource.list.add(item);
            }
        }

        return resource;

    }

    /**
     * Scans items in stream order and returns the first whose index equals itemNumber. It returns
     * null when the header is invalid, when isRange rejects the book id or number, or when no item
     * matches before the items end.
     */
    public OnlineResourceItem readResourceItem(InputStream in, String bid, int itemNumber) {
        OnlineResourceItem ret = null;
        KOCHeader header = readHead(in);
        if (header == null) {
            return ret;
        }
        if (!header.isRange(bid, itemNumber)) {
            return ret;
        }
        OnlineResourceItem item = readItem(in);
        if (item != null && item.index == itemNumber) {
            return item;
        }

        while (item != null) {
            item = readItem(in);
            if (item != null && item.index == itemNumber) {
                return item;
            }
        }

        return ret;
    }

    private final int calcStringSpace(String value) {
        // Byte space for a string: 4 for the length prefix plus 2 per char. For example, "abc"
        // takes 10, and null takes 4.
        return (value == null ? 0 : value.length() << 1) + 4;
    }

    private final int readInt(InputStream in) throws IOException {
        byte[] buf = new byte[4];
        // readFully blocks until all 4 bytes arrive, and throws EOFException if the stream ends
        // first.
        new DataInputStream(in).readFully(buf);

        return TextEncoding.byte2int(buf[0], buf[1], buf[2], buf[3]);
    }

    private final String readString(InputStream in) throws IOException {
        StringBuilder ret = new StringBuilder();

        byte[] buf = new byte[2];
        int len = readInt(in);
        // The stored length is in bytes, so halving it gives the char count. For example, a length
        // of 6 means 3 chars.
        len = len >> 1;
        DataInputStream din = new DataInputStream(in);
        for (int i = 0; i < len; i++) {
            din.readFully(buf);
            ret.append(TextEncoding.byte2char(buf[0], buf[1]));
        }

        return ret.toString();
    }

    private final void writeInt(OutputStream out, int value) throws IOException {
        byte[] buf = new byte[4];
        out.write(TextEncoding.int2bytes(value, buf), 0, 4);
    }

    private final void writeString(OutputStream out, String value) throws IOException {
        int dlen = value == null ? 0 : value.length() << 1;
        writeInt(out, dlen);

        if (value != null) {
            char[] words = value.toCharArray();
            if (words != null) {
                for (char ch : words) {
                    // Each char is written low byte first, then high byte, so readString must
                    // decode the pair in that order.
                    out.write((int) (ch & 0xFF));
                    out.write((int) (ch >> 8 & 0xFF));
                }
            }
        }
    }

    /**
     * Returns null for an empty string. Entries that are not integers become -1, so "1,x,3" gives
     * [1, -1, 3].
     */
    private final int[] readIntArrary(String str) {
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        String array[] = str.split("\\,");

        int[] ret = new int[array.length];
        for (int i = 0; i < ret.length; i++) {
            try {
                ret[i] = Integer.parseInt(array[i]);
            } catch (Exception e) {
                ret[i] = -1;
            }
        }

        return ret;
    }
}
