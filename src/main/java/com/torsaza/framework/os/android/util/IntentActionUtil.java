package com.torsaza.framework.os.android.util;

import android.content.Intent;
import android.provider.Settings;

/**
 * Intents that open the system's network settings screens.
 */
public class IntentActionUtil {

	/** The Wi-Fi settings screen. */
	public static Intent getWifiSetting() {
		return new Intent(Settings.ACTION_WIFI_SETTINGS);
	}

	/** The wireless and network settings screen (Wi-Fi, mobile data). */
	public static Intent getNetSetting() {
		return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	}
}
