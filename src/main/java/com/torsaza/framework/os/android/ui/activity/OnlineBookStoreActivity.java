package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ActivityStack;

/**
 * The book store: its web pages (NBSConstant.URL_BOOK_STORE) in a WebView. A store link
 * "read/{bid}" opens that book in the reading screen (its store data first, then
 * ChargeCenter.OnlineRead); other links stay in the page. A finished payment closes the recharge
 * page shown here (sendCloseRechargeWap).
 */
public class OnlineBookStoreActivity extends Activity {
	public static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";
	public static final String INPUT_PARAM_TITLE = "IP_TITLE";
	public static final String ACTION_CLOSE_RECHARGE_WAP = "com.torsaza.framework.close_recharge_wap";
	private static final String READ_PATH = "read/";

	protected WebView webView;
	private final BroadcastReceiver closeRecharge = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		}
	};

	/** Shows the store page url (the store's first page when null) with the title titleRes. */
	public static void open(Activity act, String url, String from, String extra, int titleRes) {
		Intent intent = new Intent(act, OnlineBookStoreActivity.class);
		intent.putExtra(INPUT_PARAM_WAP_URL, url);
		if (titleRes != 0) {
			intent.putExtra(INPUT_PARAM_TITLE, act.getString(titleRes));
		}
		act.startActivity(intent);
	}

	/** Tells the store screen that a payment ended, so its recharge page closes. */
	public static void sendCloseRechargeWap(Context ctx) {
		ctx.sendBroadcast(new Intent(ACTION_CLOSE_RECHARGE_WAP).setPackage(ctx.getPackageName()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationInfo.initActivityEnv(this, 0);
		ActivityStack.getInstance().pushActivity(this);
		setContentView(R.layout.activity_online_book_store);
		String title = getIntent().getStringExtra(INPUT_PARAM_TITLE);
		((TextView) findViewById(R.id.store_title)).setText(title != null ? title : getString(R.string.recent_page_book_store));
		webView = (WebView) findViewById(R.id.store_web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onStoreLink(url);
			}
		});
		String url = getIntent().getStringExtra(INPUT_PARAM_WAP_URL);
		webView.loadUrl(url != null ? url : NBSConstant.URL_BOOK_STORE);
		IntentFilter filter = new IntentFilter(ACTION_CLOSE_RECHARGE_WAP);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(closeRecharge, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeRecharge, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeRecharge);
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/** A link of a store page; true when the screen handled it (a book to read). */
	protected boolean onStoreLink(String url) {
		if (url == null || !url.startsWith(NBSConstant.URL_BOOK_STORE + READ_PATH)) {
			return false;
		}
		String bid = url.substring((NBSConstant.URL_BOOK_STORE + READ_PATH).length());
		int end = bid.indexOf('?');
		if (end >= 0) {
			bid = bid.substring(0, end);
		}
		if (!ApplicationInfo.logined(this)) {
			ToastHelper.show(this, R.string.online_need_login);
			return true;
		}
		ApplicationInfo.nbsApi.getBookDetails(this, bid, new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				new ChargeCenter(OnlineBookStoreActivity.this).OnlineRead((NBSBookInfo) result);
			}
		}, null);
		return true;
	}
}
