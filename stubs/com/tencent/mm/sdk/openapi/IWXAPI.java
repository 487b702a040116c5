/*
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk; not served by any registry): the app's
 * handle on WeChat, made by WXAPIFactory. The stand-in never pays: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    /** Registers the app id with WeChat; false when WeChat is not installed. */
    boolean registerApp(String appId);

    /** The API level of the installed WeChat, 0 when it is not installed. */
    int getWXAppSupportAPI();

    /** Hands a payment to WeChat; false when it could not be handed over (nothing is paid then). */
    boolean sendReq(PayReq req);

    /** Reads a result WeChat sent back to the app's .wxapi.WXPayEntryActivity; false when the intent has none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
