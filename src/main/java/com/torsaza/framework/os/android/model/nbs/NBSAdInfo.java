package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A store message: a recommended book (extra = book id, coverUrl, categoryName = shown title) or
 * a cloud message (extra = text, goUrl = its page). updateTime tells one batch from the next;
 * startTime/endTime (yyyy-MM-dd HH:mm:ss, empty = open) bound when it may be shown.
 * toString() gives the JSON form that fromJSON reads back (it is what the message store keeps).
 */
public class NBSAdInfo {
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public long id;
	public String name;
	public String categoryName;
	public String coverUrl;
	public String cv;
	public String coid;
	public String rwy;
	public String extra;
	public String goUrl;
	public String updateTime;
	public String startTime;
	public String endTime;

	public String getId() {
		return Long.toString(id);
	}

	/** True when now lies within startTime..endTime (an empty bound is open). */
	public boolean isAvailable() {
		String now = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
		if (startTime != null && startTime.length() > 0 && now.compareTo(startTime) < 0)
			return false;
		if (endTime != null && endTime.length() > 0 && now.compareTo(endTime) > 0)
			return false;
		return true;
	}

	/** Reads an item: id, name, cn, fm, cv, coid, rwy, extra (or bid), url, ut, st, et. */
	public static NBSAdInfo fromJSON(JSONObject obj) {
		NBSAdInfo info = new NBSAdInfo();
		info.id = obj.optLong("id", 0);
		info.name = obj.optString("name", null);
		info.categoryName = obj.optString("cn", obj.optString("bn", null));
		info.coverUrl = obj.optString("fm", null);
		if (info.coverUrl != null)
			info.coverUrl = info.coverUrl.trim();
		info.cv = obj.optString("cv", null);
		info.coid = obj.optString("coid", null);
		info.rwy = obj.optString("rwy", null);
		info.extra = obj.optString("extra", obj.optString("bid", null));
		info.goUrl = obj.optString("url", null);
		info.updateTime = obj.optString("ut", null);
		info.startTime = obj.optString("st", null);
		info.endTime = obj.optString("et", null);
		return info;
	}

	public static NBSAdInfo fromString(String text) {
		try {
			return fromJSON(new JSONObject(text));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.putOpt("name", name);
			obj.putOpt("cn", categoryName);
			obj.putOpt("fm", coverUrl);
			obj.putOpt("cv", cv);
			obj.putOpt("coid", coid);
			obj.putOpt("rwy", rwy);
			obj.putOpt("extra", extra);
			obj.putOpt("url", goUrl);
			obj.putOpt("ut", updateTime);
			obj.putOpt("st", startTime);
			obj.putOpt("et", endTime);
		} catch (JSONException e) {
		}
		return obj.toString();
	}
}
