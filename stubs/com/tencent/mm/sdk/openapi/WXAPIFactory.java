/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk; not served by any registry) and the
 * WeChat app behind it: a plain pay stand-in that answers unpaid.
 *
 * createWXAPI gives an IWXAPI that sees WeChat as installed when the package "com.tencent.mm" is.
 * sendReq checks the app id was registered and the PayReq is complete, then plays WeChat's answer:
 * it starts the app's own "<package>.wxapi.WXPayEntryActivity" (when the app declares one) with a
 * PayResp whose errCode is BaseResp.ERR_USER_CANCEL, i.e. unpaid, and which the activity reads with
 * handleIntent. Without that activity it returns false and nothing is paid.
 *
 * Test switch: setPaidForTest(true) makes the answers ERR_OK (paid). Only test code may call it;
 * it throws unless running under Robolectric (Build.FINGERPRINT "robolectric"), and a test must
 * set it back to false when done.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** The API level this stand-in plays: high enough for payments (PaySDk asks for 0x22000001). */
    static final int STAND_IN_API_LEVEL = 0x22000001;
    static final String EXTRA_ERR_CODE = "_wxapi_standin_errcode";
    static final String EXTRA_ERR_STR = "_wxapi_standin_errstr";
    static final String EXTRA_PREPAY_ID = "_wxapi_standin_prepayid";

    private static volatile boolean paidForTest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                appId);
    }

    /** TESTS ONLY: true makes the stand-in answer paid. Throws outside Robolectric. */
    public static void setPaidForTest(boolean paid) {
        if (!"robolectric".equals(Build.FINGERPRINT)) {
            throw new IllegalStateException("the WeChat pay stand-in can be set to paid by tests only");
        }
        paidForTest = paid;
    }

    private static final class StandInApi implements IWXAPI {
        private final Context context;
        private final String appId;
        private String registeredAppId;

        StandInApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        private boolean weChatInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp(String id) {
            if (!weChatInstalled() || id == null || (appId != null && !appId.equals(id))) {
                return false;
            }
            registeredAppId = id;
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return weChatInstalled() ? STAND_IN_API_LEVEL : 0;
        }

        @Override
        public boolean sendReq(PayReq req) {
            if (req == null || registeredAppId == null || !weChatInstalled() || !req.checkArgs()) {
                return false;
            }
            ComponentName entry = new ComponentName(context.getPackageName(),
                    context.getPackageName() + ".wxapi.WXPayEntryActivity");
            try {
                context.getPackageManager().getActivityInfo(entry, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false; // nowhere to hand the result back: nothing is paid
            }
            boolean paid = paidForTest;
            Intent result = new Intent().setComponent(entry)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_ERR_CODE, paid ? BaseResp.ERR_OK : BaseResp.ERR_USER_CANCEL)
                    .putExtra(EXTRA_ERR_STR, paid ? "" : "payment not made (pay stand-in)")
                    .putExtra(EXTRA_PREPAY_ID, req.prepayId);
            context.startActivity(result);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            handler.onResp(resp);
            return true;
        }
    }
}
