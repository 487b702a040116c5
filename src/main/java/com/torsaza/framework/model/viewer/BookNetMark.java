package com.torsaza.framework.model.viewer;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;

import java.io.Serializable;

/**
 * An online book on a user's cloud shelf: its store id (book_identity), name, cover, chapter
 * count (vct), the chapter read last (vid, vn, oid: 1-based, as the server counts), the highest
 * chapter known (moid), its copyright kind (cprs), how many chapters were downloaded (downCount),
 * the channel values the store hands back (cv, coid, rwy) and the shelf entry (Url: the path of
 * its .kot descriptor with the chapter and the reading position).
 */
public class BookNetMark implements Serializable {
	private static final long serialVersionUID = 1L;

	public long book_identity;
	public String book_name;
	public String author;
	public String front_image_url;
	public String vct;
	public String vid;
	public String vn;
	public String oid;
	public long moid;
	public long cprs;
	public int downCount;
	public String cv;
	public String coid;
	public String rwy;
	public String updateTime;
	public BookUrl Url;

	/** The store data to open or download the book with, at the chapter read last. */
	public NBSBookInfo creatNBSBookInfo() {
		NBSBookInfo info = new NBSBookInfo();
		info.id = Long.toString(book_identity);
		info.name = book_name;
		info.coverUrl = front_image_url;
		info.cprs = (int) cprs;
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
			v.index = oid == null ? 0 : Math.max(0, Integer.parseInt(oid) - 1);
		} catch (NumberFormatException e) {
			v.index = 0;
		}
		info.vols.add(v);
		info.hasCorrecVolumName = vn != null;
		return info;
	}
}
