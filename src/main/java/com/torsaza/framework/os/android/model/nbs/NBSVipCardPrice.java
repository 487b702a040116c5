package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * A membership card on sale: atid (offer id) and pmid (promotion id) as decimal strings, pnm its
 * name, price in book coins.
 */
public class NBSVipCardPrice {
	public String atid;
	public String pmid;
	public String pnm;
	public int price;

	public static NBSVipCardPrice fromJSON(JSONObject obj) {
		NBSVipCardPrice p = new NBSVipCardPrice();
		p.atid = obj.optString("atid", "0");
		p.pmid = obj.optString("pmid", "0");
		p.pnm = obj.optString("pnm", null);
		p.price = obj.optInt("price", 0);
		return p;
	}
}
