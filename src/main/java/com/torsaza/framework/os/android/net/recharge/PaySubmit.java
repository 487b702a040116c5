/*
 * Validates a recharge request from the UI, fills a PayInfo and passes it to PaySDk.FastPay. The
 * callback it supplies checks the order by its kingToken when the result is a PayInfo. After a
 * successful check, or at once for any other result, it broadcasts completion to the store page,
 * the chapter dialogs, ChargeVip and the optional listener. setApplyMemberData must be called
 * before onRecharge for a membership purchase, so that the member id travels in pmid.
 */
package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.ChargeVip;
import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;
import com.torsaza.framework.os.android.util.StringUtil;

public class PaySubmit {
	/**
	 * The *_ID constants are 1-based positions into PAY_CHANNAL, while CHANNALID_WXPAY equals
	 * PayInfo.PAY_WX.
	 */
	public static final int ALIPAY_ID = 2;
	public static final int BANK_ID = 1;
	public static final int CHANNALID_WXPAY = 14;
	private static final int GOODSNAME_MAX_LENTH = 32;
	public static final int QQPAY_ID = 5;
	public static final int TENPAY_ID = 3;
	public static final int WXPAY_ID = 4;
	/**
	 * Labels are read at index id - 1.
	 */
	private static final String[] PAY_CHANNAL = {"银行卡支付", "支付宝快捷支付", "财付通账号支付", "微信账号支付", "QQ钱包支付"};
	public RechargeInfo payChannal;
	public int channalId  = -1;
	private boolean isApplyMember;
	private int pmid;
	private Context mContext;
	private OnRechargeListener mRechargeListener;
	private Handler handler = new Handler();
	public String userId;

	public PaySubmit(Context context, String userId) {
		this.mContext = context;
		this.userId = userId;
	}

	private void checkRecharge(Object result) {
		// A null or non-PayInfo result skips the order check and notifies completion immediately.
		if ((result != null) && ((result instanceof PayInfo))) {
			Log.e("payTrace", "checkRecharge:" + ((PayInfo) result).kingToken);
			final WaitDialog waitDialog = new WaitDialog(this.mContext, true);
			waitDialog.show();
			final NBSApiCallback confirmCallback = new NBSApiCallback() {
				public void onFinished(Object data) {
					if (waitDialog != null)
						waitDialog.hide();
					finishNotify();
				}

				public void onFailed(NBSError e) {
					if (waitDialog != null)
						waitDialog.hide();
				}
			};
			// Only a finished check triggers finishNotify; a failed check just closes the dialog.
			ApplicationInfo.nbsApi.checkOrder(this.mContext, ((PayInfo) result).kingToken, confirmCallback, null);
		} else {
			finishNotify();
		}
	}

	/**
	 * Closes the recharge page first, then notifies the chapter dialogs, ChargeVip and finally the
	 * listener.
	 */
	private void finishNotify() {
		OnlineBookStoreActivity.sendCloseRechargeWap(this.mContext);
		ChapterDownDialog.completeForBookNotify(this.mContext);
		ChapterDownDialog.completeForVipNotify(this.mContext);
		ChargeVip.completeNotify(this.mContext);
		if (this.mRechargeListener != null)
			this.mRechargeListener.onRechargeComplete();
	}

	public void onRecharge(String goodsName, int channalId, int bookMoney,
			int money) {
		// A channel of zero or less shows the select-payment prompt; zero or negative money or
		// bookMoney shows the credit error instead.
		if (channalId <= 0) {
			ToastHelper
					.show(this.mContext, this.mContext.getString(R.string.select_pay_way));
		} else if ((money > 0) && (bookMoney > 0)) {
			NBSApiCallback callback = new NBSApiCallback() {
				public void onFinished(Object result) {
					PaySubmit.this.checkRecharge(result);
				}
			};
			String formattedUserId = null;
			formattedUserId = PayInfo.getUserId(this.userId);
			// An empty userId makes getUserId return null, and the method then returns without any
			// message.
			if (StringUtil.isEmpty(formattedUserId)){
				return;
			} 
			PayInfo payInfo = new PayInfo();
			if (StringUtil.isEmpty(goodsName)) {
				goodsName = this.mContext.getString(R.string.reacharge_goods_name);
			}
			// Names longer than GOODSNAME_MAX_LENTH (32) are cut to their first 32 characters.
			if (goodsName.length() > 32) {
				goodsName = goodsName.substring(0, 32);
			}
			payInfo.isfastPay = true;
			payInfo.info = goodsName;
			payInfo.money = money;
			payInfo.bookMoney = bookMoney;
			payInfo.user_id = formattedUserId;
			payInfo.channalId = channalId;
			// Channel 14 picks PAY_CHANNAL[3] and 16 picks PAY_CHANNAL[4]. Channels 1 to 5 pick
			// PAY_CHANNAL[channalId - 1], for example 2 picks index 1. Larger ids leave the name
			// null.
			if (channalId == CHANNALID_WXPAY){
				payInfo.channal = PAY_CHANNAL[WXPAY_ID -1];
			}else if (channalId == PayInfo.PAY_QQ_WALLET_PAY){
				payInfo.channal = PAY_CHANNAL[QQPAY_ID -1];
			}else{
				payInfo.channal = channalId <= PAY_CHANNAL.length ? PAY_CHANNAL[channalId - 1] : null;
			}
			
			// pmid is sent only for a membership purchase with a positive id.
			if ((this.isApplyMember) && (this.pmid > 0))
				payInfo.pmid = String.valueOf(this.pmid);
			PaySDk paySDk = new PaySDk(this.mContext);
			paySDk.FastPay(payInfo, callback);
		} else {
			ToastHelper.show(this.mContext,
					this.mContext.getString(R.string.credit_error));
		}
	}

	public void setApplyMemberData(boolean isApplyMember, int pmid) {
		this.isApplyMember = isApplyMember;
		this.pmid = pmid;
	}

	public void setOnRechargeListener(OnRechargeListener rechargeListener) {
		this.mRechargeListener = rechargeListener;
	}
}
