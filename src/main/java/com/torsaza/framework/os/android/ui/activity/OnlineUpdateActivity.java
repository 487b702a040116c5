/*
 * Shows whether a newer app version exists, downloads it and starts the install. initContentView
 * either shows version data the update manager already holds or asks it to run a check,
 * registering this activity for callbacks. The manager reports back through waiting and
 * updateView, and through messages on a main-looper handler. In those messages 0 and 1 mean the
 * download ended, 2 means no new version, and negative values carry download percent. updateView
 * stores verInfo, which initDownload needs before it shows the progress bar, and a finished
 * download leads to installAPK, which closes the activity.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.OnlineUpdateCallback;
import com.torsaza.framework.os.android.util.OnlineUpdateVerionManager;

public final class OnlineUpdateActivity extends BaseActivity implements Handler.Callback, View.OnClickListener, AndroidUtil.IDownloadProgressObserver, OnlineUpdateCallback {

    public static final String INPUT_PARAM_VERINFO    = "IP_VERINFO";
    /**
     * Set only through updateView and kept across state saves, and initDownload does nothing while
     * it or its download URL is null.
     */
    private OnlineUpdateVersionInfo verInfo;
    /**
     * Bound to the main looper with this activity as its callback, so messages from the manager
     * end up in handleMessage.
     */
    private Handler handler = null;
    private WapView.WAPProgressBar progress;
    private TextView appName;
    private TextView updateSummary;
    private WebView updateContent;
    private Button update;
    private Button cancel;
    private WaitDialog dialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (verInfo != null)
            outState.putSerializable(INPUT_PARAM_VERINFO, verInfo);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        handler = new Handler(getMainLooper(), this);
        
        ViewGroup res = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.online_update_dlg, null);
        setContentView(res);
        setProgressBarVisibility(false);
        progress = new WapView.WAPProgressBar(this, null);
        res.addView(progress, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        appName = (TextView) findViewById(R.id.update_app_name);
        updateSummary = (TextView) findViewById(R.id.update_date);
        updateContent = (WebView) findViewById(R.id.update_info);
        updateContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        update = (Button) findViewById(R.id.update);
        cancel = (Button) findViewById(R.id.cancel);
        
        update.setOnClickListener(this);
        cancel.setOnClickListener(this);
        // Skips a new check when the manager was triggered for a direct download and already holds
        // version data, reusing that data for the view.
        if (OnlineUpdateVerionManager.getInstance().trigger_download_entry == 1 && OnlineUpdateVerionManager.getInstance().verInfo != null) {
            OnlineUpdateVerionManager.getInstance().preLoadData(handler, this);
            this.updateView(OnlineUpdateVerionManager.getInstance().verInfo);
        } else {
            OnlineUpdateVerionManager.getInstance().check(this, ApplicationInfo.setting, 2);
            OnlineUpdateVerionManager.getInstance().preLoadData(handler, this);
            // Registers this activity so the manager can call waiting and updateView once the
            // check is running.
            OnlineUpdateVerionManager.getInstance().setViewCallback(this);
            OnlineUpdateVerionManager.getInstance().setViewStatus(2);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.update) {
            if (!AndroidHardware.networkIsAvailable(this)) {
                ApplicationInfo.youNeedToOpenNet(this);
            }
            // initDownload runs from the manager's finish callback, not at the moment of the
            // click.
            OnlineUpdateVerionManager.getInstance().downLoad(new NBSApiCallback() {
                @Override
                public void onFinished(final Object r) {
                    initDownload();
                }
            });
        } else if (id == R.id.cancel) {
            if (dialog != null && dialog.isShowing()) {
                dialog.hide();
                dialog = null;
            }
            // Dismisses any open wait dialog first, then closes with RESULT_CANCELED.
            finished(RESULT_CANCELED);
        }
    }

    private void finished(int state) {
        Bundle result = new Bundle();
        Intent intent = new Intent();
        // The extras bundle is always empty; callers only get the result code.
        intent.putExtras(result);
        setResult(state, intent);
        super.finish();
    }

    private void initDownload() {
        if (verInfo != null && verInfo.downloadUrl != null) {
            ToastHelper.show(this, "开始版本升级，请耐心等待...");
            progress.setProgress(0);
            progress.show();
            // Both buttons stay disabled until handleMessage gets message 0 or 1, which enables
            // them again.
            update.setEnabled(false);
            cancel.setEnabled(false);
        }
    }

    @Override
    public void onProgress(final int curPos, final int totalLength) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Maps bytes to a whole percent, so 512 of 2048 gives 25 and sends message -25.
                // Negating keeps progress apart from the status codes 0 to 2, and a percent of 0
                // is not sent because message 0 means the download ended.
                int percent = (int) ((float) curPos / (float) totalLength * 100);
                if (percent > 0) {
                    OnlineUpdateActivity.this.handler.sendEmptyMessage(-percent);
                }
            }
        });
    }

    private void installAPK(final int resultCode) {
        // Code 1 closes with RESULT_OK before the installer is started on the saved APK path;
        // every other code just closes with RESULT_CANCELED.
        if (resultCode == 1) {
            finished(RESULT_OK);
            AndroidUtil.installAPK(this, OnlineUpdateVerionManager.getInstance().getApkSavePath());
        } else {
            finished(RESULT_CANCELED);
        }
    }

    @Override
    public void waiting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    // Built once and reused, so repeated calls to waiting show the same dialog
                    // again.
                    dialog = new WaitDialog(OnlineUpdateActivity.this, 2000, true);
                    dialog.setMessage("检查更新中，请稍后...");
                }
                dialog.show();
            }
        });
    }

    @Override
    public void updateView(final OnlineUpdateVersionInfo versionInfo) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is hidden but kept, unlike the cancel and no-new-version paths, which
                // also drop the reference.
                if (dialog != null) {
                    dialog.hide();
                }

                verInfo = versionInfo;
                if (verInfo != null) {
                    appName.setText("检测到新版本" + verInfo.appVerName);
                    updateSummary.setText("更新日期：" + verInfo.updateDate + "    大小：" + verInfo.fileSize);
                    // whatNew is loaded as HTML, so the release notes can contain markup.
                    updateContent.loadDataWithBaseURL("", verInfo.whatNew, "text/html", "utf-8", ""); //支持html代码
                }
            }
        });
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case 0:
            // Messages 0 and 1 both end the download: the bar is hidden, the buttons are enabled
            // again, and installAPK decides by the code.
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hide();
                        update.setEnabled(true);
                        cancel.setEnabled(true);
                        installAPK(msg.what);
                    }
                });
                break;
            case 2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Waits 1500 ms before closing the wait dialog and showing "no new
                        // version", then disables and grays the update button.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.hide();
                                    dialog = null;
                                }
                                updateSummary.setText(getResources().getString(R.string.not_found_new_version));
                                update.setEnabled(false);
                                update.setBackgroundColor(getResources().getColor(R.color.item_down_color));
                                ToastHelper.show(OnlineUpdateActivity.this, R.string.not_found_new_version);
                            }
                        }, 1500);
                    }
                });
            // Only negative codes change the bar, as the negated percent from onProgress, so -25
            // sets it to 25.
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (msg.what < 0)
                            progress.setProgress(-msg.what);
                    }
                });
                break;
        }
        // Always returns true, so the handler treats every message as handled.
        return true;
    }
}
