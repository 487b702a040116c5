/*
 * Requests one interstitial ad on a background thread and shows it in a dialog. The constructor
 * fills an ApplyAdBean and starts AdRequestTask, which posts the request XML to an agent URL,
 * parses the reply into adsBean and calls prepareResource to find or download the image. It then
 * passes code 0, 1 or 2 to notifyMsg, the same codes handlerMsgs switches on; on 0,
 * createInstlDialog builds rootLayout and the listener is told an ad arrived. showInstl puts
 * rootLayout in an AlertDialog, so it needs createInstlDialog to have run first. Clicks go through
 * onClick and handleClick, which open the browser and report the click to agentUrl2 on a new
 * thread.
 */
package com.jalnotra.kyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.constants.HtmlTemplate;
import com.jalnotra.obj.AdSettings;
import com.jalnotra.obj.AdsBean;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.utils.AdViewUtils;
import com.jalnotra.utils.ReportTask;
import com.jalnotra.widget.InstlLayout;

import java.io.File;

public class KyAdInstlView extends KyAdBaseView implements View.OnClickListener {

	private String appId = null;
	private String address = null;

	ApplyAdBean applyBean = null;

	private String agentUrl1 = null;
	private String testAgentUrl = null;

	private String requestXml = null;
	private String imagePath = null;

	Thread clickThread = null;

	private String adText = null;
	public String keyDev = new String("000000000000000");

	ReportTask clickTask;

	private int textColor;

	/**
	 * calcAdSize runs before initApplyBean, which reads adWidth and adHeight for the size string.
	 * The request thread starts last, so every field the task reads is set by then.
	 */
	public KyAdInstlView(Context context, String appId, String address, int intlType, int adMode, int textColor,
			String adText, int size, boolean b) {
		super(context);
		this.appId = appId;
		this.address = address;
		keyDev = AdViewUtils.getImei(context);

		this.textColor = textColor;
		this.adSize = size;
		calcAdSize();

		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		this.adText = adText;

		initApplyBean(intlType, 1, b);

		requestThread = new Thread(new AdRequestTask());
		requestThread.start();
	}

	/**
	 * Same as the main constructor with size 7.
	 */
	public KyAdInstlView(Context context, String appId, String address, int intlType, int adMode, int textColor,
			String adText, boolean b) {
		this(context, appId, address, intlType, adMode, textColor, adText, 7, b);
	}

	/**
	 * An appId passed to the constructor wins; otherwise it is read from the APP_ID meta-data
	 * entry in the manifest. If the package lookup fails, the trace is printed and null is
	 * returned.
	 */
	private String resolveAppId(Context context) {
		String appId = null;
		if (this.appId != null) {
			appId = this.appId;
		} else {
			ApplicationInfo ai = null;
			try {
				ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				appId = bundle.getString("APP_ID");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return appId;
	}

	/**
	 * Builds the report buffer and sends it to the given url on its own thread, replacing
	 * clickTask and clickThread.
	 */
	void reportImpression(ApplyAdBean applyBean, AdsBean adsBean, int display, int click, int clickCount,
			String url) {
		String kyBuffer = getKyBuffer(applyBean, adsBean, display, click, clickCount);
		clickTask = new ReportTask(kyBuffer, url, true);
		clickThread = new Thread(clickTask);
		clickThread.start();
	}

	@Override
	protected final boolean handleResponse(Object response) {
		return false;
	}

	/**
	 * Image ads are looked up in the "sp_bitmap_local" preferences, keyed by image URL. A stored
	 * path is reused only if the file still exists; otherwise the image is fetched through
	 * getInputStreamOrPath and its path saved with a synchronous commit. For type 2 every path
	 * through the branch returns true. Type 4 needs non-empty HTML content. Other types, and any
	 * exception, fall through to whether imagePath was set.
	 */
	@Override
	protected final boolean prepareResource(Object response) {
		try {
			switch (this.adsBean.getAdType().intValue()) {
			case 2: {
				if (this.adsBean.getImageUrl() != null && !this.adsBean.getImageUrl().trim().equals("")) {
					SharedPreferences sp = getContext()
							.getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
					imagePath = sp.getString(this.adsBean.getImageUrl(), null);
					if (imagePath != null && imagePath.length() > 0 && new File(imagePath).exists()) {
						return true;
					}
					String imgUrl = this.adsBean.getImageUrl();
					imagePath = (String) AdViewUtils.getInputStreamOrPath(this.getContext(), imgUrl, 1);
					if (imagePath != null) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putString(this.adsBean.getImageUrl(), imagePath);
						editor.commit();
						return true;
					}
				}
				return true;
			}
			case 4: {
				return this.adsBean.getHtmlContent() != null && !TextUtils.isEmpty(adsBean.getHtmlContent()) ? true : false;
			}
			default: {
				if (this.adsBean.getImageUrl() != null && !this.adsBean.getImageUrl().trim().equals("")) {
					SharedPreferences sp = getContext()
							.getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
					imagePath = sp.getString(this.adsBean.getImageUrl(), null);
					if (imagePath != null && imagePath.length() > 0 && new File(imagePath).exists()) {
						return true;
					}
					String imgUrl = this.adsBean.getImageUrl();
					imagePath = (String) AdViewUtils.getInputStreamOrPath(this.getContext(), imgUrl, 1);
					if (imagePath != null) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putString(this.adsBean.getImageUrl(), imagePath);
						editor.commit();
						return true;
					}
				}
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagePath != null;
	}

	int instlState = -1;

	@Override
	public void handlerMsgs(Message msg) {
		try {
			switch (msg.what) {
			case 2:
				if (msg.obj == null) {
					msg.obj = "";
				}
				if (instlAdListener != null) {
					instlAdListener.onConnectFailed(this, msg.obj.toString());
				}
				break;
			case 1:
				if (msg.obj == null) {
					msg.obj = "";
				}
				if (instlAdListener != null) {
					instlAdListener.onConnectFailed(this, msg.obj.toString());
				}
				break;
			// The dialog is built before onReceivedAd, so a listener may call showInstl at once.
			case 0:

				createInstlDialog(adsBean);

				if (instlAdListener != null) {
					instlAdListener.onReceivedAd(this);
				}
				break;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private RelativeLayout rootLayout;
	private WebView htmlView = null;

	/**
	 * Builds the ad layout from InstlLayout, adds a small label carrying adText in adText's
	 * colour, and wires clicks. Any failure, including a non-numeric ad width or height, is caught
	 * and printed, leaving rootLayout as it was.
	 */
	public void createInstlDialog(AdsBean adsBean) {
		try {
			InstlLayout instlLayout = new InstlLayout(getContext(), applyBean, adsBean);
			int instlHeight = 0;
			int instlWidth = 0;
			if (adsBean.getHtmlContent() == null || adsBean.getHtmlContent().length() <= 0) {
				// inJustDecodeBounds reads only the image size from the cached file, without
				// loading its pixels.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, options);
				instlHeight = options.outHeight;
				instlWidth = options.outWidth;
			} else {
				instlHeight = Integer.valueOf(adsBean.getAdHeight());
				instlWidth = Integer.valueOf(adsBean.getAdWidth());
			}
			instlLayout.initLayout(instlLayout.getLayoutSize(instlWidth, instlHeight), imagePath, true, "", "",
					adsBean.getAdType(), null, null);

			rootLayout = instlLayout;
			RelativeLayout dialog = (RelativeLayout) rootLayout.getChildAt(0);
			TextView adIdentity = new TextView(getContext());
			RelativeLayout.LayoutParams textparam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The label sits at the bottom-right of the view with id 20004 for type 4 ads, and of
			// id 20001 for all others.
			switch (adsBean.getAdType()) {
			case 4:
				textparam.addRule(RelativeLayout.ALIGN_RIGHT, 20004);
				textparam.addRule(RelativeLayout.ALIGN_BOTTOM, 20004);
				break;
			default:
				textparam.addRule(RelativeLayout.ALIGN_BOTTOM, 20001);
				textparam.addRule(RelativeLayout.ALIGN_RIGHT, 20001);
				break;
			}
			adIdentity.setTextColor(textColor);
			adIdentity.setTextSize(10);
			adIdentity.setText(adText);
			dialog.addView(adIdentity, textparam);

			// This local web view serves HTML ads; the htmlView field is set further down for
			// image ads.
			WebView htmlView = instlLayout.getWebView();
			LinearLayout dialogClick = instlLayout.getClickLayout();
			ImageView quitView = instlLayout.getCloseView();
			if (dialogClick != null) {
				dialogClick.setOnClickListener(this);
			}
			if (quitView != null) {
				quitView.setOnClickListener(new CloseClickListener(this));
			}
			switch (adsBean.getAdType()) {
			case 2:
				break;
			case 4:
				if (adsBean.getHtmlContent() != null && adsBean.getHtmlContent().length() > 0) {
					htmlView.loadData(adsBean.getHtmlContent(), "text/html; charset=UTF-8", null);
					instlLayout.getHtmlClient().setListener(
							new HtmlAdCallback(this, getContext(),
									adsBean, adSettings, applyBean,
									adsBean, htmlView));
				}
				break;
			default:
				// Image ads are shown through an HTML page that references the cached file
				if (imagePath != null) {
					String htmlStr = new String(HtmlTemplate.IMAGE_HTML);
					this.htmlView = instlLayout.getImageWebView();
					htmlStr = htmlStr.replace("image_path",
							imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length()))
							.replace("bitmap_width", "100%").replace("bitmap_height", "100%");
					this.htmlView.loadDataWithBaseURL(
							"file://" + imagePath.substring(0, imagePath.lastIndexOf("/") + 1), htmlStr, "text/html",
							"UTF-8", "");
					this.htmlView.setOnTouchListener(new ImageTouchListener(this, adsBean));
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A null activity falls back to this view's context. If no dialog exists or the last one is
	 * hidden, a new non-cancelable dialog is built, shown and true returned. If one is already
	 * showing, it is cancelled and false returned, so a second call closes it.
	 */
	public boolean showInstl(Activity act) {
		Context context = act;
		if (act == null) {
			context = getContext();
		}
		try {
			if (dialog == null || (dialog != null && !dialog.isShowing())) {
				dialog = (new AlertDialog.Builder(context)).create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				final Context rootContext = context;
				dialog.setOnCancelListener(new InstlCancelListener(
						this, rootContext));
				dialog.setOnShowListener(new InstlShowListener(this, rootContext));
				dialog.show();
				// The content is set after show so rootLayout replaces the layout the AlertDialog
				// installs while it is shown.
				dialog.setContentView(rootLayout);
				return true;
			} else {
				dialog.cancel();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			dialog.cancel();
			return false;
		}
	}

	public void setDialogView(View view) {
		rootLayout = (RelativeLayout) view;
	}

	public View getDialogView() {
		return rootLayout;
	}

	Dialog dialog = null;
	String agentUrl2 = null;

	/**
	 * Runs on requestThread and writes its results into the owning view's fields.
	 */
	public final class AdRequestTask implements Runnable {

		private KyAdInstlView owner = KyAdInstlView.this;

		@Override
		public final void run() {
			owner.requestXml = owner.writeApplyAdXml(owner.applyBean);
			if (owner.requestXml != null) {
				// Test mode posts to the test agent
				if (owner.applyBean.getTestMode().intValue() == 1) {
					owner.responseText = AdViewUtils
							.kyPostResponse(owner.testAgentUrl, owner.requestXml);
				} else {
					owner.responseText = AdViewUtils
							.kyPostResponse(owner.agentUrl1, owner.requestXml);
				}
			}

			// Newlines and carriage returns are stripped, and "&amp;" is turned into "#$amp;",
			// before readXML parses the text.
			if (owner.responseText != null) {
				String tempStr = owner.responseText.replaceAll("\\n", "");
				owner.responseXml = tempStr.replaceAll("\\r", "");
				owner.responseXml = owner.responseXml.replace("&amp;", "#$amp;");

				// adSettings is replaced on every request, so ready and report states start fresh.
				owner.adSettings = new AdSettings();
				if (owner.responseXml != null) {
					owner.adsBean = owner.readXML(owner.responseXml);
					// Type 1 gets display type 2 and type 2 gets display type 1; other types keep
					// theirs.
					if (owner.adsBean != null && owner.adsBean.getAdType() == 1) {
						owner.adsBean.setDisplayType(2);
					} else if (owner.adsBean != null && owner.adsBean.getAdType() == 2) {
						owner.adsBean.setDisplayType(1);
					}

				} else {
					owner.adsBean = null;
				}


				if (owner.adsBean != null) {
					if (owner.prepareResource(owner.adsBean)) {
						owner.adSettings.setReportState(1);
						owner.adSettings.setReadyState(1);
						owner.notifyMsg(0, "OK");
					} else {
						owner.notifyMsg(1, "RESOURCE IS NULL");
					}
				} else if (owner.responseXml != null) {
					owner.notifyMsg(1, "XMLCP IS NULL");
				}
			} else {
				owner.notifyMsg(2, "RESULT IS NULL");
			}
		}
	}

	private Thread requestThread = null;
	private String responseText = null;
	private String responseXml = null;

	@Override
	protected final void handleClick(MotionEvent event, int virtual, int clickState, String curURL) {
		String clickUrl = curURL;
		if (clickUrl == null || clickUrl.length() == 0) {
			clickUrl = this.adsBean.getClickUrl();
		}
		AdViewUtils.openWebBrowser(this.getContext(), clickUrl);
		String xml = this.getKyBuffer(this.applyBean, this.adsBean, 1, 0, 1);
		clickTask = new ReportTask(xml, agentUrl2, true);
		clickThread = new Thread(clickTask);
		clickThread.start();
		if (instlAdListener != null) {
			instlAdListener.onAdClicked(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 20001:
		case 20005:
		case 20006:
			if (adsBean.getClickUrl() != null
					&& AdViewUtils.checkClickPermission(getContext(), "com.kyview.DownloadService",
							4)
					&& AdViewUtils.checkClickPermission(getContext(), "com.kyview.AdviewWebView",
							1)) {
				if (adSettings.getConfirmMode() == 1) {
					createConfirmDialog(getContext(), null, true);
				} else {
					handleClick(null, -2, -2, null);
				}

			}
			break;
		}

		// Any click on this view, matching id or not, closes a dialog that is showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	/**
	 * The token is made from the bean as it stands here, before IMEI, screen size and test mode
	 * are set. The three agent URLs all sit under the address given to the constructor; agentUrl1
	 * or testAgentUrl gets the request, chosen by test mode, and agentUrl2 gets click reports.
	 */
	public void initApplyBean(int intlType, int adMode, boolean b) {
		applyBean = new ApplyAdBean();
		String appId = resolveAppId(getContext());
		applyBean.setAppId(appId);
		applyBean.setClientType(Integer.valueOf(0));
		applyBean.setAdMode(Integer.valueOf(adMode));
		applyBean.setAdSize(adWidth + "x" + adHeight);
		applyBean.setAdCount(0);
		applyBean.setInstlType(intlType);
		applyBean.setToken(makeRequestToken(applyBean));
		applyBean.setImei(AdViewUtils.getImei(getContext()));
		int[] metrics = null;
		metrics = AdViewUtils.getWidthAndHeight(getContext(), true);
		// The screen size is written as width "x" height; for metrics {720, 1280} it is
		// "720x1280".
		applyBean.setScreenSize("" + metrics[0] + "x" + metrics[1]);
		if (b) {
			applyBean.setTestMode(1);
		} else {
			applyBean.setTestMode(0);
		}

		agentUrl1 = new String("http://" + this.address + "/nusoap/nusoap_agent1.php");
		agentUrl2 = new String("http://" + this.address + "/nusoap/nusoap_agent2.php");
		testAgentUrl = new String("http://" + this.address + "/nusoap/nusoap_agent1_test.php");
	}

	@Override
	public boolean onKeyDown(int arg0, KeyEvent arg1) {
		if (arg0 == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(arg0, arg1);
	}

}
