/*
 * Stand-in for the ad SDK's link callback of an HTML interstitial (com.jalnotra.kyview; the SDK is
 * not served by any registry): a link followed in the ad's page is the ad's click (asking first when
 * the ad says so); the dialog then closes.
 */
package com.jalnotra.kyview;

import android.content.Context;
import android.webkit.WebView;

import com.jalnotra.obj.AdSettings;
import com.jalnotra.obj.AdsBean;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.widget.AdWebViewClient;

class HtmlAdCallback implements AdWebViewClient.Listener {
    private final KyAdInstlView view;
    private final Context context;
    private final AdSettings adSettings;

    /** The beans and page are those the ad was built from; a click needs the view and its settings. */
    HtmlAdCallback(KyAdInstlView view, Context context, AdsBean adsBean, AdSettings adSettings,
            ApplyAdBean applyBean, AdsBean shownBean, WebView webView) {
        this.view = view;
        this.context = context;
        this.adSettings = adSettings;
    }

    @Override
    public void onAdLinkClicked(String url) {
        if (adSettings != null && adSettings.getConfirmMode() == 1) {
            view.createConfirmDialog(context, url, true);
        } else {
            view.handleClick(null, -1, -1, url);
        }
        if (view.dialog != null && view.dialog.isShowing()) {
            view.dialog.cancel();
        }
    }
}
