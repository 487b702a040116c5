/*
 * Keeps one shared list of adverts fetched from the server and answers lookups on it by advert
 * type, by detail type and order, and for the single advert shown as a bookshelf row.
 * preLoadAdvert first drops a kind's old entries, then creates a fresh Advert for that kind, whose
 * request appends the results into the shared list. The click, expose and long-click methods hand
 * the user's action to that same Advert or remove entries. Clicking an advert opens a browser,
 * opens an in-app page, or downloads and installs a package, reporting download progress to the
 * handler given with the last click.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.listener.DownloadListener;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.service.DownLoadAPKService;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.DialogUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdverInfoManager {

    /**
     * 书架
     */
    public static final int ADVERT_BOOKSHELF = 1;

    /**
     * 阅读应用
     */
    public static final int ADVERT_KINGREADERAPP = 2;

    /**
     * 书架
     */
    public static final int ADVERT_TYPE_SHELF = 7;


    /**
     * 开屏
     */
    public static final int ADVERT_TYPE_BOOKSHELF_SCREEN = 1;


    /**
     * 本地(老 )
     */
    public static final int ADVERT_TYPE_BOOKSHELF_LOCALOLD = 2;
    /**
     * 弹窗
     */
    public static final int ADVERT_TYPE_BOOKSHELF_POP = 3;

    /**
     * 本地(新)
     */
    public static final int ADVERT_TYPE_BOOKSHELF_LOCALNEW = 4;

    /**
     * 广点通
     */
    public static final int ADVERT_TYPE_BOOKSHELF_GDT = 5;

    /**
     * 百度
     */
    public static final int ADVERT_TYPE_BOOKSHELF_BAIDU = 6;

    /**
     * Set after a page is opened from an advert: true only when the context that opened it is a
     * TorsaZaApp.
     */
    public boolean isFromTorsaZaApp = false;

    // 书籍推荐列表广告
    private AdvertInfo mBookshelfAdvert;
    private static AdverInfoManager mINSTANCE = null;
    /**
     * Set by each doAdvertClick and used by later download callbacks: message what 1 carries the
     * percent in arg1, and what 2 signals failure; while null, no progress is reported.
     */
    private AllBookShelfRefactor.ProgressUpdateHandler mProgressHandler;

    /**
     * Filled by Advert.setAdvertData, which may swap in the fetched list object itself; adverts of
     * every kind sit here together and are told apart by iAdvType.
     */
    private List<AdvertInfo> mAdvertInfoData = new ArrayList<>();

    private Advert mScreenAdvert;
    private Advert mShelfAdvert;
    private Advert mPopAdvert;
    private Advert mBaiduAdvert;

    /**
     *  新的书架广告接口
     */
    private Advert mNewShelfAdvert;

    private Advert mGDTAdvert;
    /**
     * Context saved by the last preLoadAdvert; GDT clicks use it instead of the context passed to
     * the click.
     */
    private Context mContext;

    public List<AdvertInfo> getmAdvertInfoData() {
        return mAdvertInfoData;
    }

    public void setmAdvertInfoData(List<AdvertInfo> mAdvertInfoData) {
        this.mAdvertInfoData = mAdvertInfoData;
    }

    /**
     * 根据广告类型获取广告数据
     */
    public AdvertInfo getAdvertInfoByType(int... iAdvType) {
        // Returns the first list entry whose iAdvType text equals any given type, so list order
        // decides, not argument order: with entries typed "4" then "5", a call with (5,4,6)
        // returns the "4" entry. No types or an empty list gives null.
        AdvertInfo advertInfo = null;
        if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
            Iterator<AdvertInfo> iterator = mAdvertInfoData.iterator();
            while (iterator.hasNext()) {
                advertInfo = iterator.next();
                boolean isFind = false;
                int tmpLen = iAdvType.length;
                for (int j = 0;j < tmpLen; j ++) {
                    int tmpType = iAdvType[j];
                    // Types are stored as strings, so each int is turned into text before
                    // comparing; a null stored type never matches.
                    if (String.valueOf(tmpType).equalsIgnoreCase(advertInfo.getiAdvType())) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    return advertInfo;
                }
            }
        }
        return null;
    }

    /**
     * 根据广告二级类型获取广告数据
     */
    public AdvertInfo getAdvertInfoByAdType(int iDetailType, int iOrder){
        // The detail type and the order must both match as text: (11, 2) finds an entry with
        // iDetailType "11" and iOrder "2", and the first such entry wins.
        AdvertInfo advertInfo = null;
        if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
            Iterator<AdvertInfo> iterator = mAdvertInfoData.iterator();
            while (iterator.hasNext()) {
                advertInfo = iterator.next();
                if (String.valueOf(iDetailType).equalsIgnoreCase(advertInfo.iDetailType)
                        && String.valueOf(iOrder).equalsIgnoreCase(advertInfo.iOrder)) {
                    return advertInfo;
                }
            }
        }

        return null;
    }

    public AdvertInfo getBookShelfAdvert() {
        // The result stays cached until setAdvertType or a new shelf preload clears it; a null
        // result is not kept, so the search runs again on the next call.
        if (mBookshelfAdvert == null) {
            mBookshelfAdvert = getAdvertInfoByType(5,4,6);
        }
        return mBookshelfAdvert;
    }

    /**
     * Created lazily once; Advert subclasses reach the shared list through it as well, so both
     * sides see the same data.
     */
    public static AdverInfoManager getInstance() {
        if (mINSTANCE == null) {
            synchronized (AdverInfoManager.class) {
                if (mINSTANCE == null) {
                    mINSTANCE = new AdverInfoManager();
                }
            }
        }

        return mINSTANCE;
    }

    public int getItemViewType() {
        // 1 when a bookshelf advert exists, otherwise -1.
        return ValueUtil.isNotEmpty(getBookShelfAdvert()) ? 1 : -1;
    }

    /**
     * 获取书架广告类型
     */
    public int getAdvertType() {
        // 0 when no shelf advert has been preloaded.
        return mShelfAdvert == null ? 0 : mShelfAdvert.getAdvertType();
    }

    public void setAdvertType(int advertType) {
        if (mShelfAdvert != null) {
            mShelfAdvert.setAdvertType(advertType);
        }
        // Clearing the cached row advert makes the next getBookShelfAdvert search the list again.
        mBookshelfAdvert = null;
    }

    public ListItem addAdvert() {
        AdvertInfo advertInfo = getBookShelfAdvert();
        if (advertInfo != null) {
            // Wraps the bookshelf advert as a list row that carries the advert; null when there is
            // none, so callers must check before adding the row.
            return new ListItem(null, null, null, null, false, 98, 0, advertInfo);
        }

        return null;
    }

    /**
     * 通过反射从广告对象中读取图片、图标、标题和描述，写入 mTmpAdvert
     */
    public AdvertInfo getAdInfo(Object obj, boolean hasDiffImageUrl, AdvertInfo mTmpAdvert) {
        // Looks up getImageUrl or getImgUrl by the flag, plus getIconUrl, getTitle and getDesc, on
        // the object's runtime class. If any lookup or call fails, the exception is printed and
        // null is returned, and fields written to mTmpAdvert before a failing call stay. A null
        // obj also gives null.
        try {
            if (null != obj) {
                Class cls = obj.getClass();
                Method imgUrlMethod = hasDiffImageUrl ? cls.getMethod("getImageUrl")
                        : cls.getMethod("getImgUrl");
                Method iconUrlMethod = cls.getMethod("getIconUrl");
                Method titleMethod = cls.getMethod("getTitle");
                Method descMethod = cls.getMethod("getDesc");
                // The icon is read only for objects that use getImageUrl; otherwise vcIconUrl
                // keeps its earlier value.
                if(hasDiffImageUrl){
                    mTmpAdvert.vcIconUrl = (String) iconUrlMethod.invoke(obj);
                }
                mTmpAdvert.vcImgUrl = (String) imgUrlMethod.invoke(obj);
                mTmpAdvert.vcFstTitle = (String) titleMethod.invoke(obj);
                mTmpAdvert.vcSecTitle = (String) descMethod.invoke(obj);
                return mTmpAdvert;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public void openWAP(Context context, AdvertInfo adInfo) {
        // Nothing happens for an empty advert or one without a target URL.
        if (!ValueUtil.isEmpty(adInfo)) {
            String strUrl = adInfo.getVcGoUrl();
            // 跳转不为空
            if (!ValueUtil.isStrEmpty(strUrl)) {
                // 跳转外部URL
                if ("2".equals(adInfo.getIsGo())) {
                    // isGo "2" sends the URL to whatever app handles ACTION_VIEW; the context must
                    // be an Activity, and any failure here, including a wrong context, is only
                    // printed.
                    try {
                        Uri uri = Uri.parse(strUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setData(uri);
                        ((Activity) context).startActivity(intent);
                        isFromTorsaZaApp = context instanceof TorsaZaApp;
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                } else {
                    // wap广告
                    if ("1".equalsIgnoreCase(adInfo.getiDownType())) {
                        // URLs containing the app's own domain go through getScreenRecommendUrl
                        // and open in the store screen, which needs an Activity context; other
                        // URLs open in the plain web screen.
                        if(strUrl.contains("torsaza.com")){//需要把广告链接再传递一下
                            strUrl = ApplicationInfo.nbsApi.getScreenRecommendUrl(context, strUrl);
                            OnlineBookStoreActivity.open((Activity) context, strUrl,null, null, R.string.recent_page_book_store);
                        }else{
                            WAPActivity.openWAP(context, strUrl, "", "");
                        }
                        isFromTorsaZaApp = context instanceof TorsaZaApp;
                    } else {
                        // 弹出下载
                        if (DownLoadAPKService.isDowning()) {
                            ToastHelper.show(context, "正在下载.");
                            return;
                        }

                        // The download begins only after the user confirms in the prompt.
                        DialogUtils.showDownPromptDialog(context, adInfo,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.dismiss();
                                downloadApk(context,adInfo);
                            }
                        });

                    }
                }
            }
        }
    }

    private void downloadApk(final Context context, final AdvertInfo adInfo){
        // The listener keeps the context and advert for install, progress and cleanup; the "apk"
        // download entry is removed on both success and failure.
        DownLoadAPKService.getInstance().startDownloadAPK(adInfo,new DownloadListener() {
            @Override
            public void downloadSuccess(File file) {
                AndroidUtil.installAPK(context,file.getAbsolutePath());
                ChapterDownloadUtil.removeApkDownload("apk");
            }

            @Override
            public void downloadProgress(int progress) {
                // Progress 0 is not forwarded to the handler.
                if (progress >= 1) {
                    if (mProgressHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = progress;
                        mProgressHandler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void downloadFailed(int responseCode, String errMsg) {
                if (mProgressHandler != null) {
                    Message msg = new Message();
                    msg.what = 2;
                    mProgressHandler.sendMessage(msg);
                }
                String apkName = adInfo.getVcAdvName();

                // The path is rebuilt from the download folder and the advert name, e.g. folder
                // "/dl" and name "Reader" give "/dl/Reader.apk"; it is used only if it stays
                // inside that folder.
                String downloadDir = String.valueOf(StorageService.getAppDownloadDir());
                String apkPath = downloadDir + "/" + apkName + ".apk";
                boolean inDownloadDir = isInsideDir(downloadDir, apkPath);

                // HTTP 416 means the requested range lies past the end of the file, so the file is
                // taken as already complete and installed.
                if (responseCode == 416) {  //apk已经下载完，跳转安装界面
                    if (inDownloadDir) {
                        AndroidUtil.installAPK(context, apkPath);
                    }
                } else {
                    // 弹出提示页面

                    if (responseCode == 0) {
                        // A response code of 0 is shown as a network error, and any other code as
                        // a download error.
                        ToastHelper.show(context, "网络异常");
                    } else {
                        ToastHelper.show(context, "下载异常");
                    }
                    // 下载异常,检查文件是否存在
                    File apkFile = new File(apkPath);
                    // The partial file is deleted so the next attempt starts from scratch.
                    if (inDownloadDir && apkFile.exists()) {
                        FileSystem.deleteFile(apkPath);
                    }
                }
                ChapterDownloadUtil.removeApkDownload("apk");
            }
        });
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. A separator is added to the
     * base so that a sibling such as "/dl2/a.apk" is not seen as inside "/dl"; "/dl/../a.apk"
     * becomes "/a.apk" and gives false. An I/O error also gives false.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public void doAdvertClick(Context context, View view, int type, AllBookShelfRefactor.ProgressUpdateHandler progressHandler) {
        // Kept so that downloads started by this click report to this handler.
        mProgressHandler = progressHandler;
        // Each case expects preLoadAdvert to have created that type's Advert first, since the
        // fields start null. The shelf case passes the cached row advert, which is set only once
        // getBookShelfAdvert has run.
        switch (type) {
            case ADVERT_TYPE_BOOKSHELF_SCREEN:
               mScreenAdvert.doClick(context, view, getAdvertInfoByType(ADVERT_TYPE_BOOKSHELF_SCREEN));
                break;

            case ADVERT_TYPE_BOOKSHELF_POP:
                mPopAdvert.doClick(context, view, getAdvertInfoByType(ADVERT_TYPE_BOOKSHELF_POP));
                break;

            case ADVERT_TYPE_BOOKSHELF_LOCALNEW:
                mShelfAdvert.doClick(context, view, mBookshelfAdvert);
                break;

            case ADVERT_TYPE_BOOKSHELF_GDT:
                mGDTAdvert.doClick(mContext, view,
                        getAdvertInfoByType(ADVERT_TYPE_BOOKSHELF_GDT));
                break;
            default:
                break;
        }
    }

    /**
     * 广点通曝光
     */
    public void doExpose(Context context, View view, AdvertInfo tmpAdInfo){
        // Does nothing until a GDT advert has been preloaded.
        if(mGDTAdvert != null){
            ((GdtAdvert) mGDTAdvert).doExpose(context,view,tmpAdInfo);
        }
    }

    /**
     * 广点通点击事件
     */
    public void doGDTClick(Context context,View view,AdvertInfo adInfo){
        if(mGDTAdvert != null){
            ((GdtAdvert) mGDTAdvert).doClick(mContext, view, adInfo);
        }
    }



    /**
     * After the user confirms deletion, the entries of the current shelf advert kind are removed
     * and the type is reset to 0, which also clears the cached row; callback then receives null.
     */
    public void doAdvertLongClick(Context context, final NBSApiCallback callback) {
        DialogUtils.showAdvertDeleteDialog(context, new UIListener() {
            @Override
            public void notifyUI(Object... args) {
                switch (getAdvertType()) {
                    case ADVERT_TYPE_BOOKSHELF_LOCALNEW:
                        removeAdvertData(ADVERT_TYPE_BOOKSHELF_LOCALNEW);
                        break;
                    case ADVERT_TYPE_BOOKSHELF_GDT:
                        removeAdvertData(ADVERT_TYPE_BOOKSHELF_GDT);
                        break;
                    case ADVERT_TYPE_BOOKSHELF_BAIDU:
                        removeAdvertData(ADVERT_TYPE_BOOKSHELF_BAIDU);
                        break;
                    default:
                        break;
                }
                setAdvertType(0);
                if(callback != null){
                    callback.onFinished(null);
                }

            }
        });
    }

    public void removeAdvertData (int iAdvType) {
        if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
            // Walks backwards so removing an entry does not shift the entries still to be checked;
            // null entries and entries without a type are kept.
            for (int i = mAdvertInfoData.size() -1; i >= 0; i --) {
                AdvertInfo tmpAdInfo = mAdvertInfoData.get(i);
                if (ValueUtil.isNotEmpty(tmpAdInfo) && !StringUtil.isEmpty(tmpAdInfo.getiAdvType())) {
                    if (tmpAdInfo.getiAdvType().equalsIgnoreCase(String.valueOf(iAdvType))) {
                        mAdvertInfoData.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Applies the single-type removal once per given type; a call with a single int picks the int
     * overload instead of this one.
     */
    public void removeAdvertData (int... iAdvType) {
        if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
            int len = iAdvType.length;
            for (int j = 0; j < len; j ++) {
                int advType = iAdvType[j];
                removeAdvertData(advType);
            }
        }
    }


    public void removeAdvertDataWithAdType (int iDetialType) {
        if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
            // Same backward walk as removeAdvertData, but matching iDetailType instead of
            // iAdvType.
            for (int i = mAdvertInfoData.size() -1; i >= 0; i --) {
                AdvertInfo tmpAdInfo = mAdvertInfoData.get(i);
                if (ValueUtil.isNotEmpty(tmpAdInfo) && !StringUtil.isEmpty(tmpAdInfo.iDetailType)) {
                    if (tmpAdInfo.iDetailType.equalsIgnoreCase(String.valueOf(iDetialType))) {
                        mAdvertInfoData.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Removes entries by each given detail type in turn.
     */
    public void removeAdvertDataWithAdType (int... iDetailType) {
        if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
            int len = iDetailType.length;
            for (int j = 0; j < len; j ++) {
                int detailType = iDetailType[j];
                removeAdvertDataWithAdType(detailType);
            }
        }
    }

    /**
     * 提前加载广告
     */
    public void preLoadAdvert(Context context, int advertType, NBSApiCallback preAdvertLoadCallback) {
        mContext = context;
        // the kind's adverts loaded anew replace those of an earlier load
        removeAdvertData(advertType);
        // The request object carries only the kind, as text.
        AdvertInfo advertInfo = new AdvertInfo(1);
        advertInfo.iAdvType = String.valueOf(advertType);

        // Each load makes a new Advert that replaces the field's earlier one; kinds without a
        // case, such as 2 and 6, only lose their old entries.
        switch (advertType) {
            case ADVERT_TYPE_BOOKSHELF_SCREEN:
                mScreenAdvert = new ScreenAdvert(ADVERT_TYPE_BOOKSHELF_SCREEN);
                mScreenAdvert.sendGetAdvertRequest(mContext,advertInfo,preAdvertLoadCallback);
                break;
            case ADVERT_TYPE_BOOKSHELF_POP:
                mPopAdvert = new PopAdvert(ADVERT_TYPE_BOOKSHELF_POP);
                mPopAdvert.sendGetAdvertRequest(mContext,advertInfo,preAdvertLoadCallback);
                break;
            case ADVERT_TYPE_BOOKSHELF_LOCALNEW:
                // the row's advert is chosen again from what this load brings
                mBookshelfAdvert = null;
                mShelfAdvert = new LocalNewAdvert(ADVERT_TYPE_BOOKSHELF_LOCALNEW);
                mShelfAdvert.sendGetAdvertRequest(mContext,advertInfo,preAdvertLoadCallback);
                break;
            case ADVERT_TYPE_BOOKSHELF_GDT:
                mGDTAdvert = new GdtAdvert(ADVERT_TYPE_BOOKSHELF_GDT);
                mGDTAdvert.sendGetAdvertRequest(mContext, advertInfo, preAdvertLoadCallback);
                break;
            case ADVERT_TYPE_SHELF:
                mNewShelfAdvert = new ShelfAdvert(ADVERT_TYPE_SHELF);
                mNewShelfAdvert.sendGetAdvertRequest(mContext, advertInfo, preAdvertLoadCallback);
                break;
            default:
                break;
        }
    }

    /**
     * 获取广告子类型
     */
    public int getAdvertDetailType(AdvertInfo advertInfo) {
        try {
            // A null advert gives 0, and a missing or non-numeric detail type gives -1: "12" gives
            // 12, but "x" gives -1.
            return advertInfo == null ? 0 : Integer.parseInt(advertInfo.iDetailType);
        } catch (Exception e) {

        }

        return -1;
    }
}
