package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * A book-store account: the form data of a registration (userName, password, email) or the
 * profile the server sends back (avatar, member expiry, days of membership left, balances).
 */
public class NBSUserInfo {
	public String userName;
	public String password;
	public String email;
	public String avatar;
	/** Last day of the membership, yyyy-MM-dd; empty for a user who is not a member. */
	public String memberUnuselessTime;
	/** Days of membership left, 0 for none. */
	public int vipday;
	public int cashBalance;
	public int couponBalance;

	public NBSUserInfo() {
	}

	public NBSUserInfo(String userName, String password, String email) {
		this.userName = userName;
		this.password = password;
		this.email = email;
	}

	/**
	 * Reads a user-info reply item: un, em, av, mut (member expiry), vipday, cash, coupon.
	 */
	public static NBSUserInfo fromJSON(JSONObject obj) {
		NBSUserInfo info = new NBSUserInfo();
		info.userName = obj.optString("un", null);
		info.email = obj.optString("em", null);
		info.avatar = obj.optString("av", null);
		info.memberUnuselessTime = obj.optString("mut", null);
		info.vipday = obj.optInt("vipday", 0);
		info.cashBalance = obj.optInt("cash", 0);
		info.couponBalance = obj.optInt("coupon", 0);
		return info;
	}
}
