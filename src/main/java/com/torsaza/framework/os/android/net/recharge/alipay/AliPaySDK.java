package com.torsaza.framework.os.android.net.recharge.alipay;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.net.recharge.api.Order;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import org.json.JSONArray;

/**
 * Alipay payment of a PayInfo. The app's order is asked of the server first (its tid becomes the
 * PayInfo's kingToken); the order would then be handed to the Alipay client library, which is not
 * part of this build. So no Alipay payment can be made here: the payment ends unpaid, the user is
 * told, and callback hears onFailed (the server's refusal, or the unavailable channel).
 */
public class AliPaySDK {
	/** Error code of a payment the Alipay channel could not make. */
	public static final int ERR_NOT_PAID = -201;

	private final Context mContext;
	private final PayInfo mPayInfo;
	private final INBSApiCallback mCallback;

	public AliPaySDK(Context context, PayInfo payInfo, INBSApiCallback callback) {
		mContext = context;
		mPayInfo = payInfo;
		mCallback = callback;
	}

	public void alipaySDKPay() {
		final WaitDialog wait = new WaitDialog(mContext, true);
		wait.setMessage(mContext.getString(R.string.progess_text1));
		wait.show();
		new Order(mContext).exOrderInfo(mPayInfo, new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				wait.hide();
				try {
					mPayInfo.kingToken = ((JSONArray) result).getJSONObject(0).getString("tid");
				} catch (Exception e) {
				}
				notPaid(new NBSError(ERR_NOT_PAID, R.string.alipay_not_available));
			}

			@Override
			public void onFailed(NBSError error) {
				wait.hide();
				notPaid(error);
			}
		}, null);
	}

	private void notPaid(NBSError error) {
		if (error.errMsgID != 0) {
			ToastHelper.show(mContext, error.errMsgID);
		} else {
			ToastHelper.show(mContext, error.errMsg);
		}
		if (mCallback != null) {
			mCallback.onFailed(error);
		}
	}
}
