/*
 * Shows and cancels status-bar notifications under fixed negative ids. The unread-mention
 * notification opens Home2Activity with a tag extra, through a back stack built from that
 * activity's declared parents. AppData supplies a context for the methods that take none.
 */
package com.torsaza.framework.os.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;

public class NotificationUtils {

	/**
	 * Each id is distinct, so cancelNotification with the same id removes exactly the matching
	 * notification.
	 */
	public static final int ID_SHORTCUT = -1;
	public static final int ID_UNREAD_CMT = -2;
	public static final int ID_UNREAD_MENTION_STATUS = -3;
	public static final int ID_UNREAD_MENTION_CMT = -4;
	public static final int ID_UNREAD_FOLLOWER = -5;
	public static final int ID_REAUTHORIZE = -6;
	
	public static final int REQUEST_CODE_SHORTCUT = -10;
	
	public final static long SHORT_VIBRATE_DURATION = 40;

	public static final String EXTRA_CONTENT_TAG = "EXTRA_CONTENT_TAG";
	
	/**
	 * Uses AppData.context, or the app's context when it is not set.
	 */
	public static void vibrate(long duration) {
		Vibrator v = (Vibrator) AppData.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern {0, duration}: no initial wait, then vibrate for duration ms; -1 means the
		// pattern does not repeat.
		v.vibrate(new long[] { 0, duration }, -1);
	}

	private static NotificationCompat.Builder getUnreadNotificationBuilder(Context context) {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// Only the default sound is used, and auto-cancel removes the notification when it is
		// tapped.
		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setAutoCancel(true);
		return builder;
	}

	/**
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param tag
	 *            一些特殊的提示，用于记录具体的什么特殊
	 */
	public static void showUnreadMentionStatusNotification(Context context,
			String title, String msg, String tag) {
		
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = getUnreadNotificationBuilder(context);
		builder.setSmallIcon(R.drawable.torsaza);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		Intent intent = new Intent(context, Home2Activity.class);
		intent.putExtra(EXTRA_CONTENT_TAG, tag);
		stackBuilder.addNextIntentWithParentStack(intent);

		// FLAG_UPDATE_CURRENT overwrites the extras of an existing matching pending intent, so the
		// latest tag wins.
		PendingIntent pi = stackBuilder.getPendingIntent(ID_UNREAD_MENTION_STATUS, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		builder.setContentIntent(pi);
		Notification notification = builder.build();
		// A fixed id means each new message replaces the previous notification instead of
		// stacking.
		mgr.notify(ID_UNREAD_MENTION_STATUS, notification);
	}

	public static void clearUnreadMentionStatusNotification() {
		
		cancelNotification(AppData.getContext(), ID_UNREAD_MENTION_STATUS);
	}

	/**
	 * 取消推送
	 * @param context
	 * @param id
	 */
	public static void cancelNotification(Context context, int id) {
		
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(id);
	}
	
	/**
	 * 隐藏状态栏中放下widget
	 */
	public static void hideStatusBarShortCut() {
		
		cancelNotification(AppData.getContext(), ID_SHORTCUT);
	}

	public static class AppData {

		public static Context context = null;

		public static Context getContext() {
			// An explicitly set context takes priority; otherwise the application-wide one is
			// used.
			return context != null ? context : com.torsaza.framework.os.android.model.ApplicationInfo.appContext;
		}
	}
}
