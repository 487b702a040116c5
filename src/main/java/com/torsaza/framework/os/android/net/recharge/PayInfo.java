/*
 * Carries one payment order's fields between the recharge screens, the order request code and the
 * payment SDKs, and builds them from server JSON. parseJson requires pcid, pwy and m and copies
 * optional keys when present; a tdn key marks a fast payment and brings in a URL-decoded goods
 * name and the uid. parseCloseBindJson requires tpcid, uid and cd. Both return null for empty
 * input or a missing required key. If parsing throws, they return the partly filled object
 * instead.
 */
package com.torsaza.framework.os.android.net.recharge;

import com.torsaza.framework.os.android.util.StringUtil;

import java.net.URLDecoder;

import org.json.JSONObject;

public class PayInfo {
	/**
	 * Channel codes compared against channalId; PaySDk and PaySubmit choose their payment route by
	 * these values.
	 */
	public static final int PAY_ALIPAY = 2;
	public static final int PAY_ALIPAY_WAP = 8;
	public static final int PAY_BANAK_CARD = 1;
	public static final int PAY_DIAN_XING = 7;
	public static final int PAY_LIANG_TONG = 6;
	public static final int PAY_MIGU_PAY = 19;
	public static final int PAY_QQ_WALLET_PAY = 16;
	public static final int PAY_TENPAY = 3;
	public static final int PAY_WII_PAY = 15;
	public static final int PAY_WX = 14;
	public static final int PAY_YEEPAY = 9;
	public static final int PAY_YI_DONG = 5;
	public String atid;
	public String bankName;
	public String bankNo;
	public long bookMoney;
	/**
	 * Stays 1 unless parseJson or the caller overwrites it.
	 */
	public int channalId = 1;
	public String channal;
	public String dpd;
	public String dtm;
	public boolean isCreaditCard;
	public boolean isfastPay;
	public String kingToken;
	public double money;
	public String pmid;
	public int pscid;
	public String token;
	public int tpcid;
	public String tpwy;
	public String user_id;
	public String info = "开卷有益书币充值";

	// Left-pads the user id with zeros to 9 characters; empty input gives null.
	public static String getUserId(String userId) {
		String str = null;
		String temStr = "0";
		// For example "1234" becomes "000001234"; ids of nine or more characters come back
		// unchanged.
		if (!StringUtil.isEmpty(userId)) {
			str = userId;
			if (str.length() < 9) {
				int padCount = 9 - str.length();
				// Prepends one zero per missing character.
				for (int i = 0; i < padCount; i++) {
					str = temStr + str;
				}
			}
		}
		return str;
	}

	public static PayInfo parseCloseBindJson(String jsonString) {
		PayInfo payInfo = null;
		try {
			if (!StringUtil.isEmpty(jsonString)) {
				payInfo = new PayInfo();
				JSONObject json = new JSONObject(jsonString);
				// A missing required key returns null even though an object was already created.
				if (!json.has("tpcid")) {
					return null;
				}
				payInfo.tpcid = json.getInt("tpcid");
				if (json.has("uid")) {
				} else {
					return null;
				}
				// The uid is padded here, whereas parseJson stores it as received.
				payInfo.user_id = getUserId(json
						.getString("uid"));
				if (json.has("cd")) {
				} else {
					return null;
				}
				payInfo.bankNo = json.getString("cd");
			}

		} catch (Exception e) {
			// The exception is dropped; the caller gets whatever fields were filled before the
			// failure.
			;
		}
		return payInfo;
	}

	public static PayInfo parseJson(String jsonString) {
		PayInfo payInfo = null;
		try {
			if (!StringUtil.isEmpty(jsonString)) {
				payInfo = new PayInfo();
				JSONObject json = new JSONObject(jsonString);
				// pcid, pwy and m are required; the first one absent makes the whole parse return
				// null.
				if (!json.has("pcid")) {
					return null;
				}
				payInfo.channalId = json.getInt("pcid");
				if (json.has("pwy")) {
				} else {
					return null;
				}
				payInfo.channal = json.getString("pwy");
				if (json.has("m")) {
				} else {
					return null;
				}
				payInfo.money = json.getDouble("m");
				// bookMoney is derived from the decimal string form of money, for example 12.5
				// becomes "12.5" before conversion.
				payInfo.bookMoney = StringUtil.toFen(Double
						.toString(payInfo.money));
				if (json.has("cd")) {
					payInfo.bankNo = json.getString("cd");
				}
				if (json.has("spwy")) {
					payInfo.bankName = json.getString("spwy");
				}
				if (json.has("spct")) {
					// Only the text "credit", in any letter case, marks a credit card; other
					// values leave the flag false.
					payInfo.isCreaditCard = json
							.getString("spct").equalsIgnoreCase("credit");
				}
				if (json.has("tnm")) {
					payInfo.tpwy = json.getString("tnm");

				}
				if (json.has("tpcid")) {
					payInfo.tpcid = json.getInt("tpcid");

				}
				if (json.has("pscid")) {
					payInfo.pscid = json.getInt("pscid");

				}
				if (json.has("tdn")) {
					payInfo.kingToken = json.getString("tdn");
					// A literal "null" string from the server is turned into a real null token.
					if ((!StringUtil.isEmpty(payInfo.kingToken))
							&& ("null"
									.equalsIgnoreCase(payInfo.kingToken))) {
						payInfo.kingToken = null;
					}
					// The presence of tdn alone marks the order as a fast payment.
					payInfo.isfastPay = true;
					if (json.has("gn")) {
						payInfo.info = URLDecoder.decode(json
								.getString("gn"));
					}
					if (json.has("uid")) {
						payInfo.user_id = json
								.getString("uid");
					}

				} else {
					// Without tdn the goods description is reset to the default text.
					payInfo.info = "开卷有益书币充值";
				}
				if (json.has("atid")) {
					// atid, dpd and dtm are stored only as a set; if any of the three is missing,
					// none of them is copied.
					if ((json.has("dpd"))
							&& (json.has("dtm"))) {
						payInfo.atid = json.getString("atid");
						payInfo.dpd = json.getString("dpd");
						payInfo.dtm = json.getString("dtm");
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}

		return payInfo;
	}
}
