/*
 * Looks up a promotion for a pair of ids and, if the account's cash covers it, confirms the
 * purchase with a second doPromotion call. getPromotion and getVip store the ids, plus a name
 * capped at 15 characters, in fields that both requests read, then either start login or send the
 * query. Without a login, only ChargeCenter.userLogin runs and no query is sent, so the caller has
 * to call again afterwards. A short balance hands the payment info back to the caller's callback.
 * A confirmed purchase sends "ok", and failures go to onFailed along with an error dialog.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;
import android.os.Handler;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 查询优惠活动
 **/
public class CheckPromotionCharge {

    private Context mContext;
    private static final String CONFIRMED = "confirmed";// 同意交易
    private static final String CANCELED = "canceled";// 取消交易
    /**
     * Read by both acqiurePromotion and onConfirmBuy, so a new get call made before a purchase
     * finishes changes the ids that get confirmed.
     */
    private long pmid, atid;// 交易id 优惠公告id
    private String promotionName;// 优惠公告名字

    private Handler handler;
    private INBSApiCallback chargeCallback;
    private boolean isVip;
    private boolean isFast;

    public CheckPromotionCharge(Context paramContext) {
        this.mContext = paramContext;
        // Handler() binds to the Looper of the thread running this constructor, and toasts and
        // error dialogs are later posted there; that thread must have a Looper.
        this.handler = new Handler();
    }

    /**
     * Must be set before getPromotion or getVip, because results reach the caller only through it.
     */
    public void setCallBack(INBSApiCallback chargeCallback) {
        this.chargeCallback = chargeCallback;
    }

    /**
     * @param atid 公告id
     * @param pmid 交易id
     * @param promotionName 公告名称 最多保留15位
     */
    public final void getPromotion(long atid, long pmid, String promotionName, boolean isFast) {
        this.pmid = pmid;
        this.atid = atid;
        this.isFast = isFast;
        this.promotionName = promotionName;

        // A name longer than 15 characters keeps only its first 15, so a 20-character name keeps
        // indices 0 to 14.
        if (!StringUtil.isEmpty(promotionName) && promotionName.length() > 15)
            this.promotionName = this.promotionName.substring(0, 15);
        if (!ApplicationInfo.nbsApi.isAccountLogin()) {
            UserLogin();
        } else {
            acqiurePromotion();
        }
    }

    /**
     * 购买vip
     *
     * @param atid 公告id
     * @param pmid 交易id
     * @param promotionName 公告名称
     */
    public final void getVip(long atid, long pmid, String promotionName) {
        this.pmid = pmid;
        this.atid = atid;

        this.promotionName = promotionName;
        this.isVip = true;

        if (!StringUtil.isEmpty(promotionName) && promotionName.length() > 15)
            this.promotionName = this.promotionName.substring(0, 15);
        if (!ApplicationInfo.nbsApi.isAccountLogin()) {
            UserLogin();
        } else {
            acqiurePromotion();
        }
    }

    private final void UserLogin() {
        /**
         * <p>
         * 账号未登录: 先登录
         * <p>
         */

        ChargeCenter.userLogin(mContext);
    }

    private void acqiurePromotion() {
        final WaitDialog dialog = new WaitDialog(mContext, true);

        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                if (null != data && data instanceof NBSBookPaymentInfo) {
                    NBSBookPaymentInfo info = (NBSBookPaymentInfo) data;

                    // Only cashBalance is compared: a cashBalance of 40 against a cash price of 50
                    // hands the info back, while 50 against 50 goes on to confirm.
                    if (info.cashBalance < info.cash) {// 账户余额不足
                        if (chargeCallback != null) {
                            chargeCallback.onFinished(info);
                        }
                    } else {// 账户余额充足 确认购买
                        onConfirmBuy();
                    }

                } else if (null != data && data instanceof String) {
                    // A String result is only shown as a toast, and the callback is not called.
                    String msg = (String) data;
                    showTips(msg);
                } else {
                    showTips(R.string.js_buy_s);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                // The caller hears of the failure before the error dialog is posted.
                if (chargeCallback != null) {
                    chargeCallback.onFailed(err);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(mContext, err);
                    }
                });
            }
        };
        ApplicationInfo.nbsApi.doPromotion(mContext, Long.toString(atid), Long.toString(pmid), null, null, null, callback,
                dialog);
    }

    /**
     * 发送确定购买
     */
    private void onConfirmBuy() {
        final WaitDialog dialog = new WaitDialog(mContext, true);
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                String msg = (String) data;
                showTips(msg);
                if (chargeCallback != null) {
                    // ChargeVip checks for this exact string to treat the purchase as done.
                    chargeCallback.onFinished("ok");
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (chargeCallback != null) {
                    chargeCallback.onFailed(err);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(mContext, err);
                    }
                });
            }
        };

        // Sends the same ids as the query, now with CONFIRMED and "amt".
        ApplicationInfo.nbsApi.doPromotion(mContext, Long.toString(atid), Long.toString(pmid), CONFIRMED, "amt", null, callback, dialog);
    }

    /**
     * Toasts go through the handler, so they show on its thread whichever thread delivered the
     * result.
     */
    private void showTips(final int mesg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show(mContext, mesg);
            }
        });
    }

    private void showTips(final String mesg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show(mContext, mesg);
            }
        });
    }
}
