/*
 * Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk; not served by any registry): the answer
 * WeChat hands back to the app, here by the pay stand-in (see openapi.WXAPIFactory). errCode
 * ERR_OK means paid; the stand-in answers ERR_USER_CANCEL (unpaid) unless a test set it to paid.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public static final int ERR_OK = 0;
    public static final int ERR_COMM = -1;
    public static final int ERR_USER_CANCEL = -2;

    public int errCode;
    public String errStr;

    public abstract int getType();
}
