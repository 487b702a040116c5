package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user of the book store. userName alone means a known user (kept across restarts,
 * also offline); token is the server session and is null until the server has accepted the user.
 * isDefault marks the account the server assigned to this device (quick account).
 */
public class NBSLoginInfo {
	public String userName;
	public String token;
	public String uid;
	public boolean isDefault;

	public NBSLoginInfo() {
	}

	public NBSLoginInfo(String userName, String token) {
		this.userName = userName;
		this.token = token;
	}

	public boolean isLogin() {
		return userName != null && userName.length() > 0;
	}

	/**
	 * Reads a login reply item: un (user name), tk (token), uid, df (1 for a device account).
	 */
	public static NBSLoginInfo fromJSON(JSONObject obj) {
		NBSLoginInfo info = new NBSLoginInfo();
		info.userName = obj.optString("un", null);
		info.token = obj.optString("tk", null);
		info.uid = obj.optString("uid", null);
		info.isDefault = obj.optInt("df", 0) == 1;
		return info;
	}

	public String toJSONString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("un", userName);
			obj.put("tk", token);
			obj.put("uid", uid);
			obj.put("df", isDefault ? 1 : 0);
		} catch (JSONException e) {
		}
		return obj.toString();
	}

	/** Parses what toJSONString wrote; null for null or unreadable text. */
	public static NBSLoginInfo fromJSONString(String text) {
		if (text == null || text.length() == 0)
			return null;
		try {
			return fromJSON(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}
}
