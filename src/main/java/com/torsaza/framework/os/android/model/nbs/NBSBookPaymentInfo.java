package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * The price of an offer (cash, in book coins) and the user's balances, as a promotion query
 * answers it. The buyer can pay when cashBalance >= cash.
 */
public class NBSBookPaymentInfo {
	public int cash;
	public int cashBalance;
	public int couponBalance;

	/** Reads cash, cb (cash balance), cpb (coupon balance). */
	public static NBSBookPaymentInfo fromJSON(JSONObject obj) {
		NBSBookPaymentInfo info = new NBSBookPaymentInfo();
		info.cash = obj.optInt("cash", 0);
		info.cashBalance = obj.optInt("cb", 0);
		info.couponBalance = obj.optInt("cpb", 0);
		return info;
	}
}
