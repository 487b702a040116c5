/*
 * Asks the NBS API whether a key is needed for the chapter after the subscription's current order
 * position, then reports the outcome to the caller's callback. The response can be pay info, a
 * JSON array whose fields are packed into a KeyInfo, or anything else, which shows a generic error
 * toast. The callback is kept in the inherited paymentComplete field. downChapterList later gives
 * that field to util as its completion listener, so downloadCacheKey must run first for the
 * listener to be set.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 获取key值 如果key值有错就重新获取key值
 * <p>
 **/
public class ChapterKeyCharge extends XCharge {

    public ChapterKeyCharge(Context ctx) {
        super(ctx);
    }

    /**
     * @param paymentComplete
     * @param silentDownload  true: 是否静默下载
     */
    public final void downloadCacheKey(INBSApiCallback paymentComplete, boolean silentDownload) {
        // Without subscription info there is no book, volume or order to ask about, so nothing is
        // requested and the callback is never called.
        if (null == mSubscribeInfo)
            return;

        int orderID = mSubscribeInfo.getOrderID();
        // Moves to the next order position, or falls back to 0 when adding one does not give a
        // positive number: 5 becomes 6 and -3 becomes 0. Integer.MAX_VALUE overflows to a negative
        // sum and also becomes 0.
        if ((orderID + 1) > 0) {
            orderID += 1;
        } else {
            orderID = 0;
        }

        // Stored in the field rather than captured, so a later call replaces the callback that
        // both the response handler and downChapterList use.
        this.paymentComplete = paymentComplete;
        final WaitDialog waitDialog = new WaitDialog(ctx, true);

        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                if (null != data && data instanceof NBSChapterBatchPayInfo) {
                    NBSChapterBatchPayInfo tempInfo = (NBSChapterBatchPayInfo) data;
                    // A silent request returns the pay info itself; otherwise the caller only gets
                    // a ReadingStopReason built with 1.
                    if (silentDownload) {// 静默下载才返回
                        if (ChapterKeyCharge.this.paymentComplete != null) {
                            ChapterKeyCharge.this.paymentComplete.onFinished(tempInfo);
                        }
                    } else {
                        if (ChapterKeyCharge.this.paymentComplete != null) {
                            ChapterKeyCharge.this.paymentComplete.onFinished(new ReadingStopReason(1));
                        }
                    }

                    // Runs after the callback in both modes, and the price page opens only for
                    // books that are not on the shelf.
                    if (!mSubscribeInfo.isInBookShelf()) {// 不在书架才弹出对话框
                        openChargeInfo(tempInfo);
                    }
                } else if (null != data && data instanceof JSONArray) {
                    try {
                        JSONArray array = (JSONArray) data;
                        // Only the first array element is read. An empty array or a missing field
                        // throws, the catch below swallows it, and the callback is not called.
                        JSONObject object = array.getJSONObject(0);

                        String vok = object.getString("vok");
                        int iamtpay = object.getInt("iamtpay");
                        int ivippay = object.getInt("ivippay");
                        int ifl = object.getInt("ifl");
                        String ifld = object.getString("ifld");

                        KeyInfo tempInfo = new KeyInfo();
                        tempInfo.setIamtpay(iamtpay);
                        tempInfo.setIfl(ifl);
                        tempInfo.setIfld(ifld);
                        tempInfo.setIvippay(ivippay);
                        tempInfo.setVok(vok);

                        if (ChapterKeyCharge.this.paymentComplete != null) {
                            if (silentDownload) {
                                ChapterKeyCharge.this.paymentComplete.onFinished(tempInfo);
                            } else {
                                ChapterKeyCharge.this.paymentComplete.onFinished(tempInfo);
                            }
                        }

                    } catch (Exception e) {
                    }

                } else {
                    // Null or any other type ends here, and the callback is not called.
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.hide();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(ctx, err);
                    }
                });
                // A failure always ends the caller's wait with a ReadingStopReason built with 3,
                // whether or not the request was silent.
                if (ChapterKeyCharge.this.paymentComplete != null) {
                    ChapterKeyCharge.this.paymentComplete.onFinished(new ReadingStopReason(3));
                }
            }
        };

        // A silent request passes no dialog to the API, so nothing is shown while it runs.
        WaitDialog dialog = silentDownload ? null : waitDialog;
        ApplicationInfo.nbsApi.checkNeedKey(ctx, mSubscribeInfo.getVolumeID(), Integer.toString(orderID), mSubscribeInfo.getBookID(), null, callback,
                dialog);
    }

    public final void openChargeInfo(NBSChapterBatchPayInfo info) {
        if (info != null) {
            openPricePage(info);
        }
    }

    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        // Both util and the subscription info are required; if either is missing, no download
        // starts.
        if (null == util || null == mSubscribeInfo)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                final String loginName = ApplicationInfo.nbsApi.getUserName();
                util.setInital(loginName, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);
                util.setFlowTip(true);
                util.setCompleteListener(paymentComplete);
                util.start();
            }
        });
    }

}
