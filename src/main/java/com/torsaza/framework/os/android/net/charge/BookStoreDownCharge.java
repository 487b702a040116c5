package com.torsaza.framework.os.android.net.charge;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 图书下载处理
 */
public class BookStoreDownCharge extends XCharge {
    /**
     * Limit on books downloading at once. The checks use >=, so when 5 books are in progress a new
     * request is refused with a tip.
     */
    private static int MAX_DOWN_COUNT = 5; //最大同时下载本数
    /**
     * Overwritten by setDefaultNum and by the "count" value of the JSON order. It is capped at 200
     * when the request is sent.
     */
    private int defaultNum = 200; //默认下载章节数
    private String bookName;
    private String userName;
    /**
     * Both flags are written by the overriding setters below, which also copy them into util when
     * it exists.
     */
    public boolean fromReadDownload = false;//是否阅读页面下载图书
    public boolean isWithCopyRight = false;//是否有版权
    /**
     * Caller callback saved by withoutCopyRightChapterDownload. The completion callback in
     * downChapterList calls it with null, but only when fromReadDownload is true.
     */
    NBSApiCallback nbsApiCallback;

    public BookStoreDownCharge(Context context) {
        super(context);
        // The user name is read once here and used by autoAddDB. downChapterList reads the name
        // again when it runs.
        userName = ApplicationInfo.nbsApi.getUserName();
    }
    
    /**
     * @param bookName the bookName to set
     */
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    /**
     * @param defaultNum the defaultNum to set
     */
    public void setDefaultNum(int defaultNum) {
        this.defaultNum = defaultNum;
    }
    
    /**
     * Requests count volumes starting at index + 1, converts them to items and starts the
     * download. The caller's callback is only used after a download begun from the reading page
     * completes.
     */
    public void withoutCopyRightChapterDownload(int index, int count, final NBSBookInfo bookInfo, final boolean fromReadDownload,NBSApiCallback nbsApiCallback) {
        // A book already downloading returns at once. Only a request from outside the reading page
        // shows the tip and pops the activity stack back to Home2Activity.
        if(ChapterDownloadUtil.bookIsDownloading(bookInfo.id)){
            Log.i("chargelog", "------------------图书下载中--------------------");
            if(!fromReadDownload){
                String s = String.format(ctx.getString(R.string.charge_batch_down_tips_4), bookName);
                ToastHelper.show(ctx, s);
                //界面回到书架
                ActivityStack.getInstance().popAllActivityUntilCls(Home2Activity.class);
                AppManager.getInstance().isFromSearchWapActivity = true;
            }
            return;
        } else if (ChapterDownloadUtil.downBookNums() >= MAX_DOWN_COUNT){
            String tips = ctx.getString(R.string.charge_batch_down_tips_5);
            ToastHelper.show(ctx, tips);
            return;
        }
        // Stored before the request, so the completion callback in downChapterList can reach it
        // later.
        this.nbsApiCallback = nbsApiCallback;
        // The wait dialog is created only for a SearchWapActivity context outside the reading
        // page. onFailed hides it through the same activity field.
        if (!fromReadDownload && ctx instanceof SearchWapActivity) {
            ((SearchWapActivity)ctx).waitDialog = new WaitDialog(ctx, true);
            ((SearchWapActivity)ctx).waitDialog.setMessage("下载准备中，请稍后...");
            ((SearchWapActivity)ctx).waitDialog.show();
        }
        NBSApiCallback callback = new NBSApiCallback() {

            @Override
            public void onFinished(Object result) {
                // A null result only produces this toast; the branch below needs a non-null
                // NBSBookVolumeSet, so nothing is downloaded.
                if(result == null){
                    Toast.makeText(ctx, "下载请求章节成功，返回为null", Toast.LENGTH_SHORT).show();
                }
                if ((result != null) && (result instanceof NBSBookVolumeSet)) {
                    NBSBookVolumeSet volList = (NBSBookVolumeSet) result;
                    ArrayList<OnlineResourceItem> list = new ArrayList<OnlineResourceItem>();
                    // Copies each volume's id, index and name into an item, keeping the server's
                    // order. An empty set gives an empty list.
                    for (int volumeIndex = 0; volumeIndex < volList.size(); volumeIndex++) {
                        OnlineResourceItem item = new OnlineResourceItem();
                        NBSBookVolume volume = volList.get(volumeIndex);
                        item.id = volume.id;
                        item.index = volume.index;
                        item.title = volume.name;
                        list.add(item);
                    }
                    autoAddDB(bookInfo, true);
                    setCopyRight(true);
                    setfromReadDownload(fromReadDownload);
                    downChapterList(list);
                    if(!fromReadDownload){
                    	// Saving the bought chapters runs on its own thread so that storage work
                    	// does not hold up the callback. It is skipped for downloads from the
                    	// reading page.
                    	new Thread(){
                    		public void run() {
                    			String userName = ApplicationInfo.nbsApi.getUserName();
                    			StorageService.instance().insertBoughtChapters(bookInfo.id, userName, volList, true);
                    		}
                    	}.start();
                    }
                }
            }

            @Override
            public void onFailed(NBSError e) {
                // The message depends on the caller. SearchWapActivity also has its wait dialog
                // hidden, Home2Activity gets a reading hint, and any other context shows nothing.
                if (ctx instanceof SearchWapActivity) {
                    if (((SearchWapActivity)ctx).waitDialog != null && ((SearchWapActivity)ctx).waitDialog.isShowing()) {
                        ((SearchWapActivity)ctx).waitDialog.hide();
                    }
                    Toast.makeText(ctx, "下载请求章节失败", Toast.LENGTH_SHORT).show();
                } else if(ctx instanceof Home2Activity){
                    Toast.makeText(ctx, "当前要阅读章节不存在，请开启网络阅读", Toast.LENGTH_SHORT).show();
                }

            }

        };
        // The offset is sent one higher as a string: index 0 is sent as "1" and index 9 as "10".
        ApplicationInfo.nbsApi.getBookVolumeList(ctx, bookInfo.id, Integer.toString((index + 1)), "1",
                Integer.toString(count), null, null, null, callback, null);
    }

    /**
     * 依据json数据的到数据并下载
     * @param json json数据
     * @param bookInfo 图书信息
     * */
    public void onBookStoreBKDetailDown(final String json, final NBSBookInfo bookInfo) {
        // Empty JSON stops before parsing.
        if (StringUtil.isEmpty(json)) {
            showTips("json数据错误");
            return;
        }

        String bid;
        String svid;
        // Any missing key or wrong type among bid, oid, svid, count, bn and isFree throws and ends
        // in the "json数据异常" tip. cv, coid and rwy are optional and keep their earlier values when
        // absent.
        try {
            JSONObject object = new JSONObject(json);
            bid = object.getString("bid");
            object.getInt("oid");
            svid = object.getString("svid");
            defaultNum = object.getInt("count");
            bookName = object.getString("bn");
            bookName = URLDecoder.decode(bookName);
            int isFree = object.getInt("isFree");
            if (object.has("cv")) {
                cv = object.getString("cv");
            }

            if (object.has("coid")) {
                coid = object.getString("coid");
            }

            if (object.has("rwy")) {
                rwy = object.getString("rwy");
            }

            // An isFree of 0 is rejected. Any other value goes on to build the subscription info.
            if (isFree == 0) {
                showTips("json数据异常");
                return;
            }
            // mSubscribeInfo supplies the book ID later, when downChapterList initialises the
            // util.
            mSubscribeInfo = new SubscribeChapterInfo(0, bid, bookName, svid, null);
        } catch (Exception e) {
            showTips("json数据异常");
            return;
        }

        // The checks run in order: empty bid, then the book already downloading, then the limit on
        // concurrent books. The first one that matches shows its tip and returns.
        if (StringUtil.isEmpty(bid)) {
            showTips("json数据错误");
            return;
        } else if (ChapterDownloadUtil.bookIsDownloading(bid)){
            Log.i("chargelog", "------------------图书下载中--------------------");
            String downTips = String.format(ctx.getString(R.string.charge_batch_down_tips_4), bookName);
            ToastHelper.show(ctx, downTips);
            return;
        } else if (ChapterDownloadUtil.downBookNums() >= MAX_DOWN_COUNT){
            String tips = ctx.getString(R.string.charge_batch_down_tips_5);
            ToastHelper.show(ctx, tips);
            return;
        }
        NBSApiCallback callback = new NBSApiCallback() {
            public void onFinished(Object result) {
                // A List reply is the chapter list. The book is added to the shelf as a cloud
                // book, then the download starts.
                if ((result != null) && (result instanceof List)) {
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                	ArrayList<OnlineResourceItem> list = (ArrayList) result;
                    autoAddDB(bookInfo, false);
                    downChapterList(list);
                } else if ((result != null) && (result instanceof NBSChapterBatchPayInfo)) {
                    showTips(R.string.js_all_error);
                } else {
                    showTips(R.string.js_all_error);
                }
            }

            public void onFailed(final NBSError err) {
                // The error is shown through handler, which runs it on the handler's thread.
                handler.post(new Runnable() {
                    public void run() {
                        showErr(ctx, err);
                    }
                });
            }
        };
        WaitDialog dialog = new WaitDialog(ctx, true);
        // Same cap as the menu download: a count of 350 requests 200 chapters, a count of 80
        // requests 80.
        int i = (defaultNum >= 200) ? 200 : defaultNum;
        ApplicationInfo.nbsApi.downBatchChapter(ctx, bid, svid, 0, i, false, null, false, null, null, null, null, cv, coid, rwy, 0, callback, dialog);
    }

    /**
     * 设置是否有版权
     */
    @Override
    protected void setCopyRight(boolean isWithCopyRight){
        // The field is always set. util is updated only if it already exists, so a util created
        // later does not get this value from here.
        this.isWithCopyRight = isWithCopyRight;
        if(util != null){
            util.setCopyRight(isWithCopyRight);
        }
    };
    
    /**
     * 阅读页下载图书
     */
    @Override
    protected void setfromReadDownload(boolean fromReadDownload){
        // Same pattern as setCopyRight: the field is kept, and the value is mirrored into util
        // when present.
        this.fromReadDownload = fromReadDownload;
        if(util != null){
            util.setFromReadDownload(fromReadDownload);
        }
    };

    /**
     * 批量下载：传入章节列表，开启下载操作
     * @param list 批量下载章节列表
     * */
    @Override
	protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        // Without util nothing happens. The completion listener is set right away, while
        // initialisation and start are posted to the handler.
        if (util != null) {
            NBSApiCallback completeCallback = new NBSApiCallback() {
                
                @Override
                public void onFinished(Object result) {
                    // A download started outside the reading page ends with a "downloaded" toast
                    // naming the book. A reading-page download instead calls the saved caller
                    // callback with null, if there is one.
                    if (!fromReadDownload) {
                        String s = String.format(ctx.getString(R.string.charge_batch_down_tips_3), bookName);
                        ToastHelper.show(ctx, s);
                    }else if(nbsApiCallback!=null){
                        nbsApiCallback.onFinished(null);
                    }
                }
            };
            util.setCompleteListener(completeCallback);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String userName = ApplicationInfo.nbsApi.getUserName();
                    // The book ID comes from mSubscribeInfo, while the title comes from this
                    // class's bookName field.
                    util.setInital(userName, mSubscribeInfo.getBookID(), bookName, list);
                    util.setTipsId(R.string.charge_batch_down_tips_2);
                    util.setFlowTip(false);
                    util.start();
                }
            });
        }
    }

    /**
     * 一般性自动加入书籍到书架
     * @param info 图书信息
     * @param withoutCopyRight 是否无版权图书
     */
    private void autoAddDB(NBSBookInfo info, boolean withoutCopyRight) {
    	// Runs only when the user has no net mark for the book. info.id must parse as a long, or
    	// parseLong throws NumberFormatException.
    	if(StorageService.instance().getBookNetMark(userName, Long.parseLong(info.id)) == null){
    		SyncUtil.getInstance().setIsNeedRefresh(true);
    		new BookNetMark();
    		// The local path is the book's kot path joined with "0", and it backs a new BookUrl
    		// with an empty last-read bookmark and a fresh time.
    		String kotPath = OnlineResourceFactory.getKotPath(ctx, userName, bookName);
    		OnlineResource onlineResource = OnlineResourceFactory.getOnlineResource(info);
    		String path = KJFileUrl.makePath(kotPath, Integer.toString(0));
    		BookUrl url = new BookUrl(path);
    		url.lastReadBmc = new BookmarkWithContent();
    		url.initTime();
    		// The flag picks the add routine. The volume-list path passes true, and the JSON order
    		// path passes false for a cloud book.
    		if(withoutCopyRight){
    		    SyncUtil.addWithoutCopyrightBook(url, onlineResource, ctx, 0, true, null);
    		}else{
    		    SyncUtil.addCloudBook(url, onlineResource, ctx, true, null);
    		}
    	}
    }

}
