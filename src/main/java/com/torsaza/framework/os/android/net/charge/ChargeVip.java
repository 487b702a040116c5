/*
 * Buys a VIP card through CheckPromotionCharge.getVip. When the balance falls short, it opens the
 * recharge screen and waits for a broadcast to try again. A result of "ok" reports success with
 * onFinished(null), and any other result is taken as payment info and starts the recharge path.
 * The receiver registered on that path handles two actions: the recharge action unregisters it and
 * repeats the purchase with the stored card price, while the close action only unregisters it.
 * completeNotify sends the recharge broadcast that resumes the purchase.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSVipCardPrice;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;

public class ChargeVip {

    /**
     * Both actions go out through sendBroadcast, so every receiver registered for them hears them,
     * not only this instance's.
     */
    private static final String PAY_VIP_RECHARGE = "com.torsaza.payvip.recharge";
    private static final String COLSE_PAY_VIP_RECHARGE = "com.torsaza.payvip.close";
    private BroadcastReceiver receiver;
    CheckPromotionCharge obtainPromotion;
    private Context ctx;
    /**
     * 支付成功 callback 或者 取消支付的 error
     */
    private INBSApiCallback vipCallback;
    /**
     * Kept so that a retry after recharging can repeat getVip with the same card.
     */
    private NBSVipCardPrice vp;

    public ChargeVip(Context context) {
        this.ctx = context;
        obtainPromotion = new CheckPromotionCharge(ctx);
    }

    /**
     * 开始订阅vip
     *
     * @param vp
     * @param callback
     */
    public void onCharge(NBSVipCardPrice vp, INBSApiCallback callback) {
        this.vp = vp;
        this.vipCallback = callback;
        onObainVip();
    }

    private void onObainVip() {
        NBSApiCallback callback = new NBSApiCallback() {

            @Override
            public void onFinished(Object data) {
                if ("ok".equals(data)) {// 成功
                    if (vipCallback != null) {
                        vipCallback.onFinished(null);
                    }
                } else {// failed
                    // CheckPromotionCharge passes only "ok" or an NBSBookPaymentInfo to
                    // onFinished, so this cast holds for its results.
                    NBSBookPaymentInfo info = (NBSBookPaymentInfo) data;
                    new Thread() {
                        @Override
                        public void run() {
                            // First closes any receiver left waiting from an earlier attempt. It
                            // then sleeps so the close broadcast is delivered before the new
                            // receiver registers; the new receiver also matches the close action
                            // and would otherwise unregister itself.
                            closeNotify(ctx);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            onRegister(PAY_VIP_RECHARGE);
                        }
                    }.start();
                    // Cash and coupon balances are added, so 30 cash and 20 coupon open the
                    // recharge screen with 50.
                    int balance = info.cashBalance + info.couponBalance;
                    RechargeActivity.open(ctx, balance, vp.pnm, info.cash);

                }
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
                if (vipCallback != null) {
                    vipCallback.onFailed(err);
                }
            }
        };

        obtainPromotion.setCallBack(callback);
        // atid and pmid arrive as strings and must parse as longs, or parseLong throws.
        obtainPromotion.getVip(Long.parseLong(vp.atid), Long.parseLong(vp.pmid), vp.pnm);
    }

    private void onRegister(String rechargeAction) {
        // Drops the previous receiver before registering a new one, and swallows any exceptions or
        // errors from unregistering.
        if (receiver != null) {
            try {
                ctx.unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {

            } catch (Error error) {

            }
        }
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null && COLSE_PAY_VIP_RECHARGE.equals(action)) {
                        ctx.unregisterReceiver(receiver);
                        receiver = null;
                    } else {
                        // Unregisters before retrying, so a second recharge broadcast cannot start
                        // another purchase through this receiver.
                        if (receiver != null && PAY_VIP_RECHARGE.equals(action))
                            try {
                                ctx.unregisterReceiver(receiver);
                                receiver = null;
                            } catch (Exception e) {

                            } catch (Error error) {

                            }

                        if (PAY_VIP_RECHARGE.equals(action)) {
                            onObainVip();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(rechargeAction);
        filter.addAction(COLSE_PAY_VIP_RECHARGE);
        ctx.registerReceiver(receiver, filter);
    }

    public static void completeNotify(Context ctx) {
        Intent intent = new Intent(PAY_VIP_RECHARGE);
        ctx.sendBroadcast(intent);
    }

    private void closeNotify(Context ctx) {
        Intent intent = new Intent(COLSE_PAY_VIP_RECHARGE);
        ctx.sendBroadcast(intent);
    }

}
