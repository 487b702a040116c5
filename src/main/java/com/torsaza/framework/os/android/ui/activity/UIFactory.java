package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;

import org.json.JSONArray;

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

    /** After a search: OK stays at the position found, Cancel goes back to where reading was (bm). */
    public static void showConfirmCurPosDlg(Activity act, final KJViewer viewer, final Bookmark bm) {
        showConfirmDlg(act, 0, R.string.confirm_cur_pos, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewer.jumpToBm(bm);
            }
        });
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

    /** "About": the app's name, its version and channel, and what it does. */
    public static Dialog createAboutUsDlg(Activity act) {
        AlertDialog dlg = new AlertDialog(act);
        dlg.setTitle(R.string.TBI_AboutUs);
        dlg.setMessage(act.getString(R.string.about_us_msg, act.getString(R.string.app_name),
                ApplicationInfo.version, ApplicationInfo.channelID));
        dlg.setPositiveButton(R.string.ok, null);
        return dlg;
    }

    /**
     * "Customer service": how to reach the service, a help text the book store gives
     * (gethelpinfo "android_service"); it shows once it has arrived.
     */
    public static Dialog createCustomServiceDlg(Context ctx) {
        AlertDialog dlg = new AlertDialog(ctx);
        dlg.setTitle(R.string.common_web_tel);
        final TextView text = new TextView(ctx);
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setTextColor(0xFF222222);
        text.setText(R.string.custom_service_loading);
        dlg.setView(text);
        dlg.setPositiveButton(R.string.ok, null);
        if (!AndroidHardware.networkIsAvailable(ctx) || ApplicationInfo.nbsApi == null) {
            text.setText(R.string.custom_service_unavailable);
            return dlg;
        }
        ApplicationInfo.nbsApi.getHelpInfo(ctx, "android_service", new NBSApiCallback() {
            @Override
            public void onFinished(Object ret) {
                try {
                    String help = ((JSONArray) ret).getJSONObject(0).getString("ctx");
                    if (!TextUtils.isEmpty(help)) {
                        text.setText(help);
                        return;
                    }
                } catch (Exception e) {
                }
                text.setText(R.string.custom_service_unavailable);
            }

            @Override
            public void onFailed(NBSError error) {
                text.setText(R.string.custom_service_unavailable);
            }
        });
        return dlg;
    }

    /**
     * Opens the change-password page of the account screen; without a signed-in account the user
     * centre opens, where the user signs in first.
     */
    public static void changePassword(Activity act) {
        boolean login = ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin();
        UserOSActivity.open(act, login ? UserOSActivity.PAGE_CHANGE_PASSWORD : UserOSActivity.PAGE_USER_CENTER);
    }

    /**
     * Lists the other users whose cloud shelves are kept here; the one picked has its cloud books
     * put on the current user's cloud shelf (here and on the server), then the shelf is redrawn.
     */
    public static void showSyncOtherUserListDlg(final Context ctx, final CharSequence[] userNames) {
        AlertDialog dlg = new AlertDialog(ctx);
        dlg.setTitle(R.string.menu_load_other_cloud_books);
        dlg.setSingleChoiceItems(userNames, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final String user = ApplicationInfo.nbsApi.getUserName();
                StorageService store = StorageService.instance();
                StringBuilder ids = new StringBuilder();
                for (com.torsaza.framework.model.viewer.BookNetMark mark
                        : store.loadBookNetMarks(userNames[which].toString())) {
                    if (store.getBookNetMark(user, mark.book_identity) == null) {
                        store.saveBookNetMark(user, mark);
                        ids.append(ids.length() > 0 ? "," : "").append(mark.book_identity);
                    }
                }
                com.torsaza.framework.os.android.net.util.SyncUtil.loadCloudHistory(user);
                if (ApplicationInfo.nbookShelfPage != null) {
                    ApplicationInfo.nbookShelfPage.refresh();
                }
                if (ids.length() > 0) {
                    ApplicationInfo.nbsApi.addCloudBooks(ctx, ids.toString(), null);
                }
            }
        });
        dlg.show();
    }
}
