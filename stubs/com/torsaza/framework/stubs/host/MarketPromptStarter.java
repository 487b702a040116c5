/*
 * EXAMPLE of the outside host's part (nothing in the app starts the dornebex market prompt): a
 * host app that embeds the dornebex library points the online parameters at its server, hands the
 * prompt its event counter (UmUtils) and starts WidgeActivity with its channel (the manifest's
 * UMENG_CHANNEL). WidgeActivity then fetches the parameters and, when they say so, opens
 * RegulateActivity, the prompt itself.
 */
package com.torsaza.framework.stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dornebex.example.mylibrary.RegulateActivity;
import dornebex.example.mylibrary.WidgeActivity;
import dornebex.example.mylibrary.util.OnlineParameterRequest;
import dornebex.example.mylibrary.util.UmUtils;

public class MarketPromptStarter {

	/** paramsUrl: the online parameters' address (on this machine: the book-store stand-in). */
	public static void start(Context context, String paramsUrl) {
		OnlineParameterRequest.setServerUrl(paramsUrl);
		RegulateActivity.setListener(new UmUtils(context));
		Intent intent = new Intent(context, WidgeActivity.class);
		intent.putExtra("channel", channelOf(context));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static String channelOf(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String channel = info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
			return channel == null ? "" : channel;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
