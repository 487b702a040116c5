package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.activity.OnlineUpdateVersionInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * Checks the book-store server for a newer version of the app and downloads its package.
 * <p>
 * check asks the server (op getversion); the answer is kept: verInfo is the newer version, or
 * null when the installed one is the newest. The update screen registers with setViewCallback and
 * setViewStatus(STATUS_SHOWING) and then hears, at once or when the answer comes, waiting() while
 * the check runs, updateView(verInfo) for a newer version, or message 2 on the handler given to
 * preLoadData for none. downLoad fetches the package to getApkSavePath(), reports progress to the
 * observer given to preLoadData and ends with message 1 (done) or 0 (failed) on that handler.
 */
public class OnlineUpdateVerionManager {

    /** Message to the handler: the download failed. */
    public static final int MSG_DOWNLOAD_FAILED = 0;
    /** Message to the handler: the package is downloaded, ready to install. */
    public static final int MSG_DOWNLOAD_DONE = 1;
    /** Message to the handler: no newer version. */
    public static final int MSG_NO_NEW_VERSION = 2;

    /** setViewStatus: the update screen shows and waits for the check. */
    public static final int STATUS_SHOWING = 2;

    private static final int CHECK_NONE = 0, CHECK_RUNNING = 1, CHECK_DONE = 2;

    private static OnlineUpdateVerionManager instance;

    /** 1 when the update screen opens to download the version already found (verInfo). */
    public int trigger_download_entry = 0;
    /** The newer version the last check found, or null. */
    public volatile OnlineUpdateVersionInfo verInfo;

    private Handler handler;
    private volatile AndroidUtil.IDownloadProgressObserver observer;
    private OnlineUpdateCallback viewCallback;
    private int viewStatus = 0;
    private int checkState = CHECK_NONE;
    private boolean downloading = false;

    public static synchronized OnlineUpdateVerionManager getInstance() {
        if (instance == null) {
            instance = new OnlineUpdateVerionManager();
        }
        return instance;
    }

    /** Where download results (messages 0, 1) and "no new version" (2) go, and who hears progress. */
    public synchronized void preLoadData(Handler handler, AndroidUtil.IDownloadProgressObserver observer) {
        this.handler = handler;
        this.observer = observer;
    }

    public synchronized void setViewCallback(OnlineUpdateCallback callback) {
        this.viewCallback = callback;
    }

    public synchronized void setViewStatus(int status) {
        viewStatus = status;
        if (status == STATUS_SHOWING && viewCallback != null && checkState == CHECK_RUNNING) {
            viewCallback.waiting();
        }
        report();
    }

    /**
     * Asks the server for the newest version; does nothing while a check runs. The mode tells who
     * asks (2: the user, from the update screen); the answer is reported to the screen in any
     * case.
     */
    public synchronized void check(Context ctx, ViewerSetting setting, int mode) {
        if (checkState == CHECK_RUNNING) {
            return;
        }
        checkState = CHECK_RUNNING;
        if (viewStatus == STATUS_SHOWING && viewCallback != null) {
            viewCallback.waiting();
        }
        final int installed = installedVersionCode(ctx);
        NBSApi api = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi : new NBSApi();
        api.getUpdateVersionInfo(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                OnlineUpdateVersionInfo info = (OnlineUpdateVersionInfo) data;
                done(info != null && info.appVerCode > installed ? info : null);
            }

            @Override
            public void onFailed(NBSError error) {
                done(null);
            }

            @Override
            public void onCancel(int nbsid) {
                done(null);
            }
        });
    }

    private synchronized void done(OnlineUpdateVersionInfo info) {
        verInfo = info;
        checkState = CHECK_DONE;
        report();
    }

    /** Tells the showing screen the answer of a finished check. */
    private void report() {
        if (viewStatus != STATUS_SHOWING || checkState != CHECK_DONE) {
            return;
        }
        if (verInfo != null) {
            if (viewCallback != null) {
                viewCallback.updateView(verInfo);
            }
        } else if (handler != null) {
            handler.sendEmptyMessage(MSG_NO_NEW_VERSION);
        }
    }

    /**
     * Downloads the package of verInfo; callback.onFinished(verInfo) tells that the download has
     * started. Nothing happens without a newer version or while a download runs.
     */
    public void downLoad(NBSApiCallback callback) {
        final OnlineUpdateVersionInfo info = verInfo;
        synchronized (this) {
            if (info == null || info.downloadUrl == null || downloading) {
                return;
            }
            downloading = true;
        }
        final String savePath = getApkSavePath();
        if (callback != null) {
            callback.onFinished(info);
        }
        new Thread("online_update") {
            @Override
            public void run() {
                boolean ok = fetch(info.downloadUrl, savePath);
                Handler h;
                synchronized (OnlineUpdateVerionManager.this) {
                    downloading = false;
                    h = handler;
                }
                if (h != null) {
                    h.sendEmptyMessage(ok ? MSG_DOWNLOAD_DONE : MSG_DOWNLOAD_FAILED);
                }
            }
        }.start();
    }

    private boolean fetch(String url, String savePath) {
        if (savePath == null) {
            return false;
        }
        return AndroidUtil.downloadFile(url, savePath, new AndroidUtil.IDownloadProgressObserver() {
            @Override
            public void onProgress(int curPos, int totalLength) {
                AndroidUtil.IDownloadProgressObserver o = observer;
                if (o != null) {
                    o.onProgress(curPos, totalLength);
                }
            }
        });
    }

    /** Where the package of verInfo is saved (in the app's download folder). */
    public String getApkSavePath() {
        String dir = StorageService.getAppDownloadDir();
        OnlineUpdateVersionInfo info = verInfo;
        if (dir == null) {
            return null;
        }
        return dir + "/TorsaZa_" + (info != null && info.appVerName != null ? info.appVerName : "update") + ".apk";
    }

    private static int installedVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
