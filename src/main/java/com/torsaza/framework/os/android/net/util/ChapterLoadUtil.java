/*
 * Loads one chapter of an online book while it is read. A chapter already cached is opened at
 * once. Otherwise a CacheFileUtil fetches just that chapter on its own thread, with its usual
 * retries, and saves it to the book's cache file. Back on the main thread, the document then
 * either opens the next inner file or shows a failure toast.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the next chapter of a batch-downloaded online book while it is read: the chapter is
 * fetched into the book's chapter cache (as CacheFileUtil does) and then opened in the document.
 */
public class ChapterLoadUtil {
	private final OnlineResourceItem chapter;
	private final BookNetMark book;
	private final TextDocument doc;
	private final Context context;

	public ChapterLoadUtil(OnlineResourceItem chapter, BookNetMark book, TextDocument doc, Context context) {
		this.chapter = chapter;
		this.book = book;
		this.doc = doc;
		this.context = context;
	}

	public void startLoad() {
		if (chapter.isCached()) {
			doc.openNextInnerFile();
			return;
		}
		List<OnlineResourceItem> items = new ArrayList<OnlineResourceItem>();
		items.add(chapter);
		CacheFileUtil util = new CacheFileUtil();
		// The user name must not be empty. If it is, saveChapters refuses and the listener hears
		// onFailed.
		util.setInital(ApplicationInfo.nbsApi.getUserName(), String.valueOf(book.book_identity), book.book_name, items);
		util.setCompleteListener(new NBSApiCallback() {
			@Override
			public void onFinished(Object data) {
				doc.openNextInnerFile();
			}

			@Override
			public void onFailed(NBSError error) {
				// On failure the reader stays on its current chapter, and only this toast tells
				// the user.
				ToastHelper.show(context, R.string.operation_fail);
			}
		});
		util.start();
	}
}
