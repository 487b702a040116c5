/*
 * Stand-in for the ad SDK's interstitial listener (com.jalnotra; the SDK is not served by any
 * registry): what KyAdInstlView tells its owner, set with KyAdBaseView.setInstlAdListener.
 */
package com.jalnotra;

public interface KyInstlAdListener {
    /** An ad came back and its dialog view is built; showInstl may now show it. */
    void onReceivedAd(KyAdBaseView view);

    /** No ad: the agent did not answer or answered no ad. */
    void onConnectFailed(KyAdBaseView view, String reason);

    void onAdClicked(KyAdBaseView view);
}
