/*
 * Checks the charge for downloading a book's chapters. onClickChapterCategory sends the order
 * position and book IDs to checkBookCharge. A batch pay reply is passed to the caller and opens
 * the price page, and an "ok" reply is passed straight to the caller. The same stored
 * paymentComplete callback becomes the util's completion listener when downChapterList starts a
 * chapter list download on the handler.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

import java.util.ArrayList;

/**
 * 全部章节下载 
 */
public class ChapterCategoryCharge extends XCharge {

    public ChapterCategoryCharge(Context context) {
        super(context);
    }

    /**
     * 点击全章下载
     * @param paymentComplete 支付及下载完成回调
     * */
    public void onClickChapterCategory(final INBSApiCallback paymentComplete) {
        // Without subscription info no request is made.
        if (mSubscribeInfo != null) {
            int i;
            int orderID = mSubscribeInfo.getOrderID();
            // The position sent is orderID plus one, floored at zero. For example, orderID 4 sends
            // "5", while orderID -1 or -7 sends "0".
            if (orderID + 1 > 0) {
                i = orderID + 1;
            } else {
                i = 0;
            }

            // Stored on the instance so the reply callback and downChapterList both reach the same
            // listener.
            this.paymentComplete = paymentComplete;

            // Only hidden here, in both onFinished and onFailed. It is also passed nowhere,
            // because checkBookCharge gets null as its last argument.
            final WaitDialog waitDialog = new WaitDialog(ctx, true);
            NBSApiCallback callback = new NBSApiCallback() {

                @Override
                public void onFinished(Object result) {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.hide();
                    }
                    
                    // The caller hears about the pay info before the price page opens.
                    // openChargeInfo ignores null, although info cannot be null here.
                    if ((result != null) && (result instanceof NBSChapterBatchPayInfo)) {
                        NBSChapterBatchPayInfo info = (NBSChapterBatchPayInfo) result;
                        if(ChapterCategoryCharge.this.paymentComplete != null) {
                            ChapterCategoryCharge.this.paymentComplete.onFinished(info);
                        }
                        openChargeInfo(info);
                    } else if ((result != null) && (result.equals("ok"))) {
                        if(ChapterCategoryCharge.this.paymentComplete != null) {
                            ChapterCategoryCharge.this.paymentComplete.onFinished("ok");
                        }
                    } else {
                        showTips(R.string.js_all_error);
                    }
                }

                @Override
                public void onFailed(final NBSError err) {
                    // The dialog is hidden right away, while the error display is posted to the
                    // handler.
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.hide();
                    }
                    
                    handler.post(new Runnable() {
                        public void run() {
                            showErr(ctx, err);
                        }
                    });
                }
            };
            // The arguments are the volume ID, the computed position as a string and the book ID,
            // plus the inherited cv, coid and rwy values.
            ApplicationInfo.nbsApi.checkBookCharge(ctx, mSubscribeInfo.getVolumeID(), 
                                                Integer.toString(i), mSubscribeInfo.getBookID(), null, cv, coid, rwy, callback, null);
        }
    }

    /**
     * 打开价格页面
     * @param info 支付信息
     */
    public final void openChargeInfo(NBSChapterBatchPayInfo info){
    	// A null info does nothing.
    	if(info != null){
    		openPricePage(info);
    	}
    }

    /**
     * 批量下载：传入章节列表，开启下载操作
     @param list 批量下载章节列表
     */
    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        // Needs both util and subscription info. Setup is posted in this order: initialise, flow
        // tip on, listener set to paymentComplete, then start.
        if (util != null && mSubscribeInfo != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String userName = ApplicationInfo.nbsApi.getUserName();
                    util.setInital(userName, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);
                    util.setFlowTip(true);
                    util.setCompleteListener(paymentComplete);
                    util.start();
                }
            });
        }
    }
}
