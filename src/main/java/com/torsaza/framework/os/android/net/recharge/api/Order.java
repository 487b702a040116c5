package com.torsaza.framework.os.android.net.recharge.api;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.recharge.PayInfo;

/**
 * Asks the server for the order of a payment (the app's own order, which the pay channel then
 * pays): channel, book coins, amount in yuan and, for a membership, its promotion id.
 * Result: the dt array whose first object holds the order (tid, uid, ...).
 */
public class Order {
	private final Context mContext;

	public Order(Context context) {
		mContext = context;
	}

	public void exOrderInfo(PayInfo payInfo, INBSApiCallback callback, IFeedbackUI ui) {
		ApplicationInfo.nbsApi.getSMSTorsazaTid(mContext, payInfo.channalId, Long.toString(payInfo.bookMoney),
				String.valueOf(payInfo.money), callback, ui, payInfo.pmid);
	}
}
