package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * One chapter (volume) of an online book. index is 0-based (the server's oid - 1).
 * purchaseType 1 is free, 2 is paid (the server's isc + 1); downloadType 1 means it can be cached.
 */
public class NBSBookVolume {
	public String id;
	public String name;
	public int index;
	public String extName;
	public int word;
	public int size;
	public int downloadType;
	public int purchaseType;
	/** 1 when the current user has bought the chapter (isuc). */
	public int iscp;

	/**
	 * Reads a volume-list item: vid, vn, oid (1-based), ext, ws, bs, isc (0 free, 1 paid), isuc.
	 */
	public static NBSBookVolume fromJSON(JSONObject obj) {
		NBSBookVolume v = new NBSBookVolume();
		v.id = obj.optString("vid", null);
		v.name = obj.optString("vn", null);
		v.index = obj.optInt("oid", 1) - 1;
		v.extName = obj.optString("ext", null);
		v.word = obj.optInt("ws", 0);
		v.size = obj.optInt("bs", 0);
		int isc = obj.optInt("isc", 1);
		v.downloadType = (isc == 0 || obj.optInt("isuc", 0) == 1) ? 1 : 0;
		v.purchaseType = isc + 1;
		v.iscp = obj.optInt("isuc", 0);
		return v;
	}
}
