/*
 * Stand-in for the ad SDK's touch listener of a picture interstitial (com.jalnotra.kyview; the SDK is
 * not served by any registry): a tap (not a drag) on the picture page follows the ad's click, asking
 * first when the ad says so, and closes the dialog.
 */
package com.jalnotra.kyview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalnotra.obj.AdsBean;

class ImageTouchListener implements View.OnTouchListener {
    private final KyAdInstlView view;
    private final AdsBean adsBean;
    private float downX;
    private float downY;

    ImageTouchListener(KyAdInstlView view, AdsBean adsBean) {
        this.view = view;
        this.adsBean = adsBean;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    return true;
                }
                if (adsBean.getClickUrl() != null) {
                    if (view.getAdSettings() != null && view.getAdSettings().getConfirmMode() == 1) {
                        view.createConfirmDialog(v.getContext(), null, true);
                    } else {
                        view.handleClick(event, (int) event.getX(), (int) event.getY(), null);
                    }
                }
                if (view.dialog != null && view.dialog.isShowing()) {
                    view.dialog.cancel();
                }
                return true;
            default:
                return true;
        }
    }
}
