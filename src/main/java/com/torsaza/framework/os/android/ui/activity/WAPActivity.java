package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** A web page (an advert's or a help page) shown in the app, with the store's links. */
public class WAPActivity extends OnlineBookStoreActivity {
	/** Shows url; title is the heading (empty: the store's). */
	public static void openWAP(Context ctx, String url, String title, String from) {
		Intent intent = new Intent(ctx, WAPActivity.class);
		intent.putExtra(INPUT_PARAM_WAP_URL, url);
		if (title != null && title.length() > 0) {
			intent.putExtra(INPUT_PARAM_TITLE, title);
		}
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
}
