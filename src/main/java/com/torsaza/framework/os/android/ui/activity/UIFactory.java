package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;

/**
 * Shared dialogs and actions of the screens.
 */
public final class UIFactory {
    private UIFactory() {
    }

    /**
     * Puts the book url on the shelf: a book not in the reading history yet is added as the most
     * recent one and stored. The history is read from the store first, so a position the reader
     * stored is kept.
     */
    public static void addToShelf(Context ctx, String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        ApplicationInfo.loadHistory(ctx);
        ReadHistory history = ApplicationInfo.history;
        BookUrl bu = new BookUrl(url);
        if (history.find(bu) == null) {
            bu.initTime();
            history.add(bu, true);
            StorageService.instance().saveReadHistory(history);
        }
    }

    /**
     * A question with OK (positive) and, when negative is given, Cancel; title 0 shows none. The
     * dialog closes on either button.
     */
    public static void showConfirmDlg(Activity act, int title, int message, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        AlertDialog.showConfirmDlg(act, title, message, positive, negative);
    }

    /** The two answers to the add-to-shelf question (showAddBookDlg). */
    public interface DlalogClickListener {
        void onClickOk();

        void onClickCancel();
    }

    /** Asks whether to put the book on the shelf (the question is hint); OK or Cancel answers. */
    public static void showAddBookDlg(Context ctx, String hint, final DlalogClickListener listener) {
        AlertDialog dlg = new AlertDialog(ctx);
        dlg.setMessage(hint);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClickOk();
                }
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClickCancel();
                }
            }
        });
        dlg.show();
    }
}
