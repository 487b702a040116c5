package com.torsaza.framework.os.android.net.charge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How many chapters the user chose to buy at once for a book, kept when "remember" was ticked in
 * the price dialog; the next temporary purchase of that book offers the same number. num is 0 when
 * nothing is remembered.
 */
public class ChargeRemember {
	private static final String PREF = "charge_remember";

	public String bookId;
	public long num;

	/** The remembered count of book bookId of the signed-in user user (num 0 when none). */
	static ChargeRemember load(Context ctx, String user, String bookId) {
		ChargeRemember r = new ChargeRemember();
		r.bookId = bookId;
		if (ctx != null && bookId != null) {
			r.num = prefs(ctx).getLong(key(user, bookId), 0L);
		}
		return r;
	}

	/** Keeps num for the book; a count of 0 or less forgets it. */
	void save(Context ctx, String user) {
		if (ctx == null || bookId == null) {
			return;
		}
		SharedPreferences.Editor e = prefs(ctx).edit();
		if (num > 0) {
			e.putLong(key(user, bookId), num);
		} else {
			e.remove(key(user, bookId));
		}
		e.apply();
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	private static String key(String user, String bookId) {
		return (user == null ? "" : user) + "/" + bookId;
	}
}
