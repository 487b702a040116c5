/*
 * Hosts the reader screen. onCreate takes a book path from saved state or a VIEW intent, builds an
 * AndroidKJFileViewFrame around it, and registers with the activity stack and the default
 * EventBus. The lifecycle callbacks save the reading position and settings through StorageService,
 * and a battery receiver is registered in onResume and unregistered in onPause. Leaving goes
 * through back(), which for KOT books may ask whether to add the book to the shelf before calling
 * finish(). finish() runs releaseResource() once, guarded by the finished flag; that method syncs
 * settings, records the book on the shelf or in the cloud, and clears ApplicationInfo's global
 * references.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.advert.JumpButtonManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEvent;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 阅读器应用主界面.
 */

public class TorsaZaApp extends Activity {
    public BroadcastReceiver phoneStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("android.intent.action.PHONE_STATE")) {
                }
            }
        }
    };

    /**
     * Reopens the viewer on a path carried by a new VIEW intent. The extra keyed by the
     * ACTION_VIEW string is URL-decoded and any file scheme prefix is stripped before init. Any
     * exception is caught and printed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String fullPath = null;
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                fullPath = bundle.getString(Intent.ACTION_VIEW);

                if (fullPath != null) {
                    fullPath = Uri.decode(fullPath);
                    // If the decoded text contains character 65533, the decoded form is discarded
                    // and the raw extra is used as it is.
                    if (fullPath.indexOf(65533) != -1) {
                        fullPath = bundle.getString(Intent.ACTION_VIEW);
                    }
                    if (fullPath.startsWith("file:/"))
                        fullPath = fullPath.substring(fullPath.startsWith("file://") ? 7 : 5);
                    mKJFViewframe.getKJViewer().init(fullPath);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ApplicationInfo.setting != null) { // 设置是否显示状态栏和标题栏
            if (!ApplicationInfo.setting.globSetting.showSysCaptionBar) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        // The handler keeps only a weak reference to this activity, so queued UPDATE messages do
        // not keep it alive. It must exist before the view frame, which receives it.
        handler = new ViewerUpdateHandler(this);

        String fullPath = null;
        MLog.i("flglog", "当前时间8:   " + System.currentTimeMillis());
        // Config is loaded on every start. The service, history, cloud and login restores below
        // run only when the activity is recreated from saved state.
        ApplicationInfo.loadConfig(this);
        if (savedInstanceState != null) {
            ApplicationInfo.startService(this);
            ApplicationInfo.loadHistory(this);
            NBSLoginInfo nbsLoginInfo = StorageService.instance().loadNBSLoginInfo();
            if (nbsLoginInfo != null) {
                ApplicationInfo.loadCloud(this, nbsLoginInfo.userName);
            }
            // A stored login is applied to nbsApi only when it has no token yet, so an existing
            // session is not overwritten.
            if (StringUtil.isEmpty(ApplicationInfo.nbsApi.getToken())) {
                if (nbsLoginInfo != null)
                    ApplicationInfo.nbsApi.setLoginInfo(nbsLoginInfo);
            }

            // A path saved by onSaveInstanceState, which only KOT books store, takes precedence
            // over the launch intent.
            if (savedInstanceState.containsKey(KEY_FULL_PATH))
                fullPath = savedInstanceState.getString(KEY_FULL_PATH);
        }
        ApplicationInfo.initActivityEnv(this, 0);
        // Publishes this activity as the global reader instance; releaseResource() sets it back to
        // null.
        ApplicationInfo.torsazaApp = this;

        // The launching intent is consulted only when no saved path was found; a missing extras
        // bundle leaves the path null here.
        if (StringUtil.isEmpty(fullPath)) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                fullPath = bundle != null ? bundle.getString(Intent.ACTION_VIEW) : null;
                if (fullPath != null) {
                    fullPath = Uri.decode(fullPath);
                    if (fullPath.indexOf(65533) != -1)
                        fullPath = bundle.getString(Intent.ACTION_VIEW);
                    if (fullPath.startsWith("file:/"))
                        fullPath = fullPath.substring(fullPath.startsWith("file://") ? 7 : 5);
                }
            }
        }

        MLog.i("flglog", "当前时间9:   " + System.currentTimeMillis());
        // When neither source supplied a path, fullPath is passed as null.
        mKJFViewframe = new AndroidKJFileViewFrame(this, handler, fullPath);
        mKJFViewframe.setId(R.string.app_name);
        setContentView(mKJFViewframe);
        mKJFViewframe.setBackgroundColor(Color.WHITE);
        mKJFViewframe.setDrawingCacheBackgroundColor(Color.WHITE);
        // Pushed here and removed again in onDestroy and in releaseResource.
        ActivityStack.getInstance().pushActivity(this);
        MLog.i("flglog", "当前时间10:   " + System.currentTimeMillis());


        // The back view is looked up only after setContentView, because it is found through the
        // frame set as the content view.
        TextView backBtn = (TextView) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        // Registration lets the initJumpButton subscriber receive events; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Only KOT books store their path for recreation. For every format the setting DAO is rebound
     * to the StorageService singleton before the read position and settings are saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            KJViewer kjViewer = mKJFViewframe.getKJViewer();
            if (kjViewer.isFormat("KOT")) {
                String fullPath = (String) kjViewer.doc.getFullPath();
                outState.putString(KEY_FULL_PATH, fullPath);
            }
            if (kjViewer.settingDao != StorageService.instance())
                kjViewer.settingDao = StorageService.instance();
            kjViewer.saveReadPos(true);
            kjViewer.saveSetting();
            // The super call sits inside the try, so an exception while saving also skips the
            // framework's own state saving.
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 再跳转过来的时候需要判断下，如果在选择文件拖动的信息
        KJViewer viewer = mKJFViewframe.getKJViewer();
        // A file-position seek dialog still showing from earlier is hidden and dropped, so it does
        // not reappear over the resumed reader.
        Dialog dialog = viewer.seekFilePosDialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.hide();
                viewer.seekFilePosDialog = null;
            }
        }
        if (mKJFViewframe.getKJViewer() instanceof AndroidKJViewer) {
        }
        // Paired with unregisterReceiver in onPause, so each resume and pause keeps the
        // registrations balanced.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Hands the device's battery level (a sticky broadcast, so one comes at once) to the info bar. */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KJViewer viewer = mKJFViewframe.getKJViewer();   // null once the book is closed
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (viewer != null) {
                // A broadcast with level 45 and scale 200 gives 45 * 100 / 200 = 22 by integer
                // division. A missing level defaults to the scale, giving 100.
                viewer.setBetteryLife((byte) (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, scale) * 100 / scale));
            }
        }
    };

    /**
     * Applies the screen suspend setting unless onActivityResult has run. screenCanSuspend 2
     * passes 300000, 3 passes 1800000, and any other value passes 0 to AndroidHardware. Errors are
     * swallowed.
     */
    private void onRessumeSet() {
        try {
            if (!onAcResultFlag) {
                KJViewer viewer = mKJFViewframe.getKJViewer();
                if (viewer.setting.globSetting.screenCanSuspend == 2) {
                    AndroidHardware.setScreenOffTimeOutNew(TorsaZaApp.this, viewer.setting.globSetting.screenCanSuspend, 300000);
                } else if (viewer.setting.globSetting.screenCanSuspend == 3) {
                    AndroidHardware.setScreenOffTimeOutNew(TorsaZaApp.this, viewer.setting.globSetting.screenCanSuspend, 1800000);
                } else
                    AndroidHardware.setScreenOffTimeOutNew(TorsaZaApp.this, viewer.setting.globSetting.screenCanSuspend, 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(batteryReceiver);
        try {
            if (mKJFViewframe != null) { // 避免viewer未创建时异常退出
                KJViewer viewer = mKJFViewframe.getKJViewer();
                // Rebinding the DAO makes the position go to the StorageService singleton.
                // saveOnlinePos then pushes a KOT book's position to the cloud only if the book is
                // already in cloud history. Exceptions and Errors from saving are swallowed.
                if (viewer.settingDao != StorageService.instance())
                    viewer.settingDao = StorageService.instance();
                viewer.saveReadPos(true);
                saveOnlinePos(viewer, false);
            }
        } catch (Exception | Error e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mKJFViewframe.getKJViewer() instanceof AndroidKJViewer) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MLog.d("RESOURCE", "TorsazaApp--------------------------onDestroy");
        // also make sure to reclaim resources if there are any.
        if (mKJFViewframe != null) {
            KJViewer viewer = mKJFViewframe.getKJViewer();
            if (viewer != null) {
                // Hides a wait dialog still shown by the viewer's callback so that it does not
                // outlive the window.
                if (viewer.kjViewerCallback != null) {
                    WaitDialog waitDialog = viewer.kjViewerCallback.getWaitDialog();
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.hide();
                    }
                }
            }
        }
        // When the activity is destroyed while not finishing, resources are released here. After
        // finish() has run, the finished flag prevents a second release.
        if (!isFinishing() && !finished) {
            releaseResource();
        }
        EventBus.getDefault().unregister(this);
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * The first call sets finished and runs releaseResource(), which calls super.finish(); later
     * calls do nothing.
     */
    @Override
    public void finish() {
        if (!finished) {
            finished = true;
            MLog.d("RESOURCE", "!!!!!!!!!!!!!finish!!!!!!!!!!!");
            releaseResource();
        }
    }

    private void releaseResource() {
        // super.finish() is called first. The handler queue is then emptied so that no pending
        // UPDATE opens a file during teardown.
        super.finish();
        MLog.d("RESOURCE", "******TorsaZaApp releaseResource");
        handler.removeCallbacksAndMessages(null);
        KJViewer viewer = mKJFViewframe.getKJViewer();

        if (viewer.settingDao != StorageService.instance())
            viewer.settingDao = StorageService.instance();

        // 无论是否存到书架,都更新阅读记录信息
        boolean isOpenOnlineBook = false;
        OnlineResource online = null;
        // KOT books are online books: the temporary online flag is cleared, the OnlineResource is
        // read for the cloud sync below, and bookUrl is filled only if back() has not already set
        // it. Books in other formats are added to the shelf when they have a path.
        if (viewer.isFormat("KOT")) {
            isOpenOnlineBook = true;
            ApplicationInfo.tempOnlineState = false;
            online = getOnlineResource(viewer);
            if (bookUrl == null) {
                bookUrl = getBookUrl(viewer);
            }
        } else {
            BookUrl url = getBookUrl(viewer);
            if (ValueUtil.isNotEmpty(url)) {
                UIFactory.addToShelf(TorsaZaApp.this, url.url);
            }
        }

        // Advert resources are released only for TXT books, and only when at least one advert is
        // counted.
        if (viewer.isFormat("TXT") && AdvertDisplayManager.getInstance().mAdNumber > 0) {
            AdvertDisplayManager.getInstance().releaseAllResource();
        }

        ApplicationInfo.syncSetting(viewer);
        // Copies isPutOnlineBookshelf into ChargeCenter.isFirstReadOnlineBook. addCloudDB reads
        // that flag just after, so a declined shelf prompt stops a first-read sync.
        ChargeCenter.isFirstReadOnlineBook = isPutOnlineBookshelf;
        // 第三方OnlineResouce可能为null;需要判断一，才进行下面的操作
        if (isOpenOnlineBook && online != null) {
            addCloudDB(online); // 联网文本同步到库
        }
        // The global reading state is reset so that the rest of the app sees no open book.
        mKJFViewframe.releaseResource();
        ApplicationInfo.inReadBookId = -1;
        ApplicationInfo.readBookId = -1;
        ApplicationInfo.openFailedReason = null;
        ApplicationInfo.torsazaApp = null;

        AppManager.getInstance().isNeedFinishBookView = true;

        if (ActivityStack.getInstance().currentActivity() != null) {
            ActivityStack.getInstance().removeActivity(TorsaZaApp.this);
        }
        // The handler is nulled here, so updateKJViewer must not be called after release.
        handler = null;
        // Runs after the frame is released and reads the viewer's setting to restore the system
        // screen timeout.
        setSysScreen();
    }

    /**
     * For screenCanSuspend 2 or 3 it passes AndroidHardware.SystemScreenSupent as the timeout;
     * other modes leave the screen setting alone. Errors are ignored.
     */
    private void setSysScreen() {
        try {
            KJViewer viewer = mKJFViewframe.getKJViewer();
            switch (viewer.setting.globSetting.screenCanSuspend) {
                case 2:
                    AndroidHardware.setScreenOffTimeOutNew(TorsaZaApp.this, viewer.setting.globSetting.screenCanSuspend, AndroidHardware.SystemScreenSupent);
                    break;
                case 3:
                    AndroidHardware.setScreenOffTimeOutNew(TorsaZaApp.this, viewer.setting.globSetting.screenCanSuspend, AndroidHardware.SystemScreenSupent);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For both orientations the frame is laid out again and a theme change is fired with null;
        // any other orientation value is ignored.
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mKJFViewframe.onConfigurationChanged(newConfig);
                mKJFViewframe.getKJViewer().fireChangeThemeEvent(null);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mKJFViewframe.onConfigurationChanged(newConfig);
                mKJFViewframe.getKJViewer().fireChangeThemeEvent(null);
                break;
        }
    }

    public AndroidKJFileViewFrame getFrame() {
        return mKJFViewframe;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This flag makes onRessumeSet skip its screen timeout change. Nothing in this class sets
        // it back to false.
        onAcResultFlag = true;
        switch (requestCode) {
            // NO_NET results come back from the network settings screen that openNetDlg opens. If
            // the network is still unavailable, the dialog is shown again, repeating until it is
            // available or the user cancels.
            case NO_NET:
                if (!AndroidHardware.networkIsAvailable(this)) {
                    openNetDlg(false);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                mKJFViewframe.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean onAcResultFlag = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK and MENU are consumed on key down and only flagged. The action runs in onKeyUp, so
        // a key-up without a flagged key-down goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                keyBackPressed = true;
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyBackPressed) {
                keyBackPressed = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        back();
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                        // MENU toggles full-screen mode. With no viewer or setting, the event
                        // falls through to the superclass.
                        AndroidKJViewer viewer = null;
                        try {
                            if (ValueUtil.isNotEmpty(mKJFViewframe)) {
                                viewer = mKJFViewframe.viewer;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (viewer != null && viewer.setting != null) {
                            viewer.setFullScreen(!viewer.setting.isFullScreenMode());
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    private ViewerUpdateHandler handler;

    /**
     * Static, with a weak reference, so the handler does not hold the activity; messages that
     * arrive after the activity is collected are dropped.
     */
    static class ViewerUpdateHandler extends Handler {
        WeakReference<TorsaZaApp> mActivity;

        public ViewerUpdateHandler(TorsaZaApp app) {
            mActivity = new WeakReference<>(app);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE:
                    TorsaZaApp app = mActivity.get();
                    if (app != null) {
                        // Reopens the viewer on BookInfoManager.filePath, on the main-thread
                        // looper where onCreate created the handler.
                        app.mKJFViewframe.getKJViewer().openFile(BookInfoManager.filePath);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static final int NO_NET = 100;
    private static final int UPDATE = 1;

    /**
     * Posts UPDATE instead of opening the file directly, so a caller on another thread gets the
     * file opened on the handler's thread.
     */
    public void updateKJViewer() {
        handler.sendMessage(handler.obtainMessage(UPDATE));
    }

    private void openNetDlg(final boolean addBookMark) {
        // Confirm opens network settings and expects a NO_NET result back. Cancel undoes the
        // first-read bookkeeping, deletes the downloaded book file on the calling thread, and
        // finishes unless addBookMark is set.
        UIFactory.showConfirmDlg(this, 0, R.string.need_to_open_net, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();

                startActivityForResult(IntentActionUtil.getNetSetting(), NO_NET);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
                isPutOnlineBookshelf = false;
                ChargeCenter.firstReadOnlineBookCount--;
                if (bookUrl != null) {
                    KJFileUrl fileUrl = KJFileUrl.parse(bookUrl.url);
                    FileSystem.deleteFile(fileUrl.filePath);
                }
                if (!addBookMark) {
                    finish();
                }
            }
        });
    }

    /**
     * Returns true only when the book's extension is CBZ, KEB, KEA, EPUB or EPUB2,
     * case-insensitively, and StorageService already has a book at that path. For example,
     * "/a/b.epub" counts only if it is stored.
     */
    private boolean checkWholeBookExsitsInBookShelf(
            AndroidKJViewer viewer) {
        boolean result = false;
        BookUrl url = getBookUrl(viewer);
        if (url != null) {
            String format = FileInfo.getFileExeName(url.url);
            if (!(StringUtil.isEmpty(format))) {
                if ("CBZ".equalsIgnoreCase(format) || "KEB".equalsIgnoreCase(format) || "KEA".equalsIgnoreCase(format) || "EPUB".equalsIgnoreCase(format)
                        || "EPUB2".equalsIgnoreCase(format)) {
                    if (StorageService.instance().findBookByPath(url.url) != null) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private void back() {
        AndroidKJViewer viewer = null;
        try {
            if (ValueUtil.isNotEmpty(mKJFViewframe)) {
                viewer = mKJFViewframe.viewer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Switches the viewer into full-screen mode if it is not in it yet, then decides how to
        // leave; with no viewer, nothing else happens.
        if (viewer != null) {
            if (viewer.setting != null && !viewer.setting.isFullScreenMode()) {
                viewer.setFullScreen(true);
            }
            if (viewer.isFormat("KOT")) {
                bookUrl = getBookUrl(viewer);
                BookUrl shelfFind = null;
                if (ApplicationInfo.cloudHistory != null)
                    shelfFind = ApplicationInfo.cloudHistory.find(bookUrl);
                // isExistCloud and isPutOnlineBookshelf are read later by releaseResource and
                // addCloudDB.
                isExistCloud = (shelfFind != null);
                isPutOnlineBookshelf = ChargeCenter.isFirstReadOnlineBook;
                // A KOT book not found in cloud history, on a first read, gets the add-to-shelf
                // dialog instead of finishing at once.
                if (!isExistCloud && ChargeCenter.isFirstReadOnlineBook) {
                    addBookshelfDlg(null, false);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * addBookMark selects the hint text and the outcome. When it is true, OK calls the callback
     * instead of finishing, and cancel leaves the activity open. OK with no network goes through
     * openNetDlg.
     */
    public void addBookshelfDlg(final NBSApiCallback callback, final boolean addBookMark) {
        String hint1 = getString(R.string.dlg_add_to_shelf_info1);
        String hint2 = getString(R.string.dlg_add_to_shelf_info);

        UIFactory.showAddBookDlg(TorsaZaApp.this, (addBookMark ? hint2 : hint1), new UIFactory.DlalogClickListener() {
            @Override
            public void onClickOk() {
                if (!AndroidHardware.networkIsAvailable(TorsaZaApp.this)) {
                    openNetDlg(addBookMark); // 弹出框时可能网络连接失败，这里给予处理
                } else {
                    ToastHelper.show(getApplicationContext(), R.string.collect_to_shelf_success);

                    if (addBookMark) {
                        if (callback != null) {
                            callback.onFinished(null);
                        }
                    } else {
                        finish();
                    }
                }
            }

            @Override
            public void onClickCancel() {
                // Cancel clears isPutOnlineBookshelf so releaseResource does not sync the book as
                // a first read, decrements the first-read count, and deletes the book file on a
                // background thread.
                isPutOnlineBookshelf = false;
                ChargeCenter.firstReadOnlineBookCount--;
                if (bookUrl != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            KJFileUrl fileUrl = KJFileUrl.parse(bookUrl.url);
                            FileSystem.deleteFile(fileUrl.filePath);
                        }
                    }.start();

                }
                if (!addBookMark) {
                    finish();
                }
            }
        });
    }

    /**
     * Starts as true. back() recomputes it for KOT books before finishing, and addCloudDB syncs
     * only when it or the first-read flag is set.
     */
    private boolean isExistCloud = true;
    private boolean isPutOnlineBookshelf = false;

    /**
     * Updates cloud progress only for KOT books already present in cloud history; isSavePos is
     * passed through to SyncUtil.
     */
    private void saveOnlinePos(KJViewer viewer, boolean isSavePos) {
        if (viewer.isFormat("KOT")) {
            BookUrl url = getBookUrl(viewer);
            BookUrl shelfFind = ApplicationInfo.cloudHistory.find(url);
            if (shelfFind != null) {
                SyncUtil.addCloudBook(url, getOnlineResource(viewer), getApplication(), isSavePos);
            }
        }
    }

    private void addCloudDB(OnlineResource online) {
        // Runs only when the book was already in the cloud or is a first read. A first read adds a
        // callback that refreshes the shelf page when the result is the string "1".
        if (isExistCloud || ChargeCenter.isFirstReadOnlineBook) {
            boolean isLogin = ApplicationInfo.nbsApi.isLogin();
            if (ChargeCenter.isFirstReadOnlineBook) {
                NBSApiCallback networkServiceCallback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if ("1".equals(result)) {
                            if (ApplicationInfo.nbookShelfPage != null) {
                                ApplicationInfo.nbookShelfPage.refresh();
                            }
                        }
                    }
                };
                SyncUtil.addCloudBook(bookUrl, online, getApplication(), isLogin, networkServiceCallback);
            } else {
                SyncUtil.addCloudBook(bookUrl, online, getApplication(), isLogin);
            }
        }
    }

    private OnlineResource getOnlineResource(KJViewer viewer) {
        // The casts assume a KOT document, so every caller checks isFormat("KOT") before calling.
        return ((KJTextFileKot) ((ITextDocument) viewer.doc).getITextFile()).getOnlineResource();
    }

    /**
     * Builds a new BookUrl from the document path, with the current bookmark and initTime()
     * applied. Returns null when there is no document or the path is empty.
     */
    private BookUrl getBookUrl(KJViewer viewer) {
        BookUrl bookUrl = null;

        if (viewer.doc != null) {
            String fullPath1 = (String) viewer.doc.getFullPath();
            if (!ValueUtil.isStrEmpty(fullPath1)) {
                bookUrl = new BookUrl(fullPath1);
                bookUrl.lastReadBmc = viewer.doc.getBookmark();
                bookUrl.initTime();
            }
        }
        return bookUrl;
    }

    private BookUrl bookUrl;			// 联网文件路径
    private AndroidKJFileViewFrame mKJFViewframe;

    private boolean keyBackPressed = false;
    private boolean finished = false;
    /**
     * Bundle key shared by onSaveInstanceState and onCreate for the KOT book path.
     */
    private final String KEY_FULL_PATH = "fullpath";

    @Override
    public boolean onSearchRequested() {
        mKJFViewframe.showSearchBar();
        return true;
    }

    /**
     * Called on the main thread for events posted with the initJumpButton tag while registered.
     * Data is preloaded against the frame before the button is set up.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "initJumpButton")
    public void initJumpButton(BaseEvent event) {
        JumpButtonManager.getInstance().preLoadData(this, mKJFViewframe);
        JumpButtonManager.getInstance().initJumpButton();
    }

}
