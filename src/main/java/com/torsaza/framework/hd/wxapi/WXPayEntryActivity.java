package com.torsaza.framework.hd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.recharge.CallBackWapJSCatch;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * Where WeChat returns after a payment (the WeChat SDK starts "<package>.wxapi.WXPayEntryActivity").
 * The result goes to the payment waiting in CallBackWapJSCatch: paid, its callback gets the
 * PayInfo (the order is then confirmed with the server); cancelled or failed, the user is told and
 * the callback hears onFailed with WeChat's code.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, null);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == PayResp.TYPE_PAY) {
			INBSApiCallback callback = CallBackWapJSCatch.getCallBack();
			PayInfo payInfo = CallBackWapJSCatch.getPayInfo();
			CallBackWapJSCatch.reset();
			if (resp.errCode == BaseResp.ERR_OK) {
				ToastHelper.show(this, R.string.pay_wx_done);
				if (callback != null && payInfo != null) {
					callback.onFinished(payInfo);
				}
			} else {
				int msg = resp.errCode == BaseResp.ERR_USER_CANCEL ? R.string.pay_wx_cancel : R.string.pay_wx_failed;
				ToastHelper.show(this, msg);
				if (callback != null) {
					callback.onFailed(new NBSError(resp.errCode, msg));
				}
			}
		}
		finish();
	}
}
