/*
 * Starts a batch chapter download from a menu. onClickBatchDownMenu asks the server for batch
 * chapter data for the current subscription and opens the price page with the reply.
 * downChapterList, when given a chapter list, sets up the shared download util on the handler and
 * starts it. The caller's callback is kept in paymentComplete, and downChapterList passes it to
 * the util as its completion listener.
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
 * 手动下载
 */
public class BatchDownMenuCharge extends XCharge {

    public BatchDownMenuCharge(Context context) {
        super(context);
    }

    /**
     * 开启下载
     * @param paymentComplete 下载完成回调
     */
    public void onClickBatchDownMenu(INBSApiCallback paymentComplete) {
        // Without subscription info nothing is requested and paymentComplete keeps its earlier
        // value.
        if (mSubscribeInfo != null) {
            this.paymentComplete = paymentComplete;
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    // Both reply types lead to the price page. A null reply or any other type
                    // shows the generic error tip.
                    if ((result != null) && (result instanceof NBSChapterBatchListInfo)) {
                        NBSChapterBatchListInfo info = (NBSChapterBatchListInfo) result;
                        openPricePage(info);
                    } else if ((result != null) && (result instanceof NBSChapterBatchPayInfo)) {
                        NBSChapterBatchPayInfo info = (NBSChapterBatchPayInfo) result;
                        openPricePage(info);
                    } else {
                        showTips(R.string.js_all_error);
                    }
                }

                @Override
                public void onFailed(NBSError err) {
                    // The error is shown through handler, so it runs on the handler's thread
                    // rather than on the thread that delivered the failure.
                    handler.post(new Runnable() {
                        public void run() {
                            showErr(ctx, err);
                        }
                    });
                }
            };
            WaitDialog dialog = new WaitDialog(ctx, true);
            // Caps the requested chapter count at 200. A maxCount of 350 sends 200; a maxCount of
            // 120 sends 120.
            int i = (maxCount >= 200) ? 200 : maxCount;
            ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
            		mSubscribeInfo.getOrderID(), i, true, null, true, null, null, null,
            		null, cv, coid, rwy, 0, callback, dialog);
        }
    }

    /**
     * 批量下载：传入章节列表，开启下载操作
     * @param list 批量下载章节列表
     * */
    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        // Does nothing if util or the subscription info is missing. Otherwise the setup is posted
        // to the handler and runs in this order: initialise the util with user, book and list,
        // turn the flow tip on, attach the listener, then start.
        if (util != null && mSubscribeInfo != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String userName = ApplicationInfo.nbsApi.getUserName();
                    util.setInital(userName, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);
                    util.setFlowTip(true);
                    // This is the callback stored by onClickBatchDownMenu, so if that method never
                    // ran, whatever paymentComplete held before is used.
                    util.setCompleteListener(paymentComplete);
                    util.start();
                }
            });
        }
    }
}
