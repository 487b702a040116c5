package com.torsaza.framework.os.android.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.torsaza.framework.hd.R;

import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.util.OpenFailedReason;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.Locale;

/**
 * The app's state, shared by every screen (there is no Application class): the context, the
 * viewer settings, the reading history, the shelf and the reader screen while it is open.
 * loadConfig runs first (every screen calls it through initActivityEnv), loadHistory reads the
 * history from the store.
 */
public final class ApplicationInfo {
    public static Context appContext;
    public static String version = "";
    public static String channelID = "";

    /** The viewer settings, loaded from the store by loadConfig. */
    public static ViewerSetting setting;
    /** The local reading history: the books on the shelf, the most recent last. */
    public static ReadHistory history = new ReadHistory();
    /** The cloud shelf of the signed-in user: the online books, as shelf entries (.kot paths). */
    public static ReadHistory cloudHistory = new ReadHistory();
    /** The rows the shelf shows (batch management works on them). */
    public static ListDataModel listModel;
    /** The shelf page while it is shown. */
    public static AllBookShelfRefactor nbookShelfPage;
    /** The reader screen (TorsaZaApp) while it is open. */
    public static Activity torsazaApp;
    /** Book-store id of the online book open in the reader; -1 for none. */
    public static long readBookId = -1;
    public static long inReadBookId = -1;
    /** Closing a screen goes back to the shelf (set by the end page of an online book). */
    public static boolean EndPageFlag = false;
    /** An online book is being read without being on the cloud shelf. */
    public static boolean tempOnlineState = false;
    /** Why the last online chapter could not be loaded, for the reading screen; null for none. */
    public static OpenFailedReason openFailedReason;
    /** The batch chapter download dialog while it shows (what 0: arg1/arg2 first/last chapter; what 1: obj done). */
    public static Handler batchChapterHandler;
    /** The shelf while it shows download progress (obj: DownStepInfo). */
    public static Handler mprogressHandler;
    /** The book-store client; made by loadConfig with the login saved by the last sign-in. */
    public static NBSApi nbsApi;
    /** The tip shown over the current screen, if any; a touch first hides it. */
    public static ActivityTips tips;

    /** A tip shown over a screen. */
    public interface ActivityTips {
        /** Hides the tip; true when it was showing. */
        boolean activityTipHide();
    }

    private ApplicationInfo() {
    }

    /**
     * Sets up the app state once per app: the context, version and channel, the store and the
     * viewer settings (the defaults for the screen density, then what the store holds).
     */
    public static synchronized void loadConfig(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (setting != null && appContext == app && StorageService.instance() != null) {
            restoreLogin(StorageService.instance());
            return;
        }
        appContext = app;
        version = ValueUtil.getAppVersionName();
        String channel = ValueUtil.getChannelID(app);
        channelID = channel != null ? channel : "";
        StorageService service = startService(app);
        String cacheDir = StorageService.getCacheDir();
        if (cacheDir != null) FileSystem.CACHE_PATH = cacheDir + "/";  // archive entries are unpacked here
        TextEncoding.init(Locale.getDefault());                         // ANSI text: GBK, BIG5 or EUC-KR
        ViewerSetting vs = new ViewerSetting();
        vs.setDefault(app.getResources().getDisplayMetrics().density);
        service.loadSetting(vs);
        setting = vs;
        history = new ReadHistory();
        restoreLogin(service);
    }

    /** Makes the book-store client, signed in as the saved login (if any), when there is none. */
    private static void restoreLogin(StorageService service) {
        if (nbsApi == null) {
            nbsApi = new NBSApi(service.loadNBSLoginInfo());
        }
    }

    /**
     * True when the book-store client has a session. Without one it starts a sign-in in the
     * background (the saved session, else this device's account) and returns false, so the caller
     * may try again once it is done.
     */
    public static boolean logined(Context ctx) {
        if (nbsApi == null) {
            loadConfig(ctx);
        }
        if (nbsApi.isAccountLogin()) {
            return true;
        }
        if (AndroidHardware.networkIsAvailable(ctx)) {
            nbsApi.autoLogin(ctx, "", null);
        }
        return false;
    }

    /** Tells the user that this needs a network connection. */
    public static void youNeedToOpenNet(Context ctx) {
        if (ctx != null) {
            ToastHelper.show(ctx, R.string.online_need_network);
        }
    }

    /** True when the system routes HTTP through a proxy. */
    public static boolean detectIfProxyExist(Context ctx) {
        String host = System.getProperty("http.proxyHost");
        return host != null && host.length() > 0;
    }

    /** Opens the store. */
    public static StorageService startService(Context ctx) {
        return StorageService.startService(ctx);
    }

    /** Prepares a screen: the app state, and the screen orientation the user chose. */
    public static void initActivityEnv(Activity act, int flags) {
        loadConfig(act);
        AndroidHardware.setActivityOrientation(act, setting.globSetting.screenMode);
    }

    /** Reads the reading history from the store. */
    public static void loadHistory(Context ctx) {
        ReadHistory rh = startService(ctx).loadReadHistory();
        history = rh != null ? rh : new ReadHistory();
    }

    /**
     * Reads the cloud shelf of the user userName from the store into cloudHistory; without a user
     * (nobody signed in) the cloud shelf is empty.
     */
    public static void loadCloud(Context ctx, String userName) {
        startService(ctx);
        if (userName == null || userName.length() == 0) {
            cloudHistory = new ReadHistory();
        } else {
            SyncUtil.loadCloudHistory(userName);
        }
    }

    /**
     * Puts the last backup (StorageService.backup) back and reloads what the app holds from it:
     * the viewer settings and the reading history.
     */
    public static void restore(Context ctx) throws java.io.IOException {
        StorageService.restore(ctx);
        if (setting == null) {
            loadConfig(ctx);
        } else {
            // the screens hold this object: it takes the restored values
            StorageService.instance().loadSetting(setting);
        }
        loadHistory(ctx);
    }

    /** The kept chapter list of an online book for the user: oid index+1 .. index+size (see StorageService). */
    public static NBSBookVolumeSet loadVolums(String bookId, String user, int index, int size) {
        return StorageService.instance().loadBoughtChapters(bookId, user, index, size);
    }

    /** The chapter count of an online book on the signed-in user's cloud shelf; -1 when it is not known. */
    public static int getBookVct(long bookId) {
        String user = nbsApi != null ? nbsApi.getUserName() : null;
        BookNetMark mark = user != null ? StorageService.instance().getBookNetMark(user, bookId) : null;
        if (mark == null || mark.vct == null) {
            return -1;
        }
        try {
            return Integer.parseInt(mark.vct.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Empties the shelf: every book, cover and history record in the store, and the history held. */
    public static void clearDB() {
        StorageService.instance().clearAllBook();
        history = new ReadHistory();
    }

    public static void saveSetting() {
        if (setting != null && StorageService.instance() != null) {
            StorageService.instance().saveSetting(setting);
        }
    }

    /** Keeps the reader's settings as the viewer leaves them. */
    public static void syncSetting(KJViewer viewer) {
        if (viewer != null && viewer.setting != null) {
            setting = viewer.setting;
            saveSetting();
        }
    }

    /** True in night mode: the text theme is the night theme. */
    public static boolean getDayOrNeightMode() {
        return setting != null && setting.txtTheme.id == setting.txtNeightTheme.id;
    }

    /**
     * Leaves night mode: the text gets the day theme (keeping its font) and the current screen
     * the brightness the user set.
     */
    public static void setBrightness() {
        if (setting == null) {
            return;
        }
        if (getDayOrNeightMode()) {
            setting.applyTheme((Theme) setting.txtDayTimeTheme.clone(), false);
            saveSetting();
        }
        Activity act = ActivityStack.getInstance().currentActivity();
        if (act != null) {
            AndroidHardware.setActivityBrightness(act, setting.globSetting.screenLight);
        }
    }

    /**
     * The document of the book being read, handed to the table of contents and bookmark screen
     * (ChapterAcitvity): the reading screen sets it before it opens that screen, which clears it
     * when it closes.
     */
    public static com.torsaza.framework.model.viewer.IDocument doc;

    /**
     * After the signed-in user changed (sign-in, registration, log out): reloads the shelf (the
     * reading history) and the cloud shelf of the user now signed in.
     */
    public static void setFlash(boolean shelf, boolean cloud, Context ctx) {
        if (shelf) {
            loadHistory(ctx);
            if (nbookShelfPage != null) {
                nbookShelfPage.refresh();
            }
        }
        if (cloud) {
            loadCloud(ctx, nbsApi != null ? nbsApi.getUserName() : null);
        }
    }
}
