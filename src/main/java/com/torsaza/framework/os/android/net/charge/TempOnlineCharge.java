/*
 * Fetches up to 200 chapters for temporary offline reading, then either downloads them or opens
 * the price page when they must be paid for. A chapter list sets isDefault, posts the download and
 * reports onFinished(null). Pay info opens the price page directly while defaultNum is still 200;
 * otherwise needToTips repeats the same request and opens the page from that answer. In
 * downChapterList, isDefault then decides whether util shows a fixed tips string, or flow tips
 * with the caller's completion listener.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

import java.util.ArrayList;

/**
 * 临时离线阅读获取200章
 **/
public class TempOnlineCharge extends XCharge {
    private final int maxChapter = 200;

    private int defaultNum = 200;
    private boolean isDefault = false;

    public TempOnlineCharge(Context ctx) {
        super(ctx);
    }

    /**
     * Only picks the branch taken on pay info; the count requested still comes from maxCount and
     * the 200 cap.
     */
    public void setDefaultNum(int defaultSize) {
        this.defaultNum = defaultSize;
    }

    public void onTempOnlineCharge(INBSApiCallback paymentComplete) {
        this.paymentComplete = paymentComplete;
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                if (null != data && data instanceof NBSChapterBatchListInfo) {
                    listInfo = (NBSChapterBatchListInfo) data;
                    // Set before downChapterList reads it. Nothing here resets it, so later calls
                    // on this instance keep it true.
                    isDefault = true;
                    downChapterList(listInfo.items);
                    // Called right after the download is posted, so the caller may hear of success
                    // before util starts.
                    if (TempOnlineCharge.this.paymentComplete != null) {
                        TempOnlineCharge.this.paymentComplete.onFinished(null);
                    }
                } else if (null != data && data instanceof NBSChapterBatchPayInfo) {
                    // With setDefaultNum(50), for example, pay info goes to needToTips instead of
                    // the price page.
                    if (defaultNum == 200) {// 默认情况下离线起阅
                        NBSChapterBatchPayInfo payInfo = (NBSChapterBatchPayInfo) data;
                        openPricePage(payInfo);
                    } else {
                        needToTips();
                    }
                } else {
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(ctx, err);
                    }
                });
            }
        };

        final WaitDialog dialog = new WaitDialog(ctx, true);
        // Caps the request at maxChapter: a maxCount of 350 asks for 200, and a maxCount of 120
        // asks for 120.
        int tempCount = maxCount >= maxChapter ? maxChapter : maxCount;
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(), mSubscribeInfo.getOrderID(), tempCount,
                true, null, true, null, null, null, null, cv, coid, rwy, 2, callback, dialog);

    }

    /**
     * <p>
     * 自己去弹出对话框
     * <p>
     */
    private void needToTips() {
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                if (null != data && data instanceof NBSChapterBatchPayInfo) {
                    NBSChapterBatchPayInfo payInfo = (NBSChapterBatchPayInfo) data;
                    openPricePage(payInfo);
                } else {
                    /**
                     * <p>
                     * 未知错误
                     * <p>
                     */
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(ctx, err);
                    }
                });
            }
        };

        final WaitDialog dialog = new WaitDialog(ctx, true);
        int tempCount = maxCount >= maxChapter ? maxChapter : maxCount;
        // Repeats the request from onTempOnlineCharge with the same count and arguments, and
        // expects pay info again.
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(), mSubscribeInfo.getOrderID(), tempCount,
                true, null, true, null, null, null, null, cv, coid, rwy, 2, callback, dialog);

    }

    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        /**
         * 属于离线下载的
         */
        if (null == util || null == mSubscribeInfo)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                final String loginName = ApplicationInfo.nbsApi.getUserName();
                util.setInital(loginName, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);
                // After a list response isDefault is true, so util shows the fixed batch tips and
                // gets no completion listener, since the caller was already told. When it is
                // false, flow tips are on and paymentComplete is passed.
                if (isDefault) {
                    util.setFlowTip(false);
                    util.setTipsId(R.string.charge_batch_down_tips_1);
                } else {
                    util.setFlowTip(true);
                }

                if (!isDefault)// 默认 只走起阅回掉
                    util.setCompleteListener(paymentComplete);
                util.start();
            }
        });
    }

}
