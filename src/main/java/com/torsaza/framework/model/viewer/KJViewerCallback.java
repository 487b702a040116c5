/*
 * Reacts to online book loading by driving dialogs on the app's current screen: waitting shows a
 * wait dialog, while updateView, dataLoadFailed and needPay hide it. Load types 4 and 5 offer a
 * retry, and needPay or declining the retry finish the app activity. The dialog field holds the
 * latest wait dialog, so later calls hide that one.
 */
package com.torsaza.framework.model.viewer;

import android.content.DialogInterface;
import android.util.Log;

import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.IViewerCallback;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;

/**
 * Dialog work is posted with runOnUiThread, and each step is skipped while
 * ApplicationInfo.torsazaApp is null.
 */
public class KJViewerCallback implements IViewerCallback {
    private static final String TAG = "KJViewerCallback";

    /**
     * Written on the UI thread by showWaittingDialog and read by the hide runnables; null until
     * the first wait.
     */
    WaitDialog dialog;

    public void waitting() {
        if (ApplicationInfo.torsazaApp != null) {
            showWaittingDialog();
        }
    }

    public void updateView(String filePath) {
        if (ApplicationInfo.torsazaApp != null) {
            ApplicationInfo.torsazaApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.hide();
                    }
                }
            });

        }
        // updateKJViewer is called directly instead of being posted through runOnUiThread like the
        // hide above.
        if (ApplicationInfo.torsazaApp != null) {
            ((TorsaZaApp) ApplicationInfo.torsazaApp).updateKJViewer();
        }
    }

    public void dataLoadFailed(final NBSBookInfo bookInfo, final int loadType) {
        Log.e(TAG, "!!!!!Dataload failed!!!!");
        if (ApplicationInfo.torsazaApp != null) {
            ApplicationInfo.torsazaApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.hide();
                    }

                }
            });
        }

        // Only these two load types get a retry prompt; any other failure just hides the wait
        // dialog.
        if (loadType == 4
                || loadType == 5) {
            showRetryDialog(bookInfo, loadType);
        }
    }

    @Override
    public void needPay(NBSBookInfo bookInfo, NBSChapterBatchPayInfo payInfo) {
        if (ApplicationInfo.torsazaApp != null) {
            ApplicationInfo.torsazaApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.hide();
                    }
                    // Hides the wait dialog and then finishes the app activity on the UI thread.
                    ApplicationInfo.torsazaApp.finish();
                }
            });
        }
    }

    /**
     * Has no null check before runOnUiThread, so callers must make sure ApplicationInfo.torsazaApp
     * is set; each call builds a new dialog and replaces the field.
     */
    private void showWaittingDialog() {
        ApplicationInfo.torsazaApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ApplicationInfo.torsazaApp != null) {
                    dialog = new WaitDialog(ApplicationInfo.torsazaApp, true);
                    dialog.setMessage("\u52a0\u8f7d\u4e2d...");
                    dialog.show();
                }
            }
        });
    }

    private void showRetryDialog(final NBSBookInfo bookInfo, final int loadType) {
        if (ApplicationInfo.torsazaApp != null) {
            ApplicationInfo.torsazaApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This local AlertDialog shadows the field, so the stored wait dialog is left
                    // as it was.
                    AlertDialog dialog = new AlertDialog(ApplicationInfo.torsazaApp);
                    dialog.setMessage("\u7f51\u7edc\u72b6\u51b5\u4e0d\u4f73\uff0c\u662f\u5426\u91cd\u8bd5?");
                    dialog.setTitle("\u786e\u8ba4");
                    dialog.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // bookInfo.id must parse as an int or Integer.parseInt throws
                            // NumberFormatException, and vols needs at least one volume; the retry
                            // reuses the failed loadType and then shows a new wait dialog.
                            int bookId = Integer.parseInt(bookInfo.id);
                            BookInfoManager.getInstance().retry(bookId, ((NBSBookVolume) bookInfo.vols.get(0)).index, loadType);
                            showWaittingDialog();
                        }
                    });
                    dialog.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining the retry closes the app activity.
                            ApplicationInfo.torsazaApp.finish();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Null until waitting has shown a dialog.
     */
    public WaitDialog getWaitDialog() {
        return dialog;
    }
}
