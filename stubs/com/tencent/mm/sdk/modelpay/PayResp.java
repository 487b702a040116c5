/*
 * Stand-in for the WeChat SDK's PayResp (com.tencent.mm.sdk; not served by any registry): the result
 * of one PayReq that the pay stand-in hands back through IWXAPI.handleIntent. It is unpaid
 * (ERR_USER_CANCEL) unless a test set the stand-in to paid (see openapi.WXAPIFactory).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    /** getType() of a payment result. */
    public static final int TYPE_PAY = 5;

    public String prepayId;

    @Override
    public int getType() {
        return TYPE_PAY;
    }
}
