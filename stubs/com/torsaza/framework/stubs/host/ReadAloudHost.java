/*
 * EXAMPLE of the outside host's part (nothing in the app starts the read-aloud lock screen): the
 * voice (read-aloud) plugin. While it reads the open book aloud it puts the app's
 * ScreenLockActivity over the lock screen, tells it to refresh (after each sentence or chapter
 * turn) and, when reading stops, to close, through the broadcast
 * com.torsaza.framework.os.android.vicereading.MY_BROADCAST (extra closeLockScreen=true closes).
 */
package com.torsaza.framework.stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ReadAloudHost {
	public static final String LOCK_SCREEN_CLASS = "com.torsaza.framework.os.android.vicereading.ScreenLockActivity";
	public static final String ACTION_LOCK_SCREEN = "com.torsaza.framework.os.android.vicereading.MY_BROADCAST";

	/** Shows the lock screen of the app whose context is given. */
	public static void showLockScreen(Context context) {
		Intent intent = new Intent().setClassName(context.getPackageName(), LOCK_SCREEN_CLASS);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Tells the lock screen to show the book's progress, time and date anew. */
	public static void refreshLockScreen(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCK_SCREEN).setPackage(context.getPackageName()));
	}

	/** Reading stopped: the lock screen closes. */
	public static void closeLockScreen(Context context) {
		context.sendBroadcast(new Intent(ACTION_LOCK_SCREEN).setPackage(context.getPackageName())
				.putExtra("closeLockScreen", true));
	}
}
