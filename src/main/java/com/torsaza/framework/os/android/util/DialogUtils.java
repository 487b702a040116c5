package com.torsaza.framework.os.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.view.DownloadDialog;

/**
 * The small dialogs several screens share. One of them is open at a time; dismiss() closes it.
 */
public final class DialogUtils {
    private static Dialog sDialog;

    private DialogUtils() {
    }

    /** Closes the dialog last shown here, if it is still open. */
    public static void dismiss() {
        if (sDialog != null) {
            try {
                if (sDialog.isShowing()) {
                    sDialog.dismiss();
                }
            } catch (RuntimeException ignored) {
                // its window is already gone
            }
            sDialog = null;
        }
    }

    /**
     * Asks whether to download the advert's app (named by the advert's first title); confirm is
     * run by the dialog's download button, the cancel button closes it.
     */
    public static void showDownPromptDialog(Context context, AdvertInfo adInfo, View.OnClickListener confirm) {
        dismiss();
        DownloadDialog dialog = new DownloadDialog(context);
        sDialog = dialog;
        dialog.show(adInfo);
        dialog.setClickListener(confirm);
    }

    /** Asks whether to remove the advert from the shelf; yes tells listener. */
    public static void showAdvertDeleteDialog(Context context, final UIListener listener) {
        dismiss();
        sDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.advert_delete_prompt)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.notifyUI();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The bookmark menu of a long press: delete this bookmark (R.id.tv_delete) or clear all
     * (R.id.tv_empty); the id of the option tapped goes to listener as args[0].
     */
    public static void showManagerBookMarkDialog(Context context, final UIListener listener) {
        dismiss();
        View view = View.inflate(context, R.layout.dlg_manager_bookmark, null);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.notifyUI(v.getId());
                }
            }
        };
        view.findViewById(R.id.tv_delete).setOnClickListener(click);
        view.findViewById(R.id.tv_empty).setOnClickListener(click);
        sDialog = dialog;
        dialog.show();
    }
}
