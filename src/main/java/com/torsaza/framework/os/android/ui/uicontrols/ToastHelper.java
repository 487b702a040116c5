/*
 * Shows toast messages through Toast2 one at a time: each new message first cancels the toast held
 * in the static curToast, and cancel() clears that field so a later call has nothing stale to
 * cancel.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.os.android.util.StringUtil;

public class ToastHelper {
	private static Toast curToast = null;
	
	public static void cancel() {
		if (curToast != null) {
			curToast.cancel();
			curToast = null;
		}
	}
	
	public static void longShow(Context context, String text) {
		show(context, text, Toast.LENGTH_LONG, 0);
	}
	
	public static void show(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT, 0);
	}
	// 显示一个自动消失的提示
	public static void show(Context context, int resource) {
		show(context, context.getString(resource), Toast.LENGTH_SHORT, 0);
	}
	
	public static void show(Context context, int resource, int duration) {
		show(context, context.getString(resource), duration, 0);
	}

	/**
	 * Acts only on the main thread; calls from other threads do nothing. An empty text still
	 * cancels the current toast. The message text is centred, gravity 0 keeps the toast's default
	 * placement, and any Error or Exception is printed and swallowed.
	 */
	public static void show(Context context, String text, int duration, int gravity) {
		try {
			if (Looper.getMainLooper().equals(Looper.myLooper())) {
				cancel();
				if (!StringUtil.isEmpty(text)) {
					curToast = Toast2.makeText(context, text, duration);
					TextView tv = (TextView) curToast.getView().findViewById(android.R.id.message);
					tv.setGravity(Gravity.CENTER);
					if (gravity != 0) {
						curToast.setGravity(gravity, 0, 0);
					}
					curToast.show();
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
