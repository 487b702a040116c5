package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.view.DownloadBookDialog;
import com.torsaza.framework.os.android.ui.view.WholeNetSearchDiaolog;

/**
 * A search or download page of the store (IP_WAP_URL) for one book, set by setBookInfo before it
 * starts; its downloads show waitDialog while they get ready. Its actions for the book: download
 * it (DownloadBookDialog, after the last chapter the user's cache file holds) and search it with
 * another engine (WholeNetSearchDiaolog).
 */
public class SearchWapActivity extends OnlineBookStoreActivity implements View.OnClickListener {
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (bookInfo != null) {
			findViewById(R.id.search_actions).setVisibility(View.VISIBLE);
			findViewById(R.id.search_download).setOnClickListener(this);
			findViewById(R.id.search_engines).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_download) {
			KOCHeader head = KOCFileUtil.readKocHeader(ApplicationInfo.nbsApi.getUserName(), bookInfo.name, bookInfo.id);
			DownloadBookDialog dlg = new DownloadBookDialog(this);
			dlg.setDatas(bookInfo, head != null ? head.maxIndex(bookInfo.id) + 1 : 0);
			dlg.setSupportEntireDownload(bookInfo.supportEntireDownload);
			dlg.show();
		} else {
			WholeNetSearchDiaolog dlg = new WholeNetSearchDiaolog(this);
			dlg.setBookInfo(bookInfo);
			dlg.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.hide();
		}
		super.onDestroy();
	}
}
