package com.torsaza.framework.os.android.net.util;

import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches chapters of the book being read ahead of the reader, quietly: the chapters given to
 * setInital are fetched from the server (as ChapterDownloadUtil fetches them) on a thread of their
 * own and added to the book's chapter cache file; the complete listener then hears, on the main
 * thread, onFinished(the chapters cached) or onFailed. One instance serves one book after another.
 */
public class CacheFileUtil extends ChapterDownloadUtil {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public CacheFileUtil() {
		setFlowTip(false);
		setTipsId(0);
	}

	@Override
	public void start() {
		if (items == null || items.isEmpty())
			return;
		final List<OnlineResourceItem> queue = new ArrayList<OnlineResourceItem>(items);
		final String user = userName;
		final String bid = bookId;
		final String name = bookName;
		final INBSApiCallback listener = completeDownCallback;
		for (OnlineResourceItem item : queue)
			item.setDownLoadState(OnlineResourceItem.DOWN_STATE_DOWNLOADING);
		new Thread("CacheFileUtil") {
			@Override
			public void run() {
				final List<OnlineResourceItem> cached = new ArrayList<OnlineResourceItem>();
				for (OnlineResourceItem item : queue) {
					for (int i = 0; i < MAX_RETRY_TIMES && !item.hasFull(); i++)
						queryResourceItemContent(item, bid);
					if (item.hasFull()) {
						item.setDownLoadState(2);
						cached.add(item);
					} else {
						item.setDownLoadState(4);
					}
				}
				final boolean saved = !cached.isEmpty() && KOCFileUtil.saveChapters(user, bid, name, cached);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null)
							return;
						if (saved)
							listener.onFinished(cached);
						else
							listener.onFailed(new NBSError(-1, "章节缓存失败"));
					}
				});
			}
		}.start();
	}
}
