package com.torsaza.framework.os.android.net.util;

import android.os.SystemClock;

/**
 * Guards actions that a quick second tap must not repeat (turning a chapter, starting a payment).
 */
public class JSCatch {
	/** Taps closer together than this count as one. */
	public static final long CLICK_INTERVAL_MS = 500;

	private static long lastClickTime;

	/**
	 * True when the previous call came less than CLICK_INTERVAL_MS ago (the tap is a repeat and
	 * is to be dropped); otherwise records this tap and returns false.
	 */
	public static synchronized boolean isJustClick() {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime >= 0 && now - lastClickTime < CLICK_INTERVAL_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
