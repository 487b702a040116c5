package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.CloudBookUpdateManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cloud shelf: the online books of the signed-in user, kept in the store (BookNetMark, one
 * per user and book) and on the book-store server. Adding or removing a book changes both;
 * sync takes the server's shelf as it is (books added elsewhere come in, books removed
 * elsewhere go, a book added here while it ran stays) and rebuilds ApplicationInfo.cloudHistory,
 * the shelf entries the app shows.
 */
public class SyncUtil {
	/** Sync states: nothing to do, a sync is wanted, a sync runs. */
	public static final int SYNC_STATE_IDLE = 0;
	public static final int SYNC_STATE_READY = 1;
	public static final int SYNC_STATE_RUNNING = 2;

	/** Hears of cloud books with new chapters (CloudBookUpdateManager). */
	public interface OnSyscRefresh {
		void showUpdateDialog(List<BookNetMark> updateNetMarks);
	}

	private static SyncUtil instance;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private boolean isNeedRefresh;
	private int syncState = SYNC_STATE_IDLE;
	/** Books put on the shelf while a sync runs: the server's list it fetched may not hold them yet. */
	private final Set<Long> addedWhileSyncing = Collections.synchronizedSet(new HashSet<Long>());

	public static synchronized SyncUtil getInstance() {
		if (instance == null) {
			instance = new SyncUtil();
		}
		return instance;
	}

	public void setIsNeedRefresh(boolean b) {
		isNeedRefresh = b;
	}

	public boolean getIsNeedRefresh() {
		return isNeedRefresh;
	}

	/** Asks for a sync the next time the shelf shows (after a sign-in or a new account). */
	public void setSyncReady() {
		if (syncState != SYNC_STATE_RUNNING) {
			syncState = SYNC_STATE_READY;
		}
	}

	public int getSyncState() {
		return syncState;
	}

	/**
	 * Brings the user's cloud shelf in line with the server's. showTips: tell the user when it
	 * fails; refreshShelf: redraw the shelf when done. Does nothing while a sync runs.
	 */
	public void sync(final Context ctx, final String userName, final boolean showTips, final boolean refreshShelf) {
		if (syncState == SYNC_STATE_RUNNING || StringUtil.isEmpty(userName) || ApplicationInfo.nbsApi == null
				|| !ApplicationInfo.nbsApi.isLogin() || !userName.equals(ApplicationInfo.nbsApi.getUserName())) {
			return;
		}
		syncState = SYNC_STATE_RUNNING;
		addedWhileSyncing.clear();
		runOnMain(new Runnable() {
			@Override
			public void run() {
				ApplicationInfo.nbsApi.getCloudBooks(ctx, new NBSApiCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void onFinished(Object result) {
						applyServerShelf(userName, (List<NBSBookInfo>) result);
						syncState = SYNC_STATE_IDLE;
						if (refreshShelf && ApplicationInfo.nbookShelfPage != null) {
							ApplicationInfo.nbookShelfPage.refresh();
							CloudBookUpdateManager.getInstance().setUpdateRequest(ctx,
									StorageService.instance().loadBookNetMarks(userName), ApplicationInfo.nbookShelfPage);
						}
					}

					@Override
					public void onFailed(NBSError error) {
						syncState = SYNC_STATE_READY;
						if (showTips && ctx != null) {
							showErr(ctx, error);
						}
					}
				});
			}
		});
	}

	/** Takes the server's shelf: new books are kept (and can be opened), books no longer there go. */
	private void applyServerShelf(String user, List<NBSBookInfo> books) {
		StorageService store = StorageService.instance();
		Set<Long> onServer = new HashSet<Long>();
		for (NBSBookInfo info : books) {
			long bid;
			try {
				bid = Long.parseLong(info.id);
			} catch (NumberFormatException e) {
				continue;
			}
			onServer.add(bid);
			BookNetMark mark = store.getBookNetMark(user, bid);
			OnlineResource res = OnlineResourceFactory.getOnlineResource(info);
			res.user = user;
			String kotPath = OnlineResourceFactory.getKotPath(ApplicationInfo.appContext, user, info.name);
			OnlineResourceFactory.saveKot(res, kotPath);
			if (mark == null) {
				mark = new BookNetMark();
				BookUrl url = new BookUrl(KJFileUrl.makePath(kotPath, Integer.toString(
						info.vols.size() > 0 ? info.vols.get(0).index : 0)));
				url.initTime();
				mark.Url = url;
				fillMark(mark, res, url);
				// a book kept already keeps the chapter count seen: the update check tells of new chapters
				mark.vct = Integer.toString(Math.max(info.volumeCount, res.getItemCount()));
			}
			mark.moid = Math.max(mark.moid, info.volumeCount);
			mark.cv = info.cv;
			mark.coid = info.coid;
			mark.rwy = info.rwy;
			store.saveBookNetMark(user, mark);
		}
		for (BookNetMark mark : store.loadBookNetMarks(user)) {
			if (!onServer.contains(mark.book_identity) && !addedWhileSyncing.contains(mark.book_identity)) {
				store.deleteBookNetMark(user, mark.book_identity);
			}
		}
		loadCloudHistory(user);
	}

	/** Rebuilds ApplicationInfo.cloudHistory from the user's cloud shelf in the store. */
	public static void loadCloudHistory(String user) {
		ReadHistory rh = new ReadHistory();
		List<BookNetMark> marks = StorageService.instance().loadBookNetMarks(user);
		// the store gives the newest first; the history keeps the most recent last
		for (int i = marks.size() - 1; i >= 0; i--) {
			if (marks.get(i).Url != null) {
				rh.add(marks.get(i).Url);
			}
		}
		ApplicationInfo.cloudHistory = rh;
	}

	/** Takes books off the cloud shelf (here and on the server). */
	public void deleteCloudBook(List<BookUrl> books, Context ctx) {
		String user = ApplicationInfo.nbsApi.getUserName();
		StringBuilder ids = new StringBuilder();
		for (BookUrl bu : new ArrayList<BookUrl>(books)) {
			long bid = bu.netBookId;
			if (bid <= 0) {
				BookNetMark mark = findByUrl(user, bu);
				bid = mark != null ? mark.book_identity : 0;
			}
			if (bid <= 0) {
				continue;
			}
			StorageService.instance().deleteBookNetMark(user, bid);
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(bid);
		}
		loadCloudHistory(user);
		if (ids.length() > 0 && ApplicationInfo.nbsApi.isLogin()) {
			final String bids = ids.toString();
			final Context c = ctx;
			runOnMain(new Runnable() {
				@Override
				public void run() {
					ApplicationInfo.nbsApi.deleteCloudBooks(c, bids, null);
				}
			});
		}
	}

	public void deletOneCloudBook(BookUrl book, Context ctx) {
		List<BookUrl> list = new ArrayList<BookUrl>();
		list.add(book);
		deleteCloudBook(list, ctx);
	}

	private static BookNetMark findByUrl(String user, BookUrl bu) {
		KJFileUrl want = KJFileUrl.parse(bu.url);
		for (BookNetMark mark : StorageService.instance().loadBookNetMarks(user)) {
			if (mark.Url != null && want.filePath != null
					&& want.filePath.equalsIgnoreCase(KJFileUrl.parse(mark.Url.url).filePath)) {
				return mark;
			}
		}
		return null;
	}

	public static void addCloudBook(BookUrl url, OnlineResource res, Context ctx, boolean isLogin) {
		addCloudBook(url, res, ctx, isLogin, null);
	}

	public static void addCloudBook(BookUrl url, OnlineResource res, Context ctx, boolean isLogin, NBSApiCallback cb) {
		addCloudBook(null, url, res, ctx, isLogin, cb, null, null, null);
	}

	/** A book the store lists without copyright: kept like any cloud book. */
	public static void addWithoutCopyrightBook(BookUrl url, OnlineResource res, Context ctx, int downCount,
			boolean isLogin, NBSApiCallback cb) {
		addCloudBook(url, res, ctx, isLogin, cb);
		if (downCount > 0 && res != null && res.id != null) {
			StorageService.instance().insertDownCounts(res.id, ApplicationInfo.nbsApi.getUserName(), downCount);
		}
	}

	/**
	 * Puts an online book on the user's cloud shelf at the shelf entry url (its .kot path with the
	 * chapter, and the reading position): in the store and, when isLogin, on the server. cb hears
	 * "1" when the book is on the shelf (also when it already was), or the server's refusal.
	 * from is where the add came from (e.g. "cll", a collected book); cv, coid, rwy are the
	 * store's channel values.
	 */
	public static void addCloudBook(String from, BookUrl url, OnlineResource res, final Context ctx, boolean isLogin,
			final NBSApiCallback cb, String cv, String coid, String rwy) {
		if (url == null || res == null || res.id == null || ApplicationInfo.nbsApi == null) {
			return;
		}
		String user = ApplicationInfo.nbsApi.getUserName();
		if (StringUtil.isEmpty(user)) {
			return;
		}
		long bid;
		try {
			bid = Long.parseLong(res.id);
		} catch (NumberFormatException e) {
			return;
		}
		if (res.user == null) {
			res.user = user;
		}
		OnlineResourceFactory.saveKot(res, KJFileUrl.parse(url.url).filePath);
		BookNetMark mark = StorageService.instance().getBookNetMark(user, bid);
		if (mark == null) {
			mark = new BookNetMark();
		}
		url.netBookId = bid;
		url.cprs = res.cprs;
		if (url.lastReadDate == null) {
			url.initTime();
		}
		fillMark(mark, res, url);
		if (cv != null) {
			mark.cv = cv;
			mark.coid = coid;
			mark.rwy = rwy;
		}
		StorageService.instance().saveBookNetMark(user, mark);
		if (getInstance().syncState == SYNC_STATE_RUNNING) {
			getInstance().addedWhileSyncing.add(bid);
		}
		loadCloudHistory(user);
		if (!isLogin || !ApplicationInfo.nbsApi.isLogin()) {
			if (cb != null) {
				finish(cb, "1");
			}
			return;
		}
		final String bids = res.id;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				ApplicationInfo.nbsApi.addCloudBooks(ctx, bids, new NBSApiCallback() {
					@Override
					public void onFinished(Object result) {
						if (cb != null) {
							cb.onFinished("1");
						}
					}

					@Override
					public void onFailed(NBSError error) {
						getInstance().setSyncReady();
						if (cb != null) {
							cb.onFailed(error);
						}
					}
				});
			}
		});
	}

	private static void fillMark(BookNetMark mark, OnlineResource res, BookUrl url) {
		mark.book_identity = Long.parseLong(res.id);
		mark.book_name = res.name;
		mark.author = res.author;
		mark.front_image_url = res.coverUrl;
		mark.cprs = res.cprs;
		mark.vct = Integer.toString(res.getItemCount());
		mark.moid = Math.max(mark.moid, res.getItemCount());
		int index = 0;
		try {
			String inner = KJFileUrl.parse(url.url).innerFilePath;
			index = inner == null ? 0 : Integer.parseInt(inner);
		} catch (NumberFormatException e) {
			index = 0;
		}
		OnlineResourceItem item = res.getItem(index);
		mark.oid = Integer.toString(index);
		mark.vid = item != null ? item.id : mark.vid;
		mark.vn = item != null ? item.title : mark.vn;
		mark.Url = url;
	}

	private static void finish(final NBSApiCallback cb, final Object result) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				cb.onFinished(result);
			}
		});
	}

	private static void showErr(Context ctx, NBSError error) {
		new NBSApiCallback().showErr(ctx, error);
	}

	/** Server calls are made from the main thread (their replies come back there). */
	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}
}
