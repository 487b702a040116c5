/*
 * Stand-in for the ad SDK's web client of an HTML ad (com.jalnotra.widget; the SDK is not served by
 * any registry): a link the user follows in the ad's page goes to the listener (the click) instead
 * of loading inside the ad.
 */
package com.jalnotra.widget;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebViewClient extends WebViewClient {

    public interface Listener {
        void onAdLinkClicked(String url);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (listener != null) {
            listener.onAdLinkClicked(url);
            return true;
        }
        return false;
    }
}
