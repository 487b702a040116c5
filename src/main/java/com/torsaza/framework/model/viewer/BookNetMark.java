package com.torsaza.framework.model.viewer;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;

import java.io.Serializable;

/**
 * An online book on the user's cloud shelf, as stored per account: the book (book_identity,
 * book_name, author, front_image_url, cprs), its chapter count (vct), the chapter read last (vid,
 * vn, oid its order index), the highest chapter order known (moid), how many chapters are
 * downloaded (downCount), the channel values the store hands back (cv, coid, rwy) and the shelf
 * entry (Url: the path of its .kot descriptor with the chapter, and the reading position).
 */
public class BookNetMark implements Serializable {
    private static final long serialVersionUID = 1L;

    public long book_identity;
    public String book_name;
    public String author;
    public String front_image_url;
    public int cprs;
    public String vct;
    public String vid;
    public String vn;
    public String oid;
    public long moid;
    public int downCount;
    public String cv;
    public String coid;
    public String rwy;
    public String updateTime;
    public BookUrl Url;

    /**
     * The store's view of this book (id, name, cover, copyright kind, chapter count, the chapter
     * read last as its first volume), to open it again.
     */
    public NBSBookInfo creatNBSBookInfo() {
        NBSBookInfo info = new NBSBookInfo();
        info.id = Long.toString(book_identity);
        info.name = book_name;
        info.coverUrl = front_image_url;
        info.cprs = cprs;
        info.cv = cv;
        info.coid = coid;
        info.rwy = rwy;
        info.isInBookShelf = true;
        try {
            info.volumeCount = vct == null ? 0 : Integer.parseInt(vct);
        } catch (NumberFormatException e) {
            info.volumeCount = 0;
        }
        NBSBookVolume v = new NBSBookVolume();
        v.id = vid;
        v.name = vn;
        try {
            v.index = oid == null ? 0 : Math.max(0, Integer.parseInt(oid));
        } catch (NumberFormatException e) {
            v.index = 0;
        }
        info.vols.add(v);
        info.hasCorrecVolumName = vn != null;
        return info;
    }
}
