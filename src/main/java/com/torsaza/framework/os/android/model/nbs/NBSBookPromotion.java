package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * A promotion the buyer may apply to a purchase: pmid (promotion) and upmid (the user's copy of
 * it). type TYPE_VIP_CARD is a timed membership card, which buys at the member price.
 */
public class NBSBookPromotion {
	public static final int TYPE_VIP_CARD = 2;

	public int pmid;
	public int upmid;
	public int type;
	public String name;

	public static NBSBookPromotion fromJSON(JSONObject obj) {
		NBSBookPromotion p = new NBSBookPromotion();
		p.pmid = obj.optInt("pmid", 0);
		p.upmid = obj.optInt("upmid", 0);
		p.type = obj.optInt("type", 0);
		p.name = obj.optString("pnm", null);
		return p;
	}
}
