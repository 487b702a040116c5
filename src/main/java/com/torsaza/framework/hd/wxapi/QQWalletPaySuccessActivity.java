/*
 * Handles the result URI delivered to this activity after a wallet payment: when it contains
 * "complete", it shows a completion toast, hands the PayInfo held statically by CallBackWapJSCatch
 * to the callback also held there, and then finishes.
 */
package com.torsaza.framework.hd.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.recharge.CallBackWapJSCatch;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.ui.activity.BaseActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

public class QQWalletPaySuccessActivity extends BaseActivity {

    public static final String TAG = QQWalletPaySuccessActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getDataString();
            handlePayResult(data);
        }
    }

    private void handlePayResult(String payResult) {
        Log.d(TAG, "pay result = " + payResult);
        // A null or empty result returns before finish(), so the activity stays open in that case.
        if (StringUtil.isEmpty(payResult)) return;
        if (payResult.contains("complete")) {
            ToastHelper.show(this, "支付完成");
            INBSApiCallback call = CallBackWapJSCatch.getCallBack();
            PayInfo payRequest = CallBackWapJSCatch.getPayInfo();
            // Either static holder may be unset, and then only the toast is shown.
            if (call != null && payRequest != null) {
                call.onFinished(payRequest);
            }
        }
        finish();
    }

}
