/*
 * Stand-in for the WeChat SDK's PayReq (com.tencent.mm.sdk; not served by any registry): a payment
 * request as the app's server order fills it in (PaySDk.sendPayReq). The pay stand-in checks that
 * every field is there; it never pays (see openapi.WXAPIFactory).
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;

    /** Whether every field a payment needs is filled in. */
    public boolean checkArgs() {
        return notEmpty(appId) && notEmpty(partnerId) && notEmpty(prepayId) && notEmpty(nonceStr)
                && notEmpty(timeStamp) && notEmpty(packageValue) && notEmpty(sign);
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    @Override
    public String toString() {
        return "PayReq[appId=" + appId + ", partnerId=" + partnerId + ", prepayId=" + prepayId + "]";
    }
}
