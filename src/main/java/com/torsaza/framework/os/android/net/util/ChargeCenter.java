package com.torsaza.framework.os.android.net.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.charge.BookStoreDownCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AppManager;

/**
 * Opens online books for reading: a book of the store (OnlineRead) or one of the cloud shelf
 * (BookshelfOpen). The book becomes the OnlineResource of its id, its descriptor
 * "<online cache>/<user>/<name>.kot" is written, and the reading screen (TorsaZaApp) is started
 * with "<kot>|<chapter index>"; its chapters are then read from the chapter cache file or the server.
 */
public class ChargeCenter {
	/** The book being opened is read for the first time and is not on the cloud shelf yet. */
	public static boolean isFirstReadOnlineBook = false;
	/** How many such first reads have not been answered (add to shelf or not). */
	public static int firstReadOnlineBookCount = 0;

	private static final String READER_CLASS = "com.torsaza.framework.os.android.ui.main.TorsaZaApp";

	private final Context mContext;

	public ChargeCenter(Context ctx) {
		mContext = ctx;
	}

	/** Opens a book of the store at the chapter info.vols[0] (the first chapter without one). */
	public boolean OnlineRead(NBSBookInfo info) {
		String path = prepare(info);
		if (path == null) {
			return false;
		}
		boolean onShelf = info.isInBookShelf || ApplicationInfo.cloudHistory.find(new BookUrl(path)) != null;
		isFirstReadOnlineBook = !onShelf;
		if (!onShelf) {
			firstReadOnlineBookCount++;
		}
		register(mContext, info);
		openReader(mContext, path);
		return true;
	}

	/**
	 * Opens a book of the user's cloud shelf at the chapter read last. Online, its store data is
	 * asked for first; offline it opens from what the shelf keeps (downloaded chapters can be
	 * read). With cb, the reader is not started: cb.onFinished gets the path to open.
	 */
	public void BookshelfOpen(Context ctx, final long bookId, final INBSApiCallback cb, boolean reload) {
		final Context c = ctx != null ? ctx : mContext;
		if (ApplicationInfo.nbsApi == null) {
			return;
		}
		String user = ApplicationInfo.nbsApi.getUserName();
		final BookNetMark mark = StorageService.instance().getBookNetMark(user, bookId);
		final NBSBookInfo kept = mark != null ? mark.creatNBSBookInfo() : null;
		if (!AndroidHardware.networkIsAvailable(c)) {
			if (kept != null) {
				open(c, kept, cb);
			} else if (cb != null) {
				cb.onFailed(new NBSError(-100, "network"));
			}
			return;
		}
		ApplicationInfo.nbsApi.getBookDetails(c, Long.toString(bookId), new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				NBSBookInfo info = (NBSBookInfo) result;
				if (kept != null) {
					info.vols = kept.vols;
					info.isInBookShelf = true;
					info.cv = kept.cv;
					info.coid = kept.coid;
					info.rwy = kept.rwy;
				}
				open(c, info, cb);
			}

			@Override
			public void onFailed(NBSError error) {
				if (kept != null) {
					open(c, kept, cb);
				} else if (cb != null) {
					cb.onFailed(error);
				}
			}
		}, null);
	}

	/**
	 * Downloads a whole book of the store that allows it (supportEntireDownload): every chapter,
	 * through the store download of books without copyright; the book joins the shelf.
	 */
	public void WholeRead(NBSBookInfo book) {
		batchWithoutCopyrightChapter(book, Math.max(1, book.volumeCount), 1, false, null);
	}

	/**
	 * Downloads count chapters of a book without copyright from chapter start (1-based); the book
	 * joins the shelf. fromReadDownload: started from the reading screen, whose cb is told when the
	 * chapters are there.
	 */
	public void batchWithoutCopyrightChapter(NBSBookInfo book, int count, int start, boolean fromReadDownload,
			NBSApiCallback cb) {
		BookStoreDownCharge charge = new BookStoreDownCharge(mContext);
		charge.setBookName(book.name);
		charge.setDefaultNum(count);
		// the chapters are downloaded for this book (the charge names it when it starts the download)
		NBSBookVolume first = book.vols != null && book.vols.size() > 0 ? book.vols.get(0) : null;
		charge.setSubscribeInfo(new SubscribeChapterInfo(start, book.id, book.name, first != null ? first.id : null,
				first != null ? first.name : null));
		charge.withoutCopyRightChapterDownload(Math.max(0, start - 1), count, book, fromReadDownload, cb);
	}

	/**
	 * Signs the user in before a purchase: the account of this device (quick account) when none
	 * is signed in; the user then buys again.
	 */
	public static void userLogin(final Context ctx) {
		if (!AndroidHardware.networkIsAvailable(ctx)) {
			ApplicationInfo.youNeedToOpenNet(ctx);
			return;
		}
		ToastHelper.show(ctx, R.string.charge_login_first);
		ApplicationInfo.nbsApi.autoLogin(ctx, "", new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				ToastHelper.show(ctx, R.string.charge_login_done);
			}

			@Override
			public void onFailed(NBSError error) {
				showErr(ctx, error);
			}
		});
	}

	/** Opens the recharge page with the user's balance (cash and reward coins). */
	public static void recharge(Context ctx) {
		NBSUserInfo user = AppManager.getInstance().getUserInfo();
		int balance = user != null ? user.cashBalance + user.couponBalance : 0;
		RechargeActivity.open(ctx, balance, null, 0);
	}

	/** Opens info (registered with BookInfoManager) or hands its path to cb. */
	private static void open(Context ctx, NBSBookInfo info, INBSApiCallback cb) {
		String path = prepare(info);
		if (path != null) {
			register(ctx, info);
		}
		done(ctx, path, cb);
	}

	private static void done(Context ctx, String path, INBSApiCallback cb) {
		if (path == null) {
			if (cb != null) {
				cb.onFailed(new NBSError(-1, "book"));
			}
		} else if (cb != null) {
			cb.onFinished(path);
		} else {
			openReader(ctx, path);
		}
	}

	/**
	 * Makes the book known (OnlineResource), writes its descriptor and returns the path of the
	 * chapter to open; null without a signed-in user.
	 */
	public static String prepare(NBSBookInfo info) {
		if (info == null || info.id == null || ApplicationInfo.nbsApi == null) {
			return null;
		}
		String user = ApplicationInfo.nbsApi.getUserName();
		if (user == null || user.length() == 0) {
			return null;
		}
		OnlineResource res = OnlineResourceFactory.getOnlineResource(info);
		res.user = user;
		String kotPath = OnlineResourceFactory.getKotPath(ApplicationInfo.appContext, user, info.name);
		OnlineResourceFactory.saveKot(res, kotPath);
		int index = info.vols != null && info.vols.size() > 0 ? Math.max(0, info.vols.get(0).index) : 0;
		try {
			ApplicationInfo.readBookId = Long.parseLong(info.id);
		} catch (NumberFormatException e) {
			ApplicationInfo.readBookId = -1;
		}
		return KJFileUrl.makePath(kotPath, Integer.toString(index));
	}

	/**
	 * Tells the online-book data manager of the book being opened and lets it load the chapter to
	 * open (from the .koc cache, else from the server), which the reader shows when it is there.
	 */
	private static void register(Context ctx, NBSBookInfo info) {
		BookInfoManager manager = BookInfoManager.getInstance();
		manager.saveBookInfo(info);
		manager.preLoadData(ctx, info);
	}

	/** Starts the reading screen on path (action VIEW, the path in the extra of that name). */
	public static void openReader(Context ctx, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(ctx, READER_CLASS);
		intent.putExtra(Intent.ACTION_VIEW, path);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
}
