package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The store messages or recommended books of one reply, in the server's order.
 */
public class NBSAdInfoSet extends ArrayList<NBSAdInfo> {
	private static final long serialVersionUID = 1L;

	public static NBSAdInfoSet fromJSONArray(JSONArray array) {
		NBSAdInfoSet set = new NBSAdInfoSet();
		if (array == null)
			return set;
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null)
				set.add(NBSAdInfo.fromJSON(obj));
		}
		return set;
	}
}
