/*
 * A singleton that loads recommended books from the API when a network is available, or otherwise
 * from a cache file. Both paths go through parse. A non-empty network result is cached, and the
 * page index and day are stored so the requested page moves on once per day.
 */
package com.torsaza.framework.os.android.service;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.DateUtils;
import com.torsaza.framework.os.android.util.FileUtils;
import com.torsaza.framework.os.android.util.ReferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommandBookService {
	public static RecommandBookService INSTANCE = null;

	/**
	 * Synchronized lazy creation; INSTANCE is public and can be replaced from outside.
	 */
	public static synchronized RecommandBookService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RecommandBookService();
		}
		return INSTANCE;
	}

	private NBSAdInfoSet books;
	private Context ctx;

	private int[] ids = { R.id.book_item1, R.id.book_item2, R.id.book_item3,
			R.id.book_item4, R.id.book_item5, R.id.book_item6 };

	public void loadingRecommandBooks(Context ctx) {
		this.ctx = ctx;
		if (AndroidHardware.networkIsAvailable(this.ctx)) {
			loadingBooksInNetwork();
		} else {
			loadingBooksNoNetwork();
		}
	}

	private void loadingBooksInNetwork() {
		int readIndex = ReferenceUtils.readPageIndex(ctx, "day", 0);
		int currentDay = DateUtils.getDay();

		// A day different from the stored one selects the advance branch below.
		int pi = readIndex != currentDay ? 1 : 0;

		// On the same day the stored page (default 1) is reused. On a new day the page is 1 +
		// stored % 6: a stored 3 gives 4, and a stored 6 gives 1, so pages run from 1 to 6.
		pi = pi == 0 ? ReferenceUtils.readPageIndex(ctx, "pi", 1)
				: pi + (ReferenceUtils.readPageIndex(ctx, "pi", 1)) % 6;

		final int _pi = pi;
		NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				books = parse(result);
				// A non-empty set means result parsed as a JSONArray, which makes the cast below
				// hold.
				if (books != null && books.size() > 0) {
					FileUtils.cachData(ctx, ((JSONArray) result).toString());
					// Page and day are written only on success, so a failed request repeats the
					// same page on the next call.
					ReferenceUtils.writePageIndex(ctx, "pi", _pi);

					int currendDay = DateUtils.getDay();
					ReferenceUtils.writePageIndex(ctx, "day", currendDay);
				}
			}
		};
		WaitDialog dialog = new WaitDialog(ctx, true);
		ApplicationInfo.nbsApi.recommendBook(ctx, pi, callback, dialog);
	}

	/**
	 * Maps "bid" to extra, "fm" to a trimmed coverUrl and "bn" to categoryName; missing keys leave
	 * those fields unset. Any exception stops parsing and returns the entries read so far, or an
	 * empty set.
	 */
	private NBSAdInfoSet parse(Object data) {
		NBSAdInfoSet set = new NBSAdInfoSet();
		JSONArray ds = null;
		try {
			ds = (JSONArray) data;
			if (ds.length() > 0) {
				int length = ds.length();
				for (int i = 0; i < length; i++) {
					JSONObject obj = ds.getJSONObject(i);
					NBSAdInfo info = new NBSAdInfo();
					if (obj.has("bid")) {
						info.extra = obj.getString("bid");
					}
					if (obj.has("fm")) {// 封面
						info.coverUrl = obj.getString("fm");
					}

					if (!StringUtil.isEmpty(info.coverUrl)) {
						info.coverUrl = info.coverUrl.trim();
					}
					if (obj.has("bn")) {
						info.categoryName = obj.getString("bn");
					}
					set.add(info);

				}
			}
		} catch (Exception e) {
		}

		return set;
	}

	private void loadingBooksNoNetwork() {
		// Invalid cached JSON is logged and leaves books as it was.
		String result = FileUtils.readCachData(ctx);
		if (!StringUtil.isEmpty(result)) {
			try {
				books = parse(new JSONArray(result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
