/*
 * Requests a batch of chapters for offline reading, starting at the subscription's order position,
 * and downloads them when the server returns a chapter list. The list is kept in the inherited
 * listInfo field, and its items go to util on the handler with flow tips off and tips id 0. A pay
 * info response is ignored, and any other result shows a generic error toast.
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
 * <p>
 * 离线阅读下载操作
 * <p>
 **/
public class OffOnlineDownloadCharge extends XCharge {
    /**
     * 离线阅读下载章节个数
     */
    private int defaultNum = 200;

    public OffOnlineDownloadCharge(Context ctx) {
        super(ctx);
    }

    /**
     * Affects only requests made after it is called; the count starts at 200.
     */
    public void setDefaultNum(int defaultSize) {
        this.defaultNum = defaultSize;
    }

    public void onOffOnlineReadDown(INBSApiCallback paymentComplete) {
        // No request is sent without subscription info.
        if (null == mSubscribeInfo)
            return;

        this.paymentComplete = paymentComplete;
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                // A chapter list starts the download. Pay info matches neither branch and is
                // dropped without a message.
                if (null != data && data instanceof NBSChapterBatchListInfo) {
                    listInfo = (NBSChapterBatchListInfo) data;
                    downChapterList(listInfo.items);
                } else if (null == data || !(data instanceof NBSChapterBatchPayInfo)) {
                    // 需要付费时不做处理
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

        // Passes defaultNum as the chapter count, and 1 where TempOnlineCharge passes 2.
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
                mSubscribeInfo.getOrderID(), defaultNum, true, null, true, null, null, null, null, cv, coid, rwy, 1, callback,
                dialog);
    }

    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        /**
         * 属于离线下载的
         */
        if (null == util || null == mSubscribeInfo)
            return;

        // Runs on the handler: util receives the login name, book and chapter list before start,
        // and no completion listener is set here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String loginName = ApplicationInfo.nbsApi.getUserName();
                util.setInital(loginName, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);
                util.setFlowTip(false);
                util.setTipsId(0);
                util.start();
            }
        });
    }

}
