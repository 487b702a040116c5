/*
 * Handles the commands and dialogs of a book-shelf page. onMenuCmd turns a menu resource id into
 * one of several actions: a file-browser, import, settings or online-store launch; a confirm
 * dialog that deletes or clears books, either in local storage or through SyncUtil for the cloud
 * shelf; or a rename, detail or batch-download action. The host supplies the shelf contents and
 * the selected row through setDatas, and is told to redraw through a RefreshCallBack, which the
 * paths that change storage call afterwards. refreshFaceBook takes the most recent book and finds
 * its cover in a custom image, in the book file itself or in a directory image, then scales it to
 * the default cover's size and stores it. The Context given to the constructor is cast to Activity
 * throughout, and the handler field reacts to three message codes by refreshing, logging in again
 * or showing a toast.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.html.KJHtmlFileEPub;
import com.torsaza.framework.model.file.format.txt.KJTextFileKeb;
import com.torsaza.framework.model.file.format.txt.KJTextFileUmd;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.listener.ChoiceActionListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.charge.BatchDownMenuCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.AppSettingLightActivity;
import com.torsaza.framework.os.android.ui.activity.ImportBook2Activity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.activity.WifiActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.DiskImgSoftRefMap;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.MoreActionDialog;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State set by setDatas is read later by dialog callbacks, so those callbacks see the field values
 * at the moment the user confirms, not the values from when the dialog opened.
 */
public class AllBookShelfOperation implements IHomeScreenPage {
    /**
     * Default cover drawable; getFaceBookSize loads the same drawable to take the target width,
     * height and density for every stored cover.
     */
    public static final int COVER_ID = R.drawable.shelf_cover_defalt;
    /**
     * Created on the first showDialog call and reused by later calls.
     */
    private MoreActionDialog moreActionDialog;
    private Context mContext;
    private ListDataModel dataModel;
    /**
     * Index into dataModel of the row the next command acts on; -1 means no row, and onMenuCmd
     * resets it to -1 after most commands.
     */
    private int curSelItem = -1;
    private ReadHistory history;
    /**
     * Whether the shelf is the cloud shelf. setDatas sets it, and several commands overwrite it
     * from the selected ListItem before showing a dialog whose callbacks read it.
     */
    private boolean isCloud;

    /**
     * Scratch result of getFaceBookSize, overwritten on every saveFaceBook call.
     */
    private FaceBookInfo faceBookInfo = new FaceBookInfo();
    /**
     * Target pixel size and density for a stored cover image.
     */
    private class FaceBookInfo {
        public int width = 0;
        public int height = 0;
        public int density = 0;
    }

    /**
     * Until this is called, dataModel and history stay null and curSelItem stays -1, so row-based
     * commands skip their work and launchLastFilePath uses its no-history folder.
     */
    public void setDatas(ReadHistory history, ListDataModel dataModel, int curSelItem, boolean isCloud) {
        this.history = history;
        this.dataModel = dataModel;
        this.curSelItem = curSelItem;
        this.isCloud = isCloud;
    }

    /**
     * Host hooks: refreshShelf redraws the shelf, refreshStyle switches the shelf style with the
     * flag from the more-actions dialog, and hideBack passes that dialog's flag on unchanged.
     */
    public interface RefreshCallBack {
        void refreshShelf();

        void refreshStyle(boolean isListStyle);

        void hideBack(boolean isHide);
    }

    /**
     * Most paths call this without a null check, so it has to be set before any command or dialog
     * that changes storage runs.
     */
    private RefreshCallBack refreshCallBack;

    public void setRefreshCallBack(RefreshCallBack refreshCallBack) {
        this.refreshCallBack = refreshCallBack;
    }

    /**
     * Each handler case that touches it dismisses it and sets it to null, so a later message skips
     * it.
     */
    private ProgressDialog progressDlg;

    /**
     * The context is cast to Activity to launch screens, so it must be an Activity. The handler
     * field uses the no-arg Handler constructor, which binds to the current thread's Looper, so
     * construction needs a thread with a Looper.
     */
    public AllBookShelfOperation(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Dispatches by string-resource id; an id that matches no branch just reaches the curSelItem
     * reset at the end. Row-based branches use curSelItem and dataModel from setDatas.
     * Network-backed branches check connectivity first and show the open-network prompt when
     * offline; when not logged in, most of them do nothing.
     */
    public void onMenuCmd(int cmdId) {
        // Captured as final so the confirm-dialog listeners below can use it.
        final Activity act = (Activity) mContext;
        if (cmdId == R.string.TBI_OpenWifi) {
            Intent intent = new Intent(mContext, WifiActivity.class);
            ((Activity) mContext).startActivityForResult(intent, R.string.TBI_OpenWifi);
        } else if (cmdId == R.string.book_local_import || (cmdId == R.string.recent_page)) {
            launchLastFilePath();
        } else if (cmdId == R.string.recent_page_delete) {
            if (dataModel != null && curSelItem >= 0) {
                ListItem item = dataModel.get(curSelItem);
                // Copies the row's cloud flag into the field, so showDelDlg and its confirm
                // callback treat the book as a cloud or a local one.
                isCloud = item.isCloud;
                BookUrl rec = (BookUrl) dataModel.get(curSelItem).tag;
                // While the book's chapters are still downloading, only a toast is shown and
                // nothing is deleted.
                if (ChapterDownloadUtil.bookIsDownloading(Long.toString(rec.netBookId))) {
                    Toast.makeText(mContext, R.string.book_in_download, Toast.LENGTH_SHORT).show();
                } else {
                    if (rec != null && StorageService.instance() != null) {
                        try {
                            // A parse failure is caught and ignored, so no dialog appears for an
                            // unparsable url.
                            KJFileUrl url = KJFileUrl.parse(rec.url);
                            showDelDlg(rec, url, item.title);
                        } catch (Exception | Error e) {
                        }
                    }
                }
            }
        } else if (cmdId == R.string.meun_bookshelf_clear_all) {
            // Offered only when the history holds at least one record.
            if (history != null && dataModel != null && history.size() > 0) {
                showClearDlg();
            }
        } else if (cmdId == R.string.TBI_PinToStart) {
            if (curSelItem >= 0) {
                BookUrl url = (BookUrl) dataModel.get(curSelItem).tag;
                // Adds a launcher shortcut for the book's url when the url is non-empty.
                if (!StringUtil.isEmpty(url.url)) {
                    AndroidUtil.pinToStart(mContext, url.url);
                }
            }
        } else if (cmdId == R.string.recent_page_delete_all) {
            // After confirmation, wipes the database through ApplicationInfo.clearDB and redraws;
            // if an exception is thrown, its message is shown as a toast instead.
            UIFactory.showConfirmDlg(act, R.string.recent_page_delete_all, R.string.conform_dlg_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (StorageService.instance() != null) {
                            ApplicationInfo.clearDB();
                            refreshCallBack.refreshShelf();
                        }
                    } catch (Exception e) {
                        ToastHelper.show(act, e.getMessage());
                    }
                }
            }, null);
        } else if (cmdId == R.string.delete_local_book) {
            // Clears the local shelf entries, then reloads ApplicationInfo.history from storage
            // before redrawing, so the in-memory history matches what storage kept.
            UIFactory.showConfirmDlg(act, R.string.delete_local_book, R.string.conform_dlg_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (StorageService.instance() != null) {
                            StorageService.instance().clearLocalBookShelf();
                            ApplicationInfo.history = StorageService.instance().loadReadHistory();
                            refreshCallBack.refreshShelf();
                        }
                    } catch (Exception e) {
                        ToastHelper.show(act, e.getMessage());
                    }
                }
            }, null);
        } else if (cmdId == R.string.recent_page_open_bookshelf) {
            // Opens the file browser on the app's own book-shelf directory.
            launchOpenFileDlg(StorageService.getBookShelfDir());
        } else if (cmdId == R.string.recent_page_ireader_bookshelf) {
            // Each branch of this kind maps its id to a fixed folder under the SD card and opens
            // the browser only when getSDCardDir returns a path.
            String path = StorageService.getSDCardDir("/iReader/books");
            if (path != null) {
                launchOpenFileDlg(path);
            }
        } else if (cmdId == R.string.recent_page_panda_bookshelf) {
            String path = StorageService.getSDCardDir("/91PandaReader");
            if (path != null) {
                launchOpenFileDlg(path);
            }
        } else if (cmdId == R.string.recent_page_qq_bookshelf) {
            String path = StorageService.getSDCardDir("/QQReader/Download/Books");
            if (path != null) {
                launchOpenFileDlg(path);
            }
        } else if (cmdId == R.string.recent_page_mx_bookshelf) {
            String path = StorageService.getSDCardDir("/墨香搜书/Books");
            if (path != null) {
                launchOpenFileDlg(path);
            }
        } else if (cmdId == R.string.recent_page_anyview_bookshelf) {
            String path = StorageService.getSDCardDir("/Anyview/Books");
            if (path != null) {
                launchOpenFileDlg(path);
            }
        } else if (R.string.TBI_Import == cmdId) {
            // The result comes back to the host activity under REQUEST_IMPORT.
            Intent intent = new Intent(mContext, ImportBook2Activity.class);
            if (intent != null) {
                ((Activity) mContext).startActivityForResult(intent, AllBookShelfRefactor.REQUEST_IMPORT);
            }
        } else if (cmdId == R.string.recent_page_open_sdcard) {
            launchOpenFileDlg("");
        } else if (cmdId == R.string.TBI_Menu) {
            Intent intent = null;
            // Uses the lighter settings screen for one distribution channel and the full one
            // otherwise; both report back under REQUEST_SETTING.
            if (ChannelInfo.isSameChannel(act, "Meizu")) {
                // 魅族
                intent = new Intent(act, AppSettingLightActivity.class);
            } else {
                intent = new Intent(act, AppSettingActivity.class);
            }
            act.startActivityForResult(intent, AllBookShelfRefactor.REQUEST_SETTING);
        } else if (cmdId == R.string.TBI_HelpUs) {
            try {
                // Opens the store details page for this app's package. Any failure is caught and
                // ignored, for example no app handling the market scheme.
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                act.startActivity(intent);
            }catch (Exception |Error e){
            }
        } else if (cmdId == R.string.open_file_dlg_menu_item_rename_file) {
            if (curSelItem >= 0) {
                BookUrl rec = (BookUrl) dataModel.get(curSelItem).tag;
                KJFileUrl url = KJFileUrl.parse(rec.url);
                if (url != null) {
                    File file = new File(url.filePath);
                    String exeName = FileInfo.getFileExeName(url.filePath);
                    // Renaming is allowed for an EPUB2 entry even when no matching file exists on
                    // disk, and for any existing regular file. Otherwise a failure toast is shown
                    // and the method returns early, which leaves curSelItem unchanged.
                    if ((exeName != null && exeName.equalsIgnoreCase("EPUB2")) || (file.exists() && file.isFile())) {
                        showFileRenameDlg(url, this.curSelItem);
                    } else {
                        ToastHelper.show((Activity) mContext, R.string.operation_fail);
                        return;
                    }
                }
            }
        } else if (cmdId == R.string.menu_cloud_bookshelf_refresh) {
            // Starts a cloud sync for the logged-in user; nothing happens when the user is not
            // logged in.
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (ApplicationInfo.logined(mContext)) {
                    String token = ApplicationInfo.nbsApi.getUserName();
                    SyncUtil.getInstance().sync(mContext, token, true, true);
                }
            }
        } else if (cmdId == R.string.menu_discount_center) {
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (ApplicationInfo.logined(mContext)) {
                    // Opens the online store on its User/Signin activity page.
                    String cloudShelfUrl = ApplicationInfo.nbsApi.getActivityUrl(mContext,"User/Signin");
                    OnlineBookStoreActivity.open((Activity) mContext, cloudShelfUrl, null, null, R.string.recent_page_book_store);
                }
            }
        } else if (cmdId == R.string.menu_fast_recharge) {
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (ApplicationInfo.logined(mContext)) {
                    ChargeCenter.recharge(mContext);
                }
            }
        } else if (cmdId == R.string.menu_book_detail) {
            if (curSelItem >= 0) {
                // menu_book_detail is the only id that keeps curSelItem after the command; see the
                // reset at the end of the method.
                toBookDetail(dataModel.get(curSelItem));
            }
        } else if (cmdId == R.string.menu_book_comment) {
            if (curSelItem >= 0) {
                toBookCommend(dataModel.get(curSelItem));
            }
        } else if (cmdId == R.string.menu_book_download) {
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (curSelItem >= 0) {
                    if (ApplicationInfo.logined(mContext)) {
                        BookUrl rec = (BookUrl) dataModel.get(curSelItem).tag;
                        // Refuses while the book is already downloading; this early return also
                        // leaves curSelItem set.
                        if (ChapterDownloadUtil.bookIsDownloading(String.valueOf(rec.netBookId))) {
                            Toast.makeText(mContext, R.string.book_in_download, Toast.LENGTH_LONG).show();
                            return;
                        }
                        String cardNo = ApplicationInfo.nbsApi.getUserName();
                        // The net mark holds the book's cloud metadata for this user; when there
                        // is no mark, nothing is launched.
                        BookNetMark mark = StorageService.instance().getBookNetMark(cardNo, rec.netBookId);
                        if (mark != null) {
                            NBSBookInfo info = mark.creatNBSBookInfo();
                            Intent intent = new Intent(mContext, SearchWapActivity.class);
                            // Builds a web search for the URL-encoded title and then appends the
                            // book id, so a title with spaces is joined with %20 and &bid=<id>
                            // follows it.
                            String tbsUrl = "http://m.baidu.com/s?word=" + Uri.encode(info.name);
                            intent.putExtra("IP_WAP_URL", tbsUrl + "&bid=" + info.id);
                            info.volumeCount = Integer.parseInt(mark.vct);
                            // setBookInfo is called before startActivity, so the new activity can
                            // read the info; its volume count comes from mark.vct.
                            SearchWapActivity.setBookInfo(info);
                            mContext.startActivity(intent);
                        }
                    }
                }

            }
        } else if (cmdId == R.string.menu_book_face_image) {
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (curSelItem >= 0) {
                    if (ApplicationInfo.logined(mContext)) {
                        BookUrl rec = (BookUrl) dataModel.get(curSelItem).tag;
                        String cardNo = ApplicationInfo.nbsApi.getUserName();
                        BookNetMark mark = StorageService.instance().getBookNetMark(cardNo, rec.netBookId);
                        if (mark != null && !StringUtil.isEmpty(mark.front_image_url)) {
                            // Downloads the cover image only when the mark has a non-empty cover
                            // URL.
                            ApplicationInfo.nbsApi.downloadBookImage(mContext, mark.front_image_url, mark.book_name);
                        }
                    }
                }
            }
        } else if (cmdId == R.string.menu_load_other_cloud_books) {
            loadOtherUserBooks();
        } else if (cmdId == R.string.common_web_tel) {
            Dialog dlg = UIFactory.createCustomServiceDlg(mContext);
            if (dlg != null) {
                dlg.show();
            }
        } else if (cmdId == R.string.menu_book_cloud_repair) {
            // Returns early when offline, without resetting curSelItem.
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
                return;
            }
            if (dataModel != null && curSelItem >= 0) {
                BookUrl rec = (BookUrl) dataModel.get(curSelItem).tag;
                KJFileUrl url = KJFileUrl.parse(rec.url);
                // Deletes the book's local file. For cloud books it also deletes the file with
                // .kot replaced by .koc, so book.kot and book.koc both go. It then redraws and
                // shows a success toast.
                FileSystem.deleteFile(url.filePath);
                isCloud = dataModel.get(curSelItem).isCloud;
                if (isCloud) {
                    FileSystem.deleteFile(url.filePath.replace(".kot", ".koc"));
                }
                refreshCallBack.refreshShelf();
                ToastHelper.show(mContext, R.string.menu_book_cloud_repair_suc);
            }

        } else if (cmdId == R.string.chapter_shelf_batch_down) {
            if (dataModel != null && curSelItem >= 0) {
                BookUrl bookUrl = (BookUrl) dataModel.get(curSelItem).tag;
                bacthDownload(bookUrl);
            }

        } else if (cmdId == R.string.menu_classic_books) {
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (ApplicationInfo.logined(mContext)) {
                    // Appends hidetop=1 to the classify page URL before opening it in the store
                    // view.
                    String cloudShelfUrl = ApplicationInfo.nbsApi.getClassifyUrl(mContext) + "&hidetop=1";
                    OnlineBookStoreActivity.open((Activity) mContext, cloudShelfUrl, null, null, R.string.recent_page_book_store);
                }
            }
        } else if (cmdId == R.string.menu_days_free_books) {
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (ApplicationInfo.logined(mContext)) {
                    String freeBookUrl = ApplicationInfo.nbsApi.getFreeBookUrl(mContext);
                    OnlineBookStoreActivity.open((Activity) mContext, freeBookUrl, null, null,R.string.recent_page_book_store);
                }
            }
        }
        // Clears the selection after every command except the detail one; branches that return
        // early skip this reset.
        if(R.string.menu_book_detail != cmdId){
            curSelItem = -1;
        }
    }

    /**
     * 跳转到书籍详情页
     */
    public void toBookDetail(ListItem listItem) {
        // A null item does nothing. Copies the item's cloud flag into isCloud. Local books get an
        // in-app dialog with name and path; cloud books open the online detail page, tagged
        // cb_detail, once the device is online and the user logged in.
        if (listItem != null) {
            isCloud = listItem.isCloud;
            if (!isCloud) {
                showBookDetailDlg(listItem);
            } else {
                if (!AndroidHardware.networkIsAvailable(mContext)) {
                    ApplicationInfo.youNeedToOpenNet(mContext);
                } else {
                    if (ApplicationInfo.logined(mContext)) {
                        BookUrl rec = (BookUrl) listItem.tag;
                        String detailUrl = ApplicationInfo.nbsApi.getBookDetailUrl(mContext, Long.toString(rec.netBookId), "cb_detail");
                        OnlineBookStoreActivity.open((Activity) mContext, detailUrl, null, null, R.string.recent_page_book_store);
                    }
                }

            }
        }
    }

    /**
     * 跳转到书籍评论页
     */
    public void toBookCommend(ListItem listItem) {
        // Opens the online comment page for the item's netBookId for local and cloud items alike,
        // once the device is online and the user logged in.
        if (!AndroidHardware.networkIsAvailable(mContext)) {
            ApplicationInfo.youNeedToOpenNet(mContext);
        } else {
            if (ApplicationInfo.logined(mContext)) {
                BookUrl rec = (BookUrl) listItem.tag;
                String detailUrl = ApplicationInfo.nbsApi.getBookComment(mContext, Long.toString(rec.netBookId));
                OnlineBookStoreActivity.open((Activity) mContext, detailUrl, null, null, R.string.recent_page_book_store);
            }
        }
    }

    /**
     * The listener is replaced on every call, so the reused dialog reports to this instance. Style
     * and back-button changes are forwarded only when a callback is set.
     */
    protected void showDialog(boolean isAnimation, ImageButton btn) {
        if (moreActionDialog == null) {
            moreActionDialog = new MoreActionDialog(mContext);
        }
        moreActionDialog.setChoiceAction(new ChoiceActionListener() {
            @Override
            public void setShelfStyle(boolean isListStyle) {//设置书架样式
                if(refreshCallBack != null){
                    refreshCallBack.refreshStyle(isListStyle);
                }
            }

            @Override
            public void gotoUserCenter() {
                UserOSActivity.open((Activity) mContext, UserOSActivity.PAGE_USER_CENTER);
            }

            @Override
            public void importBooks() {//批量导入图书
                onBatchImportBooks();
            }

            @Override
            public void hideBack(boolean isShow) {
                if(refreshCallBack != null){
                    refreshCallBack.hideBack(isShow);
                }
            }
        });
        moreActionDialog.show(isAnimation, btn);
    }

    protected void onBatchImportBooks() {
        // Single-choice list with no preselected item (-1); the dialog is dismissed before
        // anything is launched.
        AlertDialog dialog = new AlertDialog(mContext);
        dialog.setSingleChoiceItems(R.array.dlg_import_batch_books, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 0 starts the import screen with REQUEST_IMPORT, and index 1 starts the
                // Wi-Fi transfer screen with TBI_OpenWifi as its request code, as the matching
                // onMenuCmd branches do; any other index does nothing.
                switch (which) {
                    case 0:
                        Intent intent = new Intent(mContext, ImportBook2Activity.class);
                        ((Activity) mContext).startActivityForResult(intent, AllBookShelfRefactor.REQUEST_IMPORT);
                        break;
                    case 1:
                        intent = new Intent(mContext, WifiActivity.class);
                        ((Activity) mContext).startActivityForResult(intent, R.string.TBI_OpenWifi);
                        break;
                }
            }
        });
        dialog.setTitle("选择导入图书方式");
        dialog.show();
    }

    /**
     * Runs only when online and logged in, and only when a net mark exists for the book.
     */
    private void bacthDownload(BookUrl cloudBook) {
        if (!AndroidHardware.networkIsAvailable(mContext)) {
            ApplicationInfo.youNeedToOpenNet(mContext);
        } else {
            if (ApplicationInfo.logined(mContext)) {
                String cardNo = ApplicationInfo.nbsApi.getUserName();
                BookNetMark mark = StorageService.instance().getBookNetMark(cardNo, cloudBook.netBookId);
                if (mark != null) {
                    // oid and vct come from the net mark as decimal strings. When oid >= vct - 1,
                    // for example oid 9 and vct 10, only the end-of-chapter toast is shown. With
                    // oid 5 and vct 10, a subscription starts at position 5 with a maximum count
                    // of 10.
                    int oid = Integer.parseInt(mark.oid);
                    int vct = Integer.parseInt(mark.vct);
                    if (oid >= (vct - 1)) {
                        ToastHelper.show(mContext, R.string.tips_end_of_chapter, 3000);
                    } else {
                        String bookId = Long.toString(cloudBook.netBookId);
                        SubscribeChapterInfo info = new SubscribeChapterInfo(oid, bookId, mark.book_name, mark.vid, mark.vn);
                        info.setMaxCount(vct);
                        BatchDownMenuCharge batchDownMenuCharge = new BatchDownMenuCharge(mContext);
                        batchDownMenuCharge.setSubscribeInfo(info);
                        batchDownMenuCharge.onClickBatchDownMenu(null);
                    }
                }
            }
        }
    }

    /**
     * Confirms clearing the whole shelf. The checkbox chooses whether book files are deleted too;
     * it is hidden for the cloud shelf, where files are always deleted.
     */
    private void showClearDlg() {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dlg_quit_confirm, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(R.string.is_clear_book);
        final CheckBox btn = (CheckBox) view.findViewById(R.id.btn_visible);
        btn.setText(R.string.delete_info);
        btn.setChecked(false);
        if (isCloud) {
            btn.setVisibility(View.GONE);
        }
        AlertDialog dialog = new AlertDialog(mContext);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing the cloud shelf needs the network and a login; clearing the local shelf
                // needs neither.
                if (!AndroidHardware.networkIsAvailable(mContext) && isCloud) {
                    ApplicationInfo.youNeedToOpenNet(mContext);
                } else {
                    if (!isCloud || ApplicationInfo.logined(mContext)) {
                        // The records are copied before clearAllItem runs, so clearFile receives
                        // them as they were at confirmation.
                        List<BookUrl> list = new ArrayList<>();
                        for (BookUrl url : history.records) {
                            list.add(url);
                        }
                        clearAllItem(list);
                        // The checkbox state is read when the OK button is clicked.
                        clearFile(list, btn.isChecked());
                    }

                }
            }
        });
        dialog.setNegativeButton(R.string.seekbar_bar_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.clearBlurBehind();
        dialog.show();
    }

    /**
     * Asks before deleting one book. The visible checkbox chooses whether a local book's file is
     * removed too; a cloud book's files are removed either way.
     */
    private void showDelDlg(final BookUrl rec, final KJFileUrl url, final String bookName) {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dlg_quit_confirm, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(R.string.is_delete_book);
        final CheckBox btn = (CheckBox) view.findViewById(R.id.btn_visible);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.delete_info);
        btn.setChecked(false);
        AlertDialog dialog = new AlertDialog(mContext);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 从sharePrefrence里判断是否删除书籍id
                String ret = "";
                // Removes this book's id from the stored recommendBook list before the network
                // check, so the removal happens even when an offline cloud delete is refused.
                ret = SharedPreferenceUtils.getSP(mContext, "recommendBook", "bookIds", "");
                String id = rec.netBookId + "";
                if (ret.contains(id)) {
                    // Drops the id together with one preceding character, such as a separator, but
                    // only where the id is not part of a longer number. For 12,345,67 and id 345
                    // the match is ,345, giving 12,67, and 1345 is left alone. At the start of the
                    // string, only the id itself is removed.
                    ret = ret.replaceAll(".?(?<!\\d)" + id + "(?!\\d)", "");
                    SharedPreferenceUtils.inputSP(mContext, "recommendBook", "bookIds", ret);
                }
                ret = SharedPreferenceUtils.getSP(mContext, "recommendBook", "bookIds", "");
                if (!AndroidHardware.networkIsAvailable(mContext) && isCloud) {
                    ApplicationInfo.youNeedToOpenNet(mContext);
                } else {
                    if (!isCloud || ApplicationInfo.logined(mContext)) {
                        // The shelf record is removed on the UI thread, while file cleanup runs on
                        // a new thread.
                        deletOneItem(rec, mContext);
                        if (isCloud || btn.isChecked()) {//删除文件
                            // For cloud books, deletes the file, its .koc companion and the
                            // per-chapter directory for the user and book name. For local books,
                            // deletes the file and any launcher shortcut named after it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FileSystem.deleteFile(url.filePath);
                                    if (isCloud) {
                                        FileSystem.deleteFile(url.filePath.replace(".kot", ".koc"));
                                        String userName = ApplicationInfo.nbsApi.getUserName();
                                        String dir = StorageService.getSingleChapterKocDirectory(userName, bookName);
                                        FileSystem.deleteDir(dir);
                                    } else {
                                        // The shortcut name is taken from the file path, not from
                                        // the bookName parameter that this local shadows.
                                        String bookName = FileSystem.getBooknameFromPath(url.filePath);
                                        if (AndroidUtil.isShortCutExist(mContext, bookName)) {
                                            AndroidUtil.deleteShortCut(mContext, rec.url, bookName);
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        });
        dialog.setNegativeButton(R.string.seekbar_bar_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.clearBlurBehind();
        dialog.show();
    }

    /**
     * The cloud shelf is cleared through SyncUtil with the given records, while the local shelf
     * clears every book in storage and does not use the list.
     */
    private void clearAllItem(List<BookUrl> list) {
        if (isCloud) {
            SyncUtil.getInstance().deleteCloudBook(list, mContext);
        } else {
            StorageService.instance().clearAllBook();
        }
        refreshCallBack.refreshShelf();
    }

    /**
     * When rec.cprs equals 3, both paths also call DeleteWoShelf with the user name and netBookId.
     * The local path redraws at once. Both paths redraw again after 1000 ms through a Handler
     * bound to the calling thread's Looper; on the cloud path, that delayed redraw is the only
     * one.
     */
    private void deletOneItem(BookUrl rec, Context context) {
        if (isCloud) {
            if (rec.cprs == 3) {
                String cardNo = ApplicationInfo.nbsApi.getUserName();
                StorageService.instance().DeleteWoShelf(cardNo, rec.netBookId + "");
            }
            SyncUtil.getInstance().deletOneCloudBook(rec, context);
        } else {
            StorageService.instance().deleteBookById(rec.bookId);
            if (rec.cprs == 3) {
                String cardNo = ApplicationInfo.nbsApi.getUserName();
                StorageService.instance().DeleteWoShelf(cardNo, rec.netBookId + "");
            }
            refreshCallBack.refreshShelf();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCallBack.refreshShelf();
            }
        }, 1000);
    }

    /**
     * Returns at once for a null or empty list. A background thread deletes each record's file
     * only when the shelf is cloud or the checkbox was ticked, and for cloud books also the .koc
     * companion.
     */
    private void clearFile(final List<BookUrl> list, final boolean isSeclet) {
        if (list == null || list.size() == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                for (BookUrl rec : list) {
                    final KJFileUrl url = KJFileUrl.parse(rec.url);
                    if (isCloud || isSeclet) {//删除文件
                        FileSystem.deleteFile(url.filePath);
                        if (isCloud) {
                            FileSystem.deleteFile(url.filePath.replace(".kot", ".koc"));
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Opens the file browser at path with file filter 1; the chosen file comes back to the host
     * under REQUEST_OPEN_FILE.
     */
    private void launchOpenFileDlg(String path) {
        Bundle extras = OpenFileActivity.createInputParam(path, OpenFileActivity.getFileFormatFilter(1));
        Intent intent = new Intent(mContext, OpenFileActivity.class);
        if (intent != null) {
            if (extras != null) {
                intent.putExtras(extras);
            }
            ((Activity) mContext).startActivityForResult(intent, AllBookShelfRefactor.REQUEST_OPEN_FILE);
        }
    }

    /**
     * Picks the start folder. With history, it is the most recent book's directory from
     * FileInfo.getFilePath when the file exists, so /sdcard/books/a.txt gives /sdcard/books. It is
     * the full path when the file is missing, and an empty string when the url does not parse.
     * Without history, it is a fixed SD-card subfolder.
     */
    private void launchLastFilePath() {
        String path = "";
        if (history != null && history.size() > 0) {
            BookUrl url = history.getRecent();
            KJFileUrl fileUrl = KJFileUrl.parse(url.url);
            if (fileUrl != null) {
                path = fileUrl.getRealFilePath2();
                if (FileSystem.fileIsExist(path)) {
                    path = FileInfo.getFilePath(path);
                }
            }
        } else {
            path = StorageService.getSDCardDir("/91PandaReader");
        }
        launchOpenFileDlg(path);
    }

    /**
     * Acts only on the cloud shelf, and only online and logged in. A null list, or a single name
     * equal to the current user, gives a toast. Otherwise names are compared case-insensitively:
     * A, b and B with current user b give the list [A], and an empty array reaches the dialog as
     * an empty list.
     */
    private void loadOtherUserBooks() {
        if (isCloud) {
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else {
                if (ApplicationInfo.logined(mContext)) {
                    String[] userNames = StorageService.instance().loadUserNames();
                    String curUser = ApplicationInfo.nbsApi.getUserName();
                    if (userNames == null || (userNames.length == 1 && userNames[0].equalsIgnoreCase(curUser))) {
                        ToastHelper.show(mContext, "没有其他用户账号");
                    } else {
                        // The array has a slot for each name but the current user's (which is not
                        // among the names while the current user's cloud shelf is empty).
                        int others = 0;
                        for (String name : userNames) {
                            others += name.equalsIgnoreCase(curUser) ? 0 : 1;
                        }
                        CharSequence[] ss = new CharSequence[others];
                        for (int i = 0, index = 0; i < userNames.length; i++) {
                            if (!userNames[i].equalsIgnoreCase(curUser)) {
                                ss[index] = userNames[i];
                                index++;
                            }
                        }
                        UIFactory.showSyncOtherUserListDlg(mContext, ss);
                    }
                }
            }
        }
    }

    /**
     * The entry field is prefilled with the file name without its last extension, so novel.txt
     * shows novel.
     */
    private void showFileRenameDlg(KJFileUrl url, int selItem) {
        if (url != null) {
            final String curFile = url.filePath;
            LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.dlg_text_entry, null);
            final EditText textEntryView = (EditText) view.findViewById(R.id.text_entry);

            String fileName = FileInfo.getFileName(curFile);
            int pos = fileName.lastIndexOf('.');
            if (pos != -1) {
                fileName = fileName.substring(0, pos);
            }
            textEntryView.setText(fileName);

            AlertDialog dialog = new AlertDialog(mContext);
            dialog.setView(view);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newName = textEntryView.getText().toString().trim();
                    if (newName.length() > 0) {
                        // The new path keeps the old directory and extension: renaming
                        // /sd/books/novel.txt to story gives /sd/books/story.txt. Blank input
                        // closes the dialog without renaming.
                        String newFile = FileInfo.convertPath(FileInfo.getFilePath(curFile), newName) + "." + FileInfo.getFileExeName(curFile);
                        String oldName = FileInfo.getFileName(curFile);
                        int index = oldName.lastIndexOf('.');
                        if (index != -1) {
                            oldName = oldName.substring(0, index);
                        }
                        // Shortcuts and storage are updated only if the file rename succeeds.
                        boolean success = FileSystem.renameFile(curFile, newFile);
                        if (success) {
                            if (AndroidUtil.isShortCutExist(mContext, oldName)) {//删除旧名称的快捷方式
                                AndroidUtil.deleteShortCut(mContext, url.filePath, oldName);
                            }
                            // Saves the in-memory history before renameBook updates the stored
                            // records, then reloads ApplicationInfo.history from storage so the
                            // shelf shows the new path.
                            StorageService.instance().saveReadHistory(ApplicationInfo.history);
                            StorageService.instance().renameBook(curFile, newFile);
                            ApplicationInfo.history = StorageService.instance().loadReadHistory();
                            refreshCallBack.refreshShelf();
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog.clearBlurBehind();
            dialog.show();
        }
    }

    /**
     * 显示书籍详情
     */
    private void showBookDetailDlg(ListItem listItem) {
        // The book name is the url's file name without its last extension, and the path line shows
        // the raw url; the close button dismisses the dialog.
        final AlertDialog dlg = new AlertDialog(mContext);
        BookUrl rec = (BookUrl) listItem.tag;
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dlg_book_detail, null);
        TextView title = (TextView) view.findViewById(R.id.title);//书名
        TextView path = (TextView) view.findViewById(R.id.path);//路径
        Button btn_close = (Button) view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
        });

        String bookName = FileInfo.getFileName(rec.url);
        int pos = bookName.lastIndexOf('.');
        if (pos != -1) {
            bookName = bookName.substring(0, pos);
        }
        title.setText(bookName);

        path.setText(rec.url);

        dlg.setView(view);
        dlg.show();

    }

    /**
     * Returns null for a negative position or when no model is set; any other position is passed
     * straight to dataModel.
     */
    public ListItem getListItem(int pos) {
        if (pos >= 0 && this.dataModel != null) {
            return dataModel.get(pos);
        }
        return null;
    }

    @Override
    public void showMenu() {

    }

    /**
     * Posts through the decor view and then the handler, so the checks run later on the UI thread
     * instead of inside onFocus. For a logged-in user only: the refresh flag is cleared before
     * redrawing, so it fires once. A sync runs when the sync state is non-zero and again when
     * AppManager reports a needed refresh, so both can run in one pass.
     */
    @Override
    public void onFocus() {
        ((Activity) mContext).getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ApplicationInfo.logined(mContext)){
                            if(SyncUtil.getInstance().getIsNeedRefresh()){
                                SyncUtil.getInstance().setIsNeedRefresh(false);
                                refreshCallBack.refreshShelf();
                            }
                            if (SyncUtil.getInstance().getSyncState() != 0) {
                                String token = ApplicationInfo.nbsApi.getUserName();
                                SyncUtil.getInstance().sync(mContext, token, false, true);
                            }
                            if (AppManager.getInstance().checkNeedRefresh(mContext)) {
                                String token = ApplicationInfo.nbsApi.getUserName();
                                SyncUtil.getInstance().sync(mContext, token, false, true);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Prefers the most recent cloud-history book and falls back to the local history; when both
     * are empty, nothing is generated or redrawn.
     */
    public void refreshFaceBook(){
        if(ApplicationInfo.cloudHistory != null && ApplicationInfo.cloudHistory.size() > 0){
            BookUrl src = ApplicationInfo.cloudHistory.getRecent();
            updateFaceBook(src);
            refreshCallBack.refreshShelf();
        }else if(ApplicationInfo.history != null && ApplicationInfo.history.size() > 0){
            BookUrl src = ApplicationInfo.history.getRecent();
            updateFaceBook(src);
            refreshCallBack.refreshShelf();
        }
    }

    /**
     * The type is DIR when filePath is a directory, otherwise the file extension. A cover is
     * generated only when storage has none for bookId. A DIR entry whose image file exists is
     * still saved when a cover already exists. Errors such as OutOfMemoryError and exceptions are
     * printed and dropped.
     */
    private void updateFaceBook(BookUrl src){
        try {
            KJFileUrl url = KJFileUrl.parse(src.url);
            if (url != null) {
                String type = null;
                String bigImagePath = null;
                if (url.filePath != null) {
                    if (FileSystem.dirIsExist(url.filePath)) {
                        type = "DIR";
                        // Avoids a double slash: the root with cover.jpg gives /cover.jpg, while
                        // /sd/pics gives /sd/pics/cover.jpg.
                        if (url.filePath.equalsIgnoreCase("/")) {
                            bigImagePath = url.filePath + url.innerFilePath;
                        } else {
                            bigImagePath = url.filePath + "/" + url.innerFilePath;
                        }
                    } else {
                        type = FileInfo.getFileExeName(url.filePath);
                    }
                }
                if (type != null) {
                    if (!StorageService.instance().hasFaceBook(src.bookId)) {

                        //当存在自定义封面时使用自定义封面
                        if (!"DIR".equalsIgnoreCase(type)) {
                            // A custom cover found by getCover ends the method even when the cache
                            // returns no bitmap. The cached bitmap is copied because saveFaceBook
                            // recycles what it receives; a null config falls back to ARGB_8888.
                            String coverPath = getCover(FileInfo.getFilePath(url.filePath), FileInfo.getFileName(url.filePath), type);
                            if (coverPath != null) {
                                Bitmap bd = DiskImgSoftRefMap.getInstance().get(coverPath);
                                if (bd != null) {
                                    saveFaceBook(src, bd.copy(bd.getConfig() != null ? bd.getConfig() : Bitmap.Config.ARGB_8888, false));
                                }

                                return;
                            }
                        }

                        byte[] imgDatas = null;
                        boolean gray = false;
                        // Reads cover bytes from the book file by format; any other type leaves
                        // imgDatas null, so nothing is saved from the file.
                        if ("UMD".equalsIgnoreCase(type)) {
                            imgDatas = KJTextFileUmd.getFaceBook(url.filePath);
                        } else if ("KEB".equalsIgnoreCase(type)) {
                            imgDatas = KJTextFileKeb.getFaceBook(url.filePath);
                        } else if ("EPUB".equalsIgnoreCase(type)) {
                            imgDatas = KJHtmlFileEPub.getFaceBook(url.filePath);
                        } else if ("EPUB2".equalsIgnoreCase(type)) {
                            // EPUB2 reads the EPUB cover from the path without its last character,
                            // so book.EPUB2 becomes book.EPUB, and the image is marked for gray
                            // conversion.
                            imgDatas = KJHtmlFileEPub.getFaceBook(url.filePath.substring(0, url.filePath.length() - 1));
                            gray = true;
                        }
                        if (imgDatas != null) {
                            Bitmap temp = BitmapFactory.decodeByteArray(imgDatas, 0, imgDatas.length);
                            Bitmap grayBitmap;
                            // When the gray copy is made, the colour original is recycled; when it
                            // is not, the original is saved instead.
                            if (gray && (grayBitmap = ResourceManager.createGrayBitmap(temp)) != null) {
                                temp.recycle();
                            } else {
                                grayBitmap = temp;
                            }
                            saveFaceBook(src, grayBitmap);
                            return;
                        }
                    }
                    if ("DIR".equalsIgnoreCase(type) && FileSystem.fileIsExist(bigImagePath)) {
                        saveFaceBook(src, BitmapFactory.decodeFile(bigImagePath));
                    }

                }
            }
        }catch (Error e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 获取自定义封面路径
     *
     * @param url      文件所在目录
     * @param fileName 文件名称
     * @param fileType 原始文件类型
     * @return 存在时返回路径，不存在时返回null
     */
    public String getCover(String url, String fileName, String fileType) {
        // Looks first in the shared cover directory and then beside the book, trying JPG, JPEG and
        // PNG in that order.
        String coverDir = StorageService.getCoverfDir();
        String tempFormat = FileInfo.getFileExeName(fileName);
        if (url != null && fileName != null && tempFormat != null) {
            // Cuts the type's length off the end of the name but keeps the dot: book.umd with type
            // umd gives book., and then book.JPG, book.JPEG and book.PNG are tried. Nothing is
            // tried when getFileExeName finds no extension.
            String iconFn = fileName.substring(0, fileName.length() - fileType.length());
            for (int i = 0; i < 3; i++) {
                String newTarget = FileInfo.convertPath(coverDir, iconFn + (i == 0 ? "JPG" : i == 1 ? "JPEG" : "PNG"));
                if (FileSystem.fileIsExist(newTarget)) {
                    return newTarget;
                }
            }
            for (int i = 0; i < 3; i++) {
                String newTarget = FileInfo.convertPath(url, iconFn + (i == 0 ? "JPG" : i == 1 ? "JPEG" : "PNG"));
                if (FileSystem.fileIsExist(newTarget)) {
                    return newTarget;
                }
            }
        }
        return null;

    }

    /**
     * Scales bm to the default cover's size and stores it under bookId. Both bm and the scaled
     * copy are recycled in finally, so the caller must not use bm afterwards; errors are printed
     * and dropped.
     */
    private void saveFaceBook(BookUrl src, Bitmap bm){
        Bitmap scaled = null;
        try{
            getFaceBookSize(bm.getDensity(), faceBookInfo);
            scaled = ResourceManager.createScaledBitmap(bm, faceBookInfo.width, faceBookInfo.height, true);
            if (scaled != null) {
                if (StorageService.instance() != null) {
                    // The stored bitmap takes the default cover's density rather than the density
                    // of bm.
                    scaled.setDensity(faceBookInfo.density);
                    StorageService.instance().saveFaceBook(src.bookId, scaled);
                }
            }
        }catch (Error e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
            if (scaled != null && !scaled.isRecycled()) {
                scaled.recycle();
            }
        }
    }

    /**
     * Scales the default cover's pixel size by the given density divided by the cover's density.
     * For density 320 against a 480-density cover of 300x450, the scale is 0.667 and the target is
     * 200x300.
     */
    private void getFaceBookSize(int screenDensity, FaceBookInfo faceBookinfo) {
        Bitmap bkgBm = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.shelf_cover_defalt)).getBitmap();
        float scale = (float) screenDensity / (float) bkgBm.getDensity();
        faceBookinfo.width = (int) (bkgBm.getWidth() * scale);
        faceBookinfo.height = (int) (bkgBm.getHeight() * scale);
        faceBookinfo.density = bkgBm.getDensity();
    }

    /**
     * Messages run on the Looper of the thread that built this object. Code 0 redraws and closes
     * the progress dialog; code 2 closes it and shows msg.obj, cast to String, as a toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    refreshCallBack.refreshShelf();
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }
                    break;
                case 1:
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }
                    ToastHelper.show(mContext, (String)msg.obj);
                    // Code 1 shows msg.obj as a toast and replaces the API with one holding empty
                    // login info before logging in again.
                    ApplicationInfo.nbsApi = new NBSApi(new NBSLoginInfo());
                    // Online, it auto-logs in with an empty argument and, when that finishes,
                    // redraws and syncs with the new user name. Offline, it restores the stored
                    // login without its token, creates that user's cloud shelf directory under the
                    // online cache dir and redraws.
                    if(AndroidHardware.networkIsAvailable(mContext)){
                        refreshCallBack.refreshShelf();
                        NBSApiCallback callback = new NBSApiCallback() {
                            @Override
                            public void onFinished(Object result) {
                                refreshCallBack.refreshShelf();
                                String token = ApplicationInfo.nbsApi.getUserName();
                                SyncUtil.getInstance().sync(mContext, token, true, false);
                            }
                        };
                        ApplicationInfo.nbsApi.autoLogin(mContext, "", callback);
                    }else{
                        NBSLoginInfo info = StorageService.instance().loadNBSLoginInfo();
                        if (info != null) {
                            info.token = null;
                            ApplicationInfo.nbsApi.setLoginInfo(info);
                            String onlineCacheDir = StorageService.getOnlineCacheDir();
                            ApplicationInfo.nbsApi.onCreatUserCloudBookShelfDir(onlineCacheDir, info.userName);
                        }
                        refreshCallBack.refreshShelf();
                    }
                    break;
                case 2:
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }
                    ToastHelper.show(mContext, (String)msg.obj);
                    break;
            }
        }
    };
}
