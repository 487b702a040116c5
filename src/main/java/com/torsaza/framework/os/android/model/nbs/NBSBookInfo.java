package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An online book of the book store. vols holds the chapters the reply carried (the chapter to
 * open first at index 0). cprs is the copyright kind (3 = a serial from a partner site).
 * cv, coid and rwy are the channel values the store passes back on downloads and shelf adds.
 */
public class NBSBookInfo {
	public String id;
	public String name;
	public String categoryName;
	public String coverUrl;
	public String cv;
	public String coid;
	public String rwy;
	public String heid;
	public String extra;
	public int cprs;
	public int volumeCount;
	public boolean isInBookShelf;
	public boolean hasCorrecVolumName;
	public boolean fromCollectBook;
	public boolean supportEntireDownload;
	public NBSBookVolumeSet vols = new NBSBookVolumeSet();

	/**
	 * Reads a book item: bid, bn, cn (category), fm (cover), cv, coid, rwy, heid, cprs,
	 * vct (chapter count), isbs (1 on the user's shelf), ied (1 whole-book download), vols.
	 */
	public static NBSBookInfo fromJSON(JSONObject obj) {
		NBSBookInfo info = new NBSBookInfo();
		info.id = obj.optString("bid", null);
		info.name = obj.optString("bn", null);
		info.categoryName = obj.optString("cn", null);
		info.coverUrl = obj.optString("fm", null);
		if (info.coverUrl != null)
			info.coverUrl = info.coverUrl.trim();
		info.cv = obj.optString("cv", null);
		info.coid = obj.optString("coid", null);
		info.rwy = obj.optString("rwy", null);
		info.heid = obj.optString("heid", null);
		info.extra = obj.optString("extra", null);
		info.cprs = obj.optInt("cprs", 0);
		info.volumeCount = obj.optInt("vct", 0);
		info.isInBookShelf = obj.optInt("isbs", 0) == 1;
		info.supportEntireDownload = obj.optInt("ied", 0) == 1;
		info.vols = NBSBookVolumeSet.fromJSONArray(obj.optJSONArray("vols"));
		info.hasCorrecVolumName = info.vols.size() > 0 && info.vols.get(0).name != null;
		return info;
	}

	/** One book per object item of the array, in order; other items are skipped. */
	public static List<NBSBookInfo> fromJSONArray(JSONArray array) {
		List<NBSBookInfo> list = new ArrayList<NBSBookInfo>();
		if (array == null)
			return list;
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null)
				list.add(fromJSON(obj));
		}
		return list;
	}

	/**
	 * The cloud-shelf mark of the user's book as the store now describes it (info): its chapter
	 * count and newest chapter (vols[0]), on the shelf entry bookUrl.
	 */
	public com.torsaza.framework.model.viewer.BookNetMark createBookMarkFromBookInfo(android.content.Context ctx,
			NBSBookInfo info, String userName, com.torsaza.framework.model.viewer.BookUrl bookUrl) {
		com.torsaza.framework.model.viewer.BookNetMark mark = new com.torsaza.framework.model.viewer.BookNetMark();
		mark.book_identity = Long.parseLong(info.id);
		mark.book_name = info.name;
		mark.front_image_url = info.coverUrl;
		mark.cprs = info.cprs;
		mark.vct = Integer.toString(info.volumeCount);
		mark.moid = info.volumeCount;
		if (info.vols.size() > 0) {
			NBSBookVolume v = info.vols.get(0);
			mark.vid = v.id;
			mark.vn = v.name;
			mark.oid = Integer.toString(v.index);
		}
		mark.cv = info.cv;
		mark.coid = info.coid;
		mark.rwy = info.rwy;
		mark.Url = bookUrl;
		return mark;
	}
}
