/*
 * Shows an indeterminate "please wait" progress dialog while a request runs and lets the caller
 * poll whether the wait was cancelled. isCanceled becomes true both when the user cancels, if
 * cancelling is allowed, and when hide dismisses the dialog. backToCancel is set only by a user
 * cancel, so it tells the two cases apart. show clears both flags.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;

public class WaitDialog implements IFeedbackUI {

    private Context mContext;
    private ProgressDialog progressDlg;
    private int delay;
    private boolean isCanceled = false;
    private boolean backToCancel;
    private boolean supportCancel;

    public WaitDialog(Context context, int delayTime, boolean cancel) {
        delay = delayTime;
        supportCancel = cancel;
        mContext = context;
        progressDlg = new ProgressDialog(context);
        progressDlg.setTitle("");
        progressDlg.setIndeterminate(true);

        progressDlg.setMessage(mContext.getString(R.string.please_wait));
        // When supportCancel is false the dialog is also not cancelable, so this listener only
        // acts when cancelling is allowed.
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (supportCancel) {
                    isCanceled = true;
                    backToCancel = true;
                }
            }
        });

        progressDlg.setCancelable(cancel);
        int flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Removes dimming and blurring so the screen behind the dialog stays as it is.
        progressDlg.getWindow().clearFlags(flags);
    }

    public WaitDialog(Context context, boolean cancel) {
        // Uses a default delay of 400, which getDelayTime returns unchanged.
        this(context, 400, cancel);
    }

    public void reset() {
        // Clears only isCanceled; backToCancel keeps its value until show or setBackToCancel
        // changes it.
        isCanceled = false;
    }

    public void setMessage(String msg) {
        do {
            // A null message leaves the current text in place.
            if (msg == null) {
                break;
            }
            progressDlg.setMessage(msg);
        } while (false);
    }

    public void setMessage(int msgId) {
        do {
            // Ids of zero or below are ignored instead of being looked up.
            if (msgId <= 0) {
                break;
            }
            setMessage(mContext.getResources().getString(msgId));
        } while (false);
    }

    @Override
    public void show() {
        try {
            if (progressDlg != null && !progressDlg.isShowing()) {
                progressDlg.show();
            } else {
                progressDlg.hide();
            }
            isCanceled = false;
            backToCancel = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * 判断对话框是否显示
     */
    public boolean isShowing() {
        return progressDlg != null ? progressDlg.isShowing() : false;
    }

    @Override
    public void hide() {
        try {
            if (progressDlg != null) {
                progressDlg.dismiss();
            }
            // Marks the wait as ended, so code polling isCanceled stops even though the user did
            // not cancel.
            isCanceled = true;
        } catch (Exception | Error ignore) {
        }
    }

    @Override
    public void step(float value) {
    }

    @Override
    public boolean isCanceled() {
        return isCanceled;
    }

    @Override
    public int getDelayTime() {
        return delay;
    }

    public boolean getBackToCancel() {
        return backToCancel;
    }

    public void setBackToCancel(boolean value) {
        backToCancel = value;
    }

}
