/*
 * Bookmark that carries a short text snippet of at most 99 characters. Characters below 32 (except
 * 0) and the value 8233 are stored as spaces by translateChar. write and read turn a list into
 * bytes and back through the primitive methods of the object streams. The fields go in a fixed
 * order: a count, then for each bookmark txtPos, urlId, percent, mTime, content length and the
 * chars. read must follow exactly the order write uses.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.TextEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BookmarkWithContent extends Bookmark {
    private static final long serialVersionUID = 1L;
    public static final int MAX_CONTENT_SIZE = 100;
    public StringBuffer content;

    public BookmarkWithContent() {
        super();
        this.content = new StringBuffer(50);
    }

    public BookmarkWithContent(long txtPos) {
        super(txtPos);
        this.content = new StringBuffer(50);
    }

    public BookmarkWithContent(long txtPos, String content) {
        super(txtPos);
        this.content = new StringBuffer(content);
    }

    public BookmarkWithContent(long txtPos, StringBuffer content) {
        super(txtPos);
        this.content = content;
    }

    /**
     * Resets position, percent and time, and empties the snippet. urlId is left unchanged.
     */
    public void clear() {
        this.txtPos = 0;
        this.percent = 0f;
        this.mTime = 0;
        if(this.content.length() > 0) {
            this.content.delete(0, this.content.length());
        }
    }

    /**
     * char is unsigned, so the first test only lets 0 through among the low values. For example, a
     * newline (10) becomes a space, while 'A' and 0 are returned unchanged.
     */
    public char translateChar(char achar) {
        if((achar <= 0 || achar >= 32) && achar != 8233) {
            return achar;
        }

        return ' ';
    }

    /**
     * The length check uses the requested size before clamping it to 99. Characters are appended
     * to any content already present.
     */
    public void setContent(char[] aBuffer, int contentSize) {
        int index;
        if(aBuffer != null && (aBuffer.length >= contentSize)) {
            if(contentSize > 99) {
                contentSize = 99;
            }

            for(index = 0; index < contentSize; ++index) {
                this.content.append(this.translateChar(aBuffer[index]));
            }
        }
    }

    /**
     * len counts bytes, and every two bytes make one char through TextEncoding.byte2char. For
     * example, len 10 adds 5 chars, and len 99 gives at most 50.
     */
    public void setContent(byte[] aBuffer, int offset, int len) {
        if(aBuffer == null || aBuffer.length < offset + len) {
            return;
        }

        if(len > 99) {
            len = 99;
        }

        for(int index = 0; index < len; index += 2) {
            char achar = TextEncoding.byte2char(aBuffer[offset + index], aBuffer[offset + index + 1]);
            this.content.append(this.translateChar(achar));
        }
    }

    /**
     * Applies only while the snippet is empty. The count is capped at the buffer's capacity when
     * the loop starts: with the default capacity of 50, an 80-char string adds 50 chars.
     */
    public void setContent(CharSequence str) {
        if(str != null && (this.content.length() == 0)) {
            int cnt = str.length();
            if(cnt > this.content.capacity()) {
                cnt = this.content.capacity();
            }

            for(int index = 0; index < cnt; ++index) {
                this.content.append(this.translateChar(str.charAt(index)));
            }

        }
    }

    public boolean addWithoutTranslate(char ch) {
        if(this.content.length() < 99) {
            this.content.append(ch);
            return true;
        }

        return false;
    }

    /**
     * Appends the translated char only while fewer than 99 chars are stored. It returns false once
     * the snippet is full.
     */
    public boolean add(char ch) {
        if(this.content.length() < 99) {
            this.content.append(this.translateChar(ch));
            return true;
        }

        return false;
    }

    public int getContentLength() {
        return this.content.length();
    }

    public static byte[] write(List<BookmarkWithContent> list) {
        byte[] data = null;
        if(list != null) {
            // The starting buffer size is only a hint; the byte stream grows as needed.
            int maxSize = list.size() * 316 + 4;
            ByteArrayOutputStream stream = new ByteArrayOutputStream(maxSize);
            try {
                ObjectOutputStream output = new ObjectOutputStream(stream);
                output.writeInt(list.size());
                Iterator<BookmarkWithContent> iter = list.listIterator();
                while(iter.hasNext()) {
                    BookmarkWithContent bookmark = iter.next();
                    output.writeLong(bookmark.txtPos);
                    output.writeLong(bookmark.urlId);
                    output.writeFloat(bookmark.percent);
                    output.writeLong(bookmark.mTime);
                    int len = bookmark.content.length();
                    output.writeInt(len);
                    for(int index = 0; index < len; ++index) {
                        output.writeChar(bookmark.content.charAt(index));
                    }
                }
                output.flush();
            } catch(IOException e) {
            }
            // If an IOException is swallowed, the result holds only what had reached the byte
            // stream.
            data = stream.toByteArray();
        }

        return data;
    }

    /**
     * Returns null for null input. Otherwise it returns a list, and any exception, such as
     * truncated data, ends parsing with the bookmarks read so far. The data must begin with an
     * object-stream header, like the one write produces.
     */
    public static ArrayList<BookmarkWithContent> read(byte[] data) {
        ArrayList<BookmarkWithContent> list = null;
        if(data != null) {
            list = new ArrayList<BookmarkWithContent>();
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            try {
                ObjectInputStream input = new ObjectInputStream(stream);
                int bookmarkCount = input.readInt();
                for(int index = 0; index < bookmarkCount; ++index) {
                    BookmarkWithContent bookmark;
                    long txtPos = input.readLong();
                    long id = input.readLong();
                    float percent = input.readFloat();
                    long mTime = input.readLong();
                    int len = input.readInt();
                    StringBuffer content = new StringBuffer(100);
                    for(int index1 = 0; index1 < len; ++index1) {
                        content.append(input.readChar());
                    }

                    bookmark = new BookmarkWithContent(txtPos, content);
                    bookmark.urlId = id;
                    bookmark.percent = percent;
                    bookmark.mTime = mTime;
                    list.add(bookmark);
                }
            } catch(Exception e) {
            }
        }

        return list;
    }
}
