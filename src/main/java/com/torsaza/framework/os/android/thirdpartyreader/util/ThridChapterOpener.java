package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * Turns to the next or previous chapter of a third-party book: the chapter's text is fetched from
 * its source off the UI thread (unless it is already held), then the reader opens it; on failure
 * the reason is shown. The wait dialog closes either way.
 */
final class ThridChapterOpener {
    /** Fetches a chapter's text into the chapter (on a worker thread); false with error[0] set on failure. */
    interface Loader {
        boolean load(NBSError[] error);
    }

    private ThridChapterOpener() {
    }

    static void open(final TextDocument txtDoc, final OnlineResourceItem chapter, final boolean isNext,
                     final AndroidKJViewer viewer, final Dialog progressDlg, final Loader loader) {
        final Handler ui = new Handler(Looper.getMainLooper());
        if (chapter.hasFull()) {
            finish(txtDoc, isNext, viewer, progressDlg, null);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                final NBSError[] error = new NBSError[1];
                final boolean ok = loader.load(error);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(txtDoc, isNext, viewer, progressDlg, ok ? null : error[0]);
                    }
                });
            }
        }.start();
    }

    private static void finish(TextDocument txtDoc, boolean isNext, AndroidKJViewer viewer, Dialog progressDlg,
                               NBSError error) {
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
        if (error != null) {
            if (viewer != null && viewer.getActivity() != null) {
                ToastHelper.show(viewer.getActivity(), error.errMsg != null ? error.errMsg : "章节加载失败");
            }
        } else if (isNext) {
            txtDoc.openNextInnerFile();
        } else {
            txtDoc.openPrevInnerFile();
        }
    }
}
