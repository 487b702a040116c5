package com.torsaza.framework.model.viewer;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;

/**
 * An online book on the user's cloud shelf, as stored per account: the book (book_identity,
 * book_name, front_image_url, cprs), its chapter count (vct), the chapter read last (vid, vn,
 * oid its order index), the highest chapter order known (moid) and how many chapters are
 * downloaded (downCount).
 */
public class BookNetMark {
    public long book_identity;
    public String book_name;
    public String front_image_url;
    public int cprs;
    public String vct;
    public String vid;
    public String vn;
    public String oid;
    public long moid;
    public int downCount;

    /**
     * The store's view of this book (id, name, cover, copyright kind), to open it again.
     */
    public NBSBookInfo creatNBSBookInfo() {
        NBSBookInfo info = new NBSBookInfo();
        info.id = Long.toString(book_identity);
        info.name = book_name;
        info.coverUrl = front_image_url;
        info.cprs = cprs;
        return info;
    }
}
