package com.torsaza.framework.os.android.net.util;

import java.io.Serializable;

/**
 * What the user chose in the chapter price dialog, handed to the charge that opened it
 * (XCharge.completeNotify): how many chapters to buy from the first locked one, their price in
 * book coins, the way to pay (pmd, "amt": from the coin balance), the promotion used (pmid, upmid),
 * whether the choice is remembered for the next chapters, and how the bought chapters may be read
 * offline (cacheflag 1 always, 2 while a member, 3 up to a date; dateTime that date).
 */
public class BuyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int canDownCount;
	public boolean isRemenberPay;
	public int cacheflag;
	public String dateTime;
	public int bookmoney;
	public String pmd;
	public String pmid;
	public String upmid;
}
