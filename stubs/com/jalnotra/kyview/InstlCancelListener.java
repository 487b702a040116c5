/*
 * Stand-in for the ad SDK's cancel listener of an interstitial (com.jalnotra.kyview; the SDK is not
 * served by any registry): when KyAdInstlView's dialog closes, marks it closed and stops its pages.
 */
package com.jalnotra.kyview;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

class InstlCancelListener implements DialogInterface.OnCancelListener {
    static final int STATE_CLOSED = 0;

    private final KyAdInstlView view;

    InstlCancelListener(KyAdInstlView view, Context context) {
        this.view = view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        view.instlState = STATE_CLOSED;
        stopPages(view.getDialogView());
    }

    private static void stopPages(View v) {
        if (v instanceof WebView) {
            ((WebView) v).stopLoading();
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                stopPages(g.getChildAt(i));
            }
        }
    }
}
