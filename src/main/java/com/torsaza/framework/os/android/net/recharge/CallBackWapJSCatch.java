package com.torsaza.framework.os.android.net.recharge;

import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;

/**
 * The payment waiting for a pay app's answer (WeChat, QQ wallet): the pay app returns to an
 * activity of its own (WXPayEntryActivity, QQWalletPaySuccessActivity), which hands the result to
 * the callback kept here. Only one payment waits at a time; reset drops it.
 */
public class CallBackWapJSCatch {
	private static INBSApiCallback callBack;
	private static PayInfo payInfo;

	public static synchronized void reset() {
		callBack = null;
		payInfo = null;
	}

	public static synchronized void setCallBack(PayInfo info, INBSApiCallback cb) {
		payInfo = info;
		callBack = cb;
	}

	public static synchronized INBSApiCallback getCallBack() {
		return callBack;
	}

	public static synchronized PayInfo getPayInfo() {
		return payInfo;
	}
}
