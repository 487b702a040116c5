package com.torsaza.framework.model.viewer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One book in a reading history: its url (a file path, or "path|inner file"), the last reading
 * position and when it was read. id is the history row in the store (0 = not stored yet), bookId
 * the book's row in the store's book table, netBookId the book-store id of an online book (0 for
 * a local book), cprs the online book's copyright kind.
 */
public class BookUrl implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public long id;
    public long bookId;
    public String url;
    public Bookmark lastReadBmc;
    public String lastReadDate;
    public long netBookId;
    public int cprs;

    public BookUrl() {
    }

    public BookUrl(String url) {
        this.url = url;
    }

    /** Stamps the record with the current time as its last read date. */
    public void initTime() {
        lastReadDate = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    @Override
    public String toString() {
        return url;
    }
}
