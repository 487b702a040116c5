/*
 * Parses a Base64-encoded stream into an OnlineResource. The whole input is buffered and decoded
 * first, then read as an 8-byte header starting with "KOT" and a series of sections, each opened
 * by a 9-byte header that begins with '#' and carries a four-byte section id. Known ids go to
 * private readers for booleans, ints and length-prefixed two-byte-per-char strings. Unknown ids
 * are skipped using the section length in the header. These readers all share the scratch array
 * buf, so one instance must not parse two streams at the same time. A bad marker, a field cut off
 * by end of data, or any caught exception or error makes read return null rather than a partial
 * object.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.os.android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 数据格式:
 * KOT + type
 */
public class OnlineResourceSerializer {
    public static final int FLAG_NAME = 1;
    public static final int FLAG_AUTHOR = 2;
    public static final int FLAG_SOURCE = 3;
    public static final int FLAG_ID = 4;
    public static final int FLAG_END = 6;
    public static final int FLAG_ONLINEREADING = 7;
    public static final int FLAG_ENTIREDOWNLOAD = 8;
    public static final int FLAG_COVER_URL = 9;
    public static final int FLAG_COMMENT_URL = 10;
    public static final int FLAG_DETAIL_URL = 11;

    public static final int FLG_RES_ITEMS = 12;
    public static final int FLG_RES_ITEM = 13;
    public static final int FLG_RES_PAY = 14;
    public static final int FLG_RES_WRVD = 15;
    public static final int FLG_RES_CACHE = 16;

    private static final int SECTION_HEADER_SIZE = 9;

    /**
     * Scratch space shared by read and every helper, sized to hold a 9-byte section header. Each
     * helper overwrites its start, so header bytes are only valid until the first helper runs in a
     * section.
     */
    private byte[] buf = new byte[10];

    public OnlineResourceSerializer() {
    }

    public OnlineResource read(InputStream data) {
        if (data == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tmpBuf = new byte[4096];
        byte[] d;
        try {
            int len = 0;
            while ((len = data.read(tmpBuf)) > -1) {
                baos.write(tmpBuf, 0, len);
            }
            byte[] tmp = baos.toByteArray();
            // Decodes the bytes with the platform default charset, which is enough here because
            // Base64 text is plain ASCII.
            String dataStr = new String(tmp);
            d = Base64.decode(dataStr);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Base64.decode can give null, and that ends parsing with null.
        if (d == null) {
            return null;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(d);
        OnlineResource onlineResource;
        try {
            // Bytes 0 to 2 must be "KOT" and byte 3 is not checked. Bytes 4 to 7 are combined by
            // TextEncoding.byte2int into the resource type.
            bais.read(buf, 0, 8);
            if (buf[0] != 'K' || buf[1] != 'O' || buf[2] != 'T') {
                return null;
            }
            onlineResource = new OnlineResource();
            onlineResource.type = TextEncoding.byte2int(buf[4], buf[5], buf[6], buf[7]);
            // Keeps reading 9-byte section headers until the stream reports end of data.
            while (bais.read(buf, 0, SECTION_HEADER_SIZE) != -1) {
                if (buf[0] != '#') {
                    return null;
                }
                // Header bytes 1 to 4 give the section id. Bytes 5 to 8 are only used by the
                // default branch. For known ids, how far the stream moves is decided by the fields
                // read, not by that stored length.
                int id = TextEncoding.byte2int(buf[1], buf[2], buf[3], buf[4]);
                int len;
                switch (id) {
                    case FLAG_NAME:
                        onlineResource.name = readString(bais);
                        break;
                    case FLAG_AUTHOR:
                        onlineResource.author = readString(bais);
                        break;
                    case FLAG_SOURCE:
                        onlineResource.source = readString(bais);
                        break;
                    case FLAG_ID:
                        onlineResource.id = readString(bais);
                        break;
                    case FLAG_END:
                        onlineResource.isEnd = readBoolean(bais);
                        break;
                    case FLAG_ONLINEREADING:
                        onlineResource.supportOnlineReading = readBoolean(bais);
                        break;
                    case FLAG_ENTIREDOWNLOAD:
                        onlineResource.supportEntireDownload = readBoolean(bais);
                        break;
                    case FLAG_COVER_URL:
                        onlineResource.coverUrl = readString(bais);
                        break;
                    case FLAG_COMMENT_URL:
                        onlineResource.commentUrl = readString(bais);
                        break;
                    case FLAG_DETAIL_URL:
                        onlineResource.detailUrl = readString(bais);
                        break;
                    // The item count comes before the timestamp string, and both are read in that
                    // order.
                    case FLG_RES_ITEMS:
                        onlineResource.setItemCount(readInt(bais));
                        onlineResource.itemTimestamp = readString(bais);
                        break;

                    // The fields come in this order: index, size, title, key. The item is stored
                    // under its own index.
                    case FLG_RES_ITEM:
                        int index = readInt(bais);
                        int size = readInt(bais);
                        String title = readString(bais);
                        String key = readString(bais);
                        onlineResource.setItem(index, new OnlineResourceItem(title, index, size, key));
                        break;
                    case FLG_RES_PAY:
                        onlineResource.UnitAmountType = readString(bais);
                        break;
                    case FLG_RES_WRVD:
                        onlineResource.wrvd = readString(bais);
                        break;
                    // Works only on an item already registered by an earlier section. Its key is
                    // read with readString2, so a zero length gives a null key. A content length
                    // larger than the bytes left fails the whole parse, and a length of zero or
                    // less clears the content.
                    case FLG_RES_CACHE:
                        index = readInt(bais);
                        OnlineResourceItem item = onlineResource.getItem(index);
                        if (item != null) {
                            item.key = readString2(bais);
                            len = readInt(bais);
                            if (len > bais.available()) {
                                return null;
                            }
                            if (len > 0) {
                                byte[] cache = new byte[len];
                                item.content = cache;
                                bais.read(cache);
                            } else {
                                item.content = null;
                            }
                        }
                        break;
                    default:
                        // The stored length counts the 9-byte header itself. For example, a value
                        // of 20 skips the 11 data bytes after the header. A value below 9 is
                        // treated as corrupt and the parse fails.
                        len = TextEncoding.byte2int(buf[5], buf[6], buf[7], buf[8]) - SECTION_HEADER_SIZE;
                        if (len < 0) {
                            return null;
                        }
                        if (len > 0) {
                            bais.skip(len);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Error e) {
            e.printStackTrace();
            return null;
        }
        return onlineResource;
    }

    /**
     * Reads one byte, where any nonzero value means true. Throws IOException when no byte is left,
     * and the caller turns that into a null result.
     */
    private final boolean readBoolean(InputStream is) throws IOException {
        if (is.read(buf, 0, 1) == -1) {
            throw new IOException();
        }
        return buf[0] != 0;
    }

    /**
     * Reads four bytes and combines them with TextEncoding.byte2int. The exception comes only when
     * nothing at all could be read.
     */
    private final int readInt(InputStream is) throws IOException {
        if (is.read(buf, 0, 4) == -1) {
            throw new IOException();
        }
        return TextEncoding.byte2int(buf[0], buf[1], buf[2], buf[3]);
    }

    /**
     * The prefix gives the length in bytes, and it is halved to get the number of chars, each
     * built from two bytes. A prefix of 6 gives 3 chars. A prefix of 7 also gives 3 chars and
     * leaves one byte unread. A prefix of zero or less gives an empty string.
     */
    private final String readString(InputStream is) throws IOException {
        int len = readInt(is) / 2;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (is.read(buf, 0, 2) == -1) {
                throw new IOException();
            }
            sb.append(TextEncoding.byte2char(buf[0], buf[1]));
        }
        return sb.toString();
    }

    /**
     * Works like readString, except a char count of zero or less gives null instead of an empty
     * string. A prefix of 0 or 1 halves to 0 and returns null.
     */
    private final String readString2(InputStream is) throws IOException {
        int len = readInt(is) / 2;
        StringBuffer sb = null;
        if (len <= 0) {
            return null;
        }
        sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (is.read(buf, 0, 2) == -1) {
                throw new IOException();
            }
            sb.append(TextEncoding.byte2char(buf[0], buf[1]));
        }
        return sb.toString();
    }

}
