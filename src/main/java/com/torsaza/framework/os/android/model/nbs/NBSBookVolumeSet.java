package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A page of chapters of one book, in the server's order.
 */
public class NBSBookVolumeSet extends ArrayList<NBSBookVolume> {
	private static final long serialVersionUID = 1L;

	/** Builds the set from a volume-list dt array; items that are not objects are skipped. */
	public static NBSBookVolumeSet fromJSONArray(JSONArray array) {
		NBSBookVolumeSet set = new NBSBookVolumeSet();
		if (array == null)
			return set;
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && obj.length() > 0)
				set.add(NBSBookVolume.fromJSON(obj));
		}
		return set;
	}
}
