/*
 * Stand-in for the ad SDK's show listener of an interstitial (com.jalnotra.kyview; the SDK is not
 * served by any registry): when KyAdInstlView's dialog shows, marks it shown and reports the
 * impression to the ad agent (its report address, agentUrl2, comes from the 127.0.0.1 setting).
 */
package com.jalnotra.kyview;

import android.content.Context;
import android.content.DialogInterface;

class InstlShowListener implements DialogInterface.OnShowListener {
    static final int STATE_SHOWN = 1;

    private final KyAdInstlView view;

    InstlShowListener(KyAdInstlView view, Context context) {
        this.view = view;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        view.instlState = STATE_SHOWN;
        view.reportImpression(view.applyBean, view.getAdsBean(), 1, 0, 0, view.agentUrl2);
    }
}
