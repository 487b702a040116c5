/*
 * Sends a prepared PayInfo to a payment route chosen by channalId. FastPay resets the shared
 * CallBackWapJSCatch state, then hands Alipay orders to AliPaySDK and WeChat orders to WXPay.
 * WXPay checks that WeChat is installed and new enough, asks the server for an order, and
 * sendPayReq then builds a PayReq from the first JSON object and stores the caller's callback with
 * the order in CallBackWapJSCatch. SZFPay fetches an inner order, keeps its tid as kingToken and
 * opens PayOSActivity. wxApi is created in WXPay and read in sendPayReq, so sendPayReq must only
 * run after WXPay has set it.
 */
package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.alipay.AliPaySDK;
import com.torsaza.framework.os.android.net.recharge.api.Order;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.PayOSActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySDk {
	private static final int SDK_PAY_FLAG = 1;
	private Context mContext;
	/**
	 * Created afresh on each WXPay call.
	 */
	private IWXAPI wxApi;

	public PaySDk(Context context) {
		this.mContext = context;
	}

	private void doszfPay(PayInfo payInfo) {
		// Channel 5 maps to type 3, 6 to 4, 7 to 5; any other channel falls back to 3.
		int payType = 3;
		if (payInfo.channalId != PayInfo.PAY_YI_DONG) {
			if (payInfo.channalId == PayInfo.PAY_LIANG_TONG) {
				payType = 4;
			} else if (payInfo.channalId == PayInfo.PAY_DIAN_XING) {
				payType = 5;
			}
		}
		Intent intent = PayOSActivity.getOtherIntent(mContext, payType,
				payInfo.kingToken, payInfo.bookMoney,
				payInfo.info);
		// When no intent is returned, nothing is started and no message is shown.
		if (intent != null){
			mContext.startActivity(intent);
		}	
	}

	private void getInnerOrder(final PayInfo oInfo,
			final NBSApiCallback callback) {
		new Order(this.mContext).exOrderInfo(oInfo, callback, null);
	}

	public void SZFPay(final PayInfo oInfo) {
		String str = this.mContext.getResources().getString(R.string.progess_text1);
		// The dialog is hidden in both callback branches before any further work.
		final WaitDialog wait = new WaitDialog(this.mContext, true);
		wait.setMessage(str);
		wait.show();
		getInnerOrder(oInfo, new NBSApiCallback() {

			public void onFailed(NBSError e) {
				wait.hide();
				showErr(PaySDk.this.mContext, e);
			}

			public void onFinished(Object obj) {
				wait.hide();
				try {
					// Expects a JSONArray whose first object has a tid; any other shape ends in
					// the catch block and a toast.
					JSONObject json = ((JSONArray) obj).getJSONObject(0);
					oInfo.kingToken = json.getString("tid");
					if (json.has("uid")) {
						// The uid is padded to nine characters before the operator page receives
						// it.
						oInfo.user_id = PayInfo.getUserId(json.getString("uid"));
					}
					PaySDk.this.doszfPay(oInfo);
				} catch (Exception e) {
					ToastHelper.show(PaySDk.this.mContext, "生成订单异常");
				}
			}
		});
	}

	public void AlipaySDKPay(final PayInfo payInfo,
			final INBSApiCallback callback) {
		new AliPaySDK(this.mContext, payInfo, callback).alipaySDKPay();
	}

	public void FastPay(final PayInfo oInfo, final INBSApiCallback callback) {
		// Clears the shared callback state before each new dispatch.
		CallBackWapJSCatch.reset();
		if (oInfo.channalId == PayInfo.PAY_ALIPAY) {
			AlipaySDKPay(oInfo, callback);
		} else if (oInfo.channalId == PayInfo.PAY_WX) {
			WXPay(oInfo, callback);
		} else if (oInfo.channalId == PayInfo.PAY_QQ_WALLET_PAY) {
		}
	}

	public void WXPay(final PayInfo payInfo, final INBSApiCallback inCallback) {
		if (payInfo != null) {
		    String str = mContext.getResources().getString(R.string.please_wait);
		    final WaitDialog wait = new WaitDialog(this.mContext, true);
		    wait.setMessage(str);
		    wait.show();
		    // The same application id is used to create the API object and to register it.
		    wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID");
		    wxApi.registerApp("YOUR_WX_APP_ID");
		    // A null launch intent means WeChat is absent; the user is told and no server request
		    // is made.
		    if(AndroidUtil.getlaunchIntent(mContext, "com.tencent.mm")==null){
		    	ToastHelper.show(mContext, mContext.getString(R.string.share_not_installed_wx));
		    	wait.hide();
		    	return;
		    }
		    // WeChat pay needs at least this SDK API level
		    boolean supportsPay = this.wxApi.getWXAppSupportAPI()>=0x22000001?true:false;
		    if (supportsPay) {
			      NBSApiCallback callback = new NBSApiCallback() {

					@Override
					public void onFinished(Object result) {
						try{
							Log.e("payTrace", "WXPay");
							// On success the request goes to WeChat first and the dialog closes
							// afterwards.
							sendPayReq((JSONArray)result, payInfo, inCallback);
			              wait.hide();
						}catch (Exception e) {
							 ToastHelper.show(mContext, "生成订单异常");
						}
						
					}

					@Override
					public void onFailed(NBSError e) {
						// Server failure shows the error and closes the dialog, and the payment
						// callback is not registered.
						showErr(mContext, e);
						wait.hide();
					}
				};
			      // bookMoney is sent as a whole number string, while totalFee comes from a
			      // double, so a money of 30 is sent as "30.0".
			      String bookMoney = Long.toString(payInfo.bookMoney);
			      String totalFee = String.valueOf(payInfo.money);
			      ApplicationInfo.nbsApi.getSMSTorsazaTid(mContext, PayInfo.PAY_WX, bookMoney, totalFee, callback, null,
			        payInfo.pmid);
		    }
		}
	}

	private void sendPayReq(final JSONArray array,
			final PayInfo payInfo,
			final INBSApiCallback inBSApiCallback) {
		JSONObject json = null;
		try {
			// Only the first element of the array is read.
			json = array.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PayReq payReq = new PayReq();
		try {
			// The tid becomes kingToken, which PaySubmit.checkRecharge sends to checkOrder when it
			// receives a PayInfo.
			payInfo.kingToken = json.getString("tid");
			payReq.appId = json.getString("appid");
			payReq.partnerId = json.getString("partnerid");
			payReq.prepayId = json.getString("prepayid");
			payReq.nonceStr = json.getString("noncestr");
			payReq.timeStamp = json.getString("timestamp");
			payReq.packageValue = json.getString("package");
			payReq.sign = json.getString("sign");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request goes to WeChat before the callback is stored.
		this.wxApi.sendReq(payReq);
		if (inBSApiCallback != null && payInfo != null) {
			// The callback is stored only when both it and the order are non-null.
			CallBackWapJSCatch.setCallBack(payInfo, inBSApiCallback);
		}
		Log.e("payTrace", "sendRequest:" + payReq);
		Log.e("payTrace", "sendRequest:" + payInfo.kingToken);
	}

	// Wraps a callback so that a finished payment also closes the recharge page
	private INBSApiCallback getFastBankCallback(
			final INBSApiCallback fastpaycallback) {
		// Only onFinished adds behaviour; every other method just forwards when the wrapped
		// callback is non-null.
		return new INBSApiCallback() {
			public void onFinished(Object result) {
				OnlineBookStoreActivity.sendCloseRechargeWap(mContext);
				if (fastpaycallback != null)
					fastpaycallback.onFinished(result);
			}

			public void onFailed(NBSError e) {
				if (fastpaycallback != null)
					fastpaycallback.onFailed(e);
			}

			public void onBinaryStream(Object stream) {
				if (fastpaycallback != null)
					fastpaycallback.onBinaryStream(stream);
			}

			public void onCancel(int code) {
				if (fastpaycallback != null)
					fastpaycallback.onCancel(code);
			}

			public void OnParse(Object data) {
				if (fastpaycallback != null)
					fastpaycallback.OnParse(data);
			}
		};
	}
}
