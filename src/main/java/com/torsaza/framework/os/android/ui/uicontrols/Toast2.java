package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Text toasts with their own view: a light-on-dark TextView with the id android.R.id.message, so
 * that callers can still reach and align the text (platform text toasts no longer have a view).
 */
public class Toast2 {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		float density = app.getResources().getDisplayMetrics().density;
		TextView tv = new TextView(app);
		tv.setId(android.R.id.message);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		int pad = (int) (12 * density);
		tv.setPadding(pad * 2, pad, pad * 2, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC333333);
		bg.setCornerRadius(8 * density);
		tv.setBackground(bg);
		Toast toast = new Toast(app);
		toast.setView(tv);
		toast.setDuration(duration);
		return toast;
	}
}
