/*
 * EXAMPLE of the outside host's part (nothing in the app creates the ad SDK's interstitial): an
 * app that embeds the ad SDK (com.jalnotra) creates KyAdInstlView with its app id and the ad
 * agent's address (AdSettings.getAdAddress, a setting pointing at this machine) and hands it its
 * listener. Once the listener is told onReceivedAd, the host shows the ad with showInstl(activity)
 * at a moment of its choosing.
 */
package com.torsaza.framework.stubs.host;

import android.app.Activity;
import android.graphics.Color;

import com.jalnotra.KyInstlAdListener;
import com.jalnotra.kyview.KyAdInstlView;
import com.jalnotra.obj.AdSettings;

public class InterstitialAdHost {

	/** Asks the ad agent for an interstitial of appId; listener is told when it came or failed. */
	public static KyAdInstlView load(Activity activity, String appId, KyInstlAdListener listener) {
		KyAdInstlView instl = new KyAdInstlView(activity, appId, AdSettings.getAdAddress(), 1, 1, Color.WHITE,
				"广告", false);
		instl.setInstlAdListener(listener);
		return instl;
	}
}
