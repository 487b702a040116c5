package com.torsaza.framework.os.android.net.charge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.listener.OnDlgDimissListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.BuyInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;
import com.torsaza.framework.os.android.util.AppManager;

import java.util.ArrayList;

/**
 * Base of the chapter charges (key check, batch download, temporary offline reading, store
 * downloads). A charge starts from the chapter in mSubscribeInfo; the server answers either the
 * chapters that may be downloaded (NBSChapterBatchListInfo) or what must be paid
 * (NBSChapterBatchPayInfo). openPricePage shows either in the price dialog (ChapterDownDialog);
 * the user's choice comes back through completeNotify. For chapters to pay, the purchase is sent to
 * the server (downBatchChapter with the price, confirmed); the chapters then bought, or the ones
 * chosen from a free list, go to downChapterList, which each charge hands to its download util.
 * Payment itself happens on the server: a balance too low ends in the recharge page (the dialog
 * opens it), never in a purchase.
 */
public abstract class XCharge {
	private static final String ACTION_PRICE_PAGE_DONE = "com.torsaza.framework.charge.PRICE_PAGE_DONE";
	private static final String EXTRA_BUY = "buy";
	private static final String EXTRA_INFO = "info";
	private static final String CONFIRMED = "confirmed";
	/** The charge whose price page is open; completeNotify goes to it only. */
	private static XCharge pricePageOwner;

	protected Context ctx;
	protected Handler handler;
	protected SubscribeChapterInfo mSubscribeInfo;
	protected INBSApiCallback paymentComplete;
	protected ChapterDownloadUtil util;
	/** How many chapters a request may cover, from mSubscribeInfo (the server caps it at 200). */
	protected int maxCount;
	/** The store channel values passed back on downloads (from the store page). */
	protected String cv, coid, rwy;
	/** The chapters the server let download, last answered. */
	protected NBSChapterBatchListInfo listInfo;

	private NBSChapterBatchPayInfo payInfo;
	private OnDlgDimissListener dismissListener;
	private BroadcastReceiver priceReceiver;

	public XCharge(Context ctx) {
		this.ctx = ctx;
		this.handler = new Handler(Looper.getMainLooper());
		this.util = new ChapterDownloadUtil(ctx);
	}

	/** The chapter to start from; maxCount becomes its chapter count. */
	public void setSubscribeInfo(SubscribeChapterInfo info) {
		mSubscribeInfo = info;
		maxCount = info != null ? Math.max(1, info.getMaxCount()) : 0;
	}

	/** Told when the price dialog closes. */
	public void setDlgDismissListener(OnDlgDimissListener listener) {
		dismissListener = listener;
	}

	/** Downloads of books without copyright take their chapters by another server op. */
	protected void setCopyRight(boolean isWithCopyRight) {
		if (util != null) {
			util.setCopyRight(isWithCopyRight);
		}
	}

	/** A download started from the reading screen (no tips, no shelf jump). */
	protected void setfromReadDownload(boolean fromReadDownload) {
		if (util != null) {
			util.setFromReadDownload(fromReadDownload);
		}
	}

	/**
	 * Hands the chapters to download to the charge's util.
	 */
	protected abstract void downChapterList(ArrayList<OnlineResourceItem> list);

	/**
	 * The number of chapters the user chose to buy at once for book bid (ChargeRemember, num 0 when
	 * none), to cb.onFinished; dialog is hidden first.
	 */
	public void readDefaultDownloadNumber(final String bid, final INBSApiCallback cb, final IFeedbackUI dialog) {
		final ChargeRemember remember = ChargeRemember.load(ctx, ApplicationInfo.nbsApi.getUserName(), bid);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.hide();
				}
				if (cb != null) {
					cb.onFinished(remember);
				}
			}
		});
	}

	/** Chapters that may be downloaded: the dialog asks how many, at no cost. */
	protected void openPricePage(NBSChapterBatchListInfo info) {
		listInfo = info;
		showPricePage(null);
	}

	/** Chapters to pay for: the dialog shows the price and the balances. */
	protected void openPricePage(NBSChapterBatchPayInfo info) {
		if (mSubscribeInfo != null && info != null) {
			NBSUserInfo user = AppManager.getInstance().getUserInfo();
			mSubscribeInfo.setVip(user != null && user.vipday > 0);
			mSubscribeInfo.setiAmtPay(info.iamtpay);
			mSubscribeInfo.setFreeFlag(info.freeflag);
			mSubscribeInfo.setFreeDate(info.freedate);
		}
		showPricePage(info);
	}

	private void showPricePage(final NBSChapterBatchPayInfo info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
					return;
				}
				payInfo = info;
				listenPricePage();
				ChapterDownDialog dialog = new ChapterDownDialog(ctx);
				dialog.setInfo(info, mSubscribeInfo);
				dialog.setDismissListener(new OnDlgDimissListener() {
					@Override
					public void onDlgDismiss(boolean stopReading) {
						// Closed without a choice: nothing will come back.
						if (stopReading) {
							stopListening();
						}
						if (dismissListener != null) {
							dismissListener.onDlgDismiss(stopReading);
						}
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * The price dialog's answer: buy (true) the chapters of info, or give up (false). It goes to
	 * the charge whose price page is open.
	 */
	public static void completeNotify(Context ctx, boolean buy, BuyInfo info) {
		Intent intent = new Intent(ACTION_PRICE_PAGE_DONE);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra(EXTRA_BUY, buy);
		intent.putExtra(EXTRA_INFO, info);
		ctx.sendBroadcast(intent);
	}

	private void listenPricePage() {
		stopListening();
		pricePageOwner = this;
		priceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (pricePageOwner != XCharge.this) {
					stopListening();
					return;
				}
				stopListening();
				BuyInfo buy = (BuyInfo) intent.getSerializableExtra(EXTRA_INFO);
				if (intent.getBooleanExtra(EXTRA_BUY, false) && buy != null) {
					onBuy(buy);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_PRICE_PAGE_DONE);
		Context app = ctx.getApplicationContext();
		if (Build.VERSION.SDK_INT >= 33) {
			app.registerReceiver(priceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(priceReceiver, filter);
		}
	}

	private void stopListening() {
		if (priceReceiver != null) {
			try {
				ctx.getApplicationContext().unregisterReceiver(priceReceiver);
			} catch (IllegalArgumentException e) {
			}
			priceReceiver = null;
		}
		if (pricePageOwner == this) {
			pricePageOwner = null;
		}
	}

	/** Free chapters: the first canDownCount are downloaded. Paid ones are bought first. */
	private void onBuy(final BuyInfo buy) {
		if (mSubscribeInfo == null) {
			return;
		}
		if (payInfo == null) {
			if (listInfo != null) {
				ArrayList<OnlineResourceItem> chosen = new ArrayList<OnlineResourceItem>();
				for (int i = 0; i < listInfo.items.size() && i < buy.canDownCount; i++) {
					chosen.add(listInfo.items.get(i));
				}
				bought(chosen, buy);
			}
			return;
		}
		NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				if (result instanceof NBSChapterBatchListInfo) {
					listInfo = (NBSChapterBatchListInfo) result;
					showTips(R.string.charge_buy_success);
					bought(listInfo.items, buy);
				} else if (result instanceof NBSChapterBatchPayInfo) {
					// the price changed meanwhile: ask again
					openPricePage((NBSChapterBatchPayInfo) result);
				} else {
					showTips(R.string.js_all_error);
				}
			}

			@Override
			public void onFailed(final NBSError err) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showErr(ctx, err);
					}
				});
			}
		};
		ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
				mSubscribeInfo.getOrderID(), buy.canDownCount, true, buy.pmd, true, Integer.toString(buy.bookmoney),
				buy.pmid, buy.upmid, CONFIRMED, cv, coid, rwy, 0, callback, new WaitDialog(ctx, true));
	}

	/**
	 * Keeps the offline-reading rule on the chapters and the remembered count, gives the book's
	 * chapters as the reader holds them the keys of the bought ones (it reads on into them from the
	 * cache file, offline too), then downloads.
	 */
	private void bought(ArrayList<OnlineResourceItem> items, BuyInfo buy) {
		OnlineResource book = OnlineResourceFactory.findOnlineResource(mSubscribeInfo.getBookID());
		for (OnlineResourceItem item : items) {
			if (item.purchaseType != 1 && buy.cacheflag != 0) {
				item.flag = buy.cacheflag;
				item.dateTime = buy.dateTime;
			}
			OnlineResourceItem known = book != null ? book.getItem(item.index) : null;
			if (known != null && item.hasKey())
				known.setKey(item.key);
		}
		ChargeRemember remember = new ChargeRemember();
		remember.bookId = mSubscribeInfo.getBookID();
		remember.num = buy.isRemenberPay ? buy.canDownCount : 0;
		remember.save(ctx, ApplicationInfo.nbsApi.getUserName());
		downChapterList(items);
	}

	protected void showTips(final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastHelper.show(ctx, resId);
			}
		});
	}

	protected void showTips(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastHelper.show(ctx, msg);
			}
		});
	}
}
