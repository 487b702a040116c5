package com.torsaza.framework.os.android.ui.activity;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

/**
 * A search or download page of the store (IP_WAP_URL) for one book, set by setBookInfo before it
 * starts; its downloads show waitDialog while they get ready.
 */
public class SearchWapActivity extends OnlineBookStoreActivity {
	private static NBSBookInfo bookInfo;
	public WaitDialog waitDialog;

	public static void setBookInfo(NBSBookInfo info) {
		bookInfo = info;
	}

	/** The book the page is about (set by setBookInfo), or null. */
	public static NBSBookInfo getBookInfo() {
		return bookInfo;
	}

	@Override
	protected void onDestroy() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.hide();
		}
		super.onDestroy();
	}
}
