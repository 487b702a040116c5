package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's answer when chapters must be paid for: the user's balances, the book's price
 * rules and the promotions the user holds.
 * bookType "book" is priced by the whole book (wholeBookPrice), any other by characters
 * (kiloCharPrice coins per 1000 characters of chapterWords, whose first entry is the chapter with
 * 0-based index firstIndex). Members pay vipDiscount percent of the price.
 * The money arrays are {chapters, member price, normal price, characters, member discount %}.
 */
public class NBSChapterBatchPayInfo {
	public int cashBalance;
	public int couponBalance;
	/** 1: only recharged coins may pay, reward coins may not. */
	public int iamtpay;
	public String bookType;
	/** 1: the chapters are free for a time, up to freedate (yyyy-MM-dd). */
	public int freeflag;
	public String freedate;
	public ArrayList<NBSBookPromotion> promotion;

	public int wholeBookPrice;
	public int kiloCharPrice;
	public int vipDiscount = 100;
	public int firstIndex;
	public int[] chapterWords = new int[0];

	/** Reads cb, cpb, iamtpay, bt, ff, fd, pms[], wbp, kcp, vdc, soid (1-based), cws[]. */
	public static NBSChapterBatchPayInfo fromJSON(JSONObject obj) {
		NBSChapterBatchPayInfo info = new NBSChapterBatchPayInfo();
		info.cashBalance = obj.optInt("cb", 0);
		info.couponBalance = obj.optInt("cpb", 0);
		info.iamtpay = obj.optInt("iamtpay", 0);
		info.bookType = obj.optString("bt", "chapter");
		info.freeflag = obj.optInt("ff", 0);
		info.freedate = obj.optString("fd", null);
		JSONArray pms = obj.optJSONArray("pms");
		if (pms != null) {
			info.promotion = new ArrayList<NBSBookPromotion>();
			for (int i = 0; i < pms.length(); i++) {
				JSONObject p = pms.optJSONObject(i);
				if (p != null)
					info.promotion.add(NBSBookPromotion.fromJSON(p));
			}
		}
		info.wholeBookPrice = obj.optInt("wbp", 0);
		info.kiloCharPrice = obj.optInt("kcp", 0);
		info.vipDiscount = obj.optInt("vdc", 100);
		info.firstIndex = obj.optInt("soid", 1) - 1;
		JSONArray cws = obj.optJSONArray("cws");
		if (cws != null) {
			info.chapterWords = new int[cws.length()];
			for (int i = 0; i < cws.length(); i++)
				info.chapterWords[i] = cws.optInt(i, 0);
		}
		return info;
	}

	/** The timed membership card among the promotions, or null. */
	public NBSBookPromotion getVipCard() {
		if (promotion == null)
			return null;
		for (NBSBookPromotion p : promotion) {
			if (p != null && p.type == NBSBookPromotion.TYPE_VIP_CARD)
				return p;
		}
		return null;
	}

	/**
	 * Price of downCount chapters of a book sold whole: the whole price when they are all the
	 * remaining maxCount chapters, else the same share of it, rounded up.
	 */
	public int[] getWholeBookMoney(int downCount, int maxCount) {
		int normal;
		if (maxCount <= 0 || downCount >= maxCount) {
			normal = wholeBookPrice;
		} else {
			normal = (int) ((wholeBookPrice * (long) Math.max(downCount, 0) + maxCount - 1) / maxCount);
		}
		return fill(new int[5], downCount, normal, 0);
	}

	/** An EPUB-like book is one item at the whole-book price. */
	public int[] getEpubWholeBookMoney() {
		return fill(new int[5], 1, wholeBookPrice, 0);
	}

	/**
	 * Price of count chapters from the 0-based index oid by their characters, into money (at least
	 * 5 long). Chapters beyond the known word counts are left out of the count.
	 */
	public void getKilocharMoney(int oid, int count, int[] money) {
		long words = 0;
		int chapters = 0;
		for (int i = 0; i < count; i++) {
			int k = oid + i - firstIndex;
			if (k < 0 || k >= chapterWords.length)
				continue;
			words += chapterWords[k];
			chapters++;
		}
		int normal = (int) ((words * kiloCharPrice + 999) / 1000);
		fill(money, chapters, normal, (int) words);
	}

	private int[] fill(int[] money, int chapters, int normal, int words) {
		money[0] = chapters;
		money[1] = normal * vipDiscount / 100;
		money[2] = normal;
		money[3] = words;
		money[4] = vipDiscount;
		return money;
	}
}
