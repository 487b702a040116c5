/*
 * Holds a serializable list of opened books with the most recent last, where two records match
 * when their parsed KJFileUrl values are the same resource. add removes earlier matching records
 * that also share netBookId before inserting and returns them; find and findByPos search from the
 * newest end and ignore netBookId. assign and addAll copy records in without any matching.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ReadHistory implements Serializable {
    private static final long serialVersionUID = 1;
    public List<BookUrl> records = new ArrayList<BookUrl>();

    public void add(BookUrl bu) {
        add(bu, true);
    }

    /**
     * Scans backwards so removals don't shift indices still to be visited. For example, with
     * [X1,Y,X2] and a new X of the same netBookId, X2 and then X1 are removed, and the list
     * becomes [Y,X] or [X,Y] depending on addToEnd.
     */
    public List<BookUrl> add(BookUrl bu, boolean  addToEnd) {
        List<BookUrl> removedBooks = new ArrayList<BookUrl>();
        KJFileUrl kju = KJFileUrl.parse(bu.url);
        for (int i = records.size() - 1; i >= 0; i--) {
            BookUrl t = records.get(i);
            KJFileUrl tKju = KJFileUrl.parse(t.url);
            boolean sameResource =kju.isSameResource(tKju);
            if (sameResource&&bu.netBookId == t.netBookId) {
                records.remove(i);
                removedBooks.add(t);
            }
        }
        if (addToEnd)
            records.add(bu);
        else
            records.add(0, bu);
        return removedBooks;
    }

    public BookUrl find(BookUrl bu) {
        if (bu != null) {
            KJFileUrl kju = KJFileUrl.parse(bu.url);
            for (int i = records.size() - 1; i >= 0; i--) {
                BookUrl t = records.get(i);
                KJFileUrl tKju = KJFileUrl.parse(t.url);
                if (kju.isSameResource(tKju)) {
                    return t;
                }
            }
        }
        return null;
    }

    public int findByPos(BookUrl bu) {
        KJFileUrl kju = KJFileUrl.parse(bu.url);
        for (int i = records.size() - 1; i >= 0; i--) {
            BookUrl t = records.get(i);
            KJFileUrl tKju = KJFileUrl.parse(t.url);
            if (kju.isSameResource(tKju)) {
                return i;
            }
        }
        return -1;
    }

    public BookUrl getRecent() {
        return records.size()>0?records.get(records.size() - 1):null;
    }

    public void clear() {
        records.clear();
    }

    /**
     * Copies the references, so both histories share the same BookUrl objects but not the list.
     */
    public void assign(ReadHistory history) {
        records.clear();
        records.addAll(history.records);
    }

    public void remove(int index) {
        if (index >= 0 && index < records.size())
            records.remove(index);
    }

    /**
     * For example, with five records and startIndex 1, indices 3, 2 and 1 are removed, leaving the
     * first and last.
     */
    public void removeRange(int startIndex) {
        // the last record is kept
        for (int i = records.size() - 2; i >= startIndex; i--) {
            records.remove(i);
        }
    }

    public int size() {
        return records.size();
    }

    /**
     * An index out of range prints the stack trace and returns null.
     */
    public BookUrl get(int i) {
        BookUrl bookUrl = null;
        try {
            return records.get(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookUrl;
    }

    /**
     * Returns the live list, so changes to it change this history.
     */
    public List<BookUrl> getData() {
        return records;
    }

    /**
     * Appends every record without removing matches, unlike add.
     */
    public void addAll(ReadHistory readHistory) {
        if (!ValueUtil.isEmpty(readHistory)) {
            List<BookUrl> data = readHistory.getData();
            if (!ValueUtil.isListEmpty(data)) {
            	for(BookUrl bUrl:data){
            		records.add(bUrl);
            	}
            }
        }
    }
      
}
