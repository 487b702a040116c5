package com.torsaza.framework.os.android.net.recharge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay configuration the server gives the signed-in user: the user id that orders carry, the
 * channel offered first, and per pay channel its name and rate (aup: yuan per book coin).
 */
public class RechargeInfo {
	public String userId;
	public int defaultChannalId;
	public List<PayChannal> channals = new ArrayList<PayChannal>();

	/** One pay channel (channel ids as in PayInfo). */
	public static class PayChannal {
		public int pcid;
		public String name;
		public float aup;
	}

	/** The channel of id pcid, or null when the server does not offer it. */
	public PayChannal getChannal(int pcid) {
		for (PayChannal c : channals) {
			if (c.pcid == pcid) {
				return c;
			}
		}
		return null;
	}

	/** Reads uid, dpcid and chs [{pcid, pnm, aup}]. */
	public static RechargeInfo fromJSON(JSONObject obj) {
		RechargeInfo info = new RechargeInfo();
		info.userId = obj.optString("uid", null);
		info.defaultChannalId = obj.optInt("dpcid", -1);
		JSONArray chs = obj.optJSONArray("chs");
		if (chs != null) {
			for (int i = 0; i < chs.length(); i++) {
				JSONObject c = chs.optJSONObject(i);
				if (c == null) {
					continue;
				}
				PayChannal ch = new PayChannal();
				ch.pcid = c.optInt("pcid", -1);
				ch.name = c.optString("pnm", null);
				ch.aup = (float) c.optDouble("aup", 0);
				info.channals.add(ch);
			}
		}
		return info;
	}
}
