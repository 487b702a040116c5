/*
 * Stand-in for the ad SDK's close-button listener of an interstitial (com.jalnotra.kyview; the SDK
 * is not served by any registry): closes KyAdInstlView's dialog.
 */
package com.jalnotra.kyview;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    private final KyAdInstlView view;

    CloseClickListener(KyAdInstlView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.dialog != null && view.dialog.isShowing()) {
            view.dialog.cancel();
        }
    }
}
