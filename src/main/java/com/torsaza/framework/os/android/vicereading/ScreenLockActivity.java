/*
 * Full-screen reading view shown over the lock screen. It displays time, date, progress and the
 * current title from the app's active viewer, and forwards previous- and next-chapter taps to the
 * reader frame for online books. Its data is refreshed whenever a broadcast with ReceiverName
 * arrives. It finishes when that broadcast carries closeLockScreen=true, when Home or recent-apps
 * is pressed, or when the user swipes the sliding layout. The back key is swallowed. Both
 * receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.torsaza.framework.os.android.vicereading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.SildingFinishLayout;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenLockActivity extends Activity implements View.OnClickListener {
	/**
	 * Action of the broadcast that refreshes the displayed data or, with the closeLockScreen
	 * extra, closes this screen.
	 */
	public static final String ReceiverName = "com.torsaza.framework.os.android.vicereading.MY_BROADCAST";
	private String dateStr;
	private String timeStr;
	private String persentStr;
	private String bookNameStr;
	/**
	 * Set in onCreate on KitKat and later, before initViews reads it to reveal the status bar
	 * placeholder.
	 */
	private boolean showStatusBar;
	TextView timeTv;
	TextView dateTv;
	TextView persentTv;
	TextView bookNameTv;
	ImageView lastBtn;
	ImageView nextBtn;
	ImageView playBtn;
	LinearLayout statusBar;
	/**
	 * viewer, frame and onlineBook are filled in by setDatas from the app's active frame; frame
	 * stays null until that succeeds.
	 */
	private AndroidKJViewer viewer;
	private AndroidKJFileViewFrame frame;
	ProgressBar progressBar;
	private boolean onlineBook;

	private BroadcastReceiver mPresentUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& intent.getBooleanExtra("closeLockScreen", false)) {
				finish();
			} else
				setDatas();
		}
	};

	/**
	 * Closing system dialogs carries a reason extra; both "homekey" and "recentapps" finish this
	 * screen, other reasons are ignored.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
						String reason = intent.getStringExtra(SYSTEM_REASON);
						if (reason != null) {
							if (reason.equals(SYSTEM_HOME_KEY))// Home键
							{
								ScreenLockActivity.this.finish();
							} else if (reason.equals(SYSTEM_HOME_KEY_LONG))// 长按home键
							{
								ScreenLockActivity.this.finish();
							}
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Translucent status and navigation bars exist only from KitKat on, so the status bar
		// spacer is shown only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			showStatusBar=true;
		}
		// Lets the window appear over the keyguard, wake the screen, dismiss the keyguard and keep
		// the screen on.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.reading_lock_screen);
		IntentFilter filter = new IntentFilter(ScreenLockActivity.ReceiverName);
		registerReceiver(mPresentUpdateReceiver, filter);
		IntentFilter homeKeyFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeKeyEventReceiver, homeKeyFilter);
		// Views must be bound before setDatas writes into them.
		initViews();
		setDatas();
	}

	@SuppressLint("SimpleDateFormat")
	private void setDatas() {
		try {
			// Without an active app activity nothing is updated; any exception on the way (for
			// example no frame or no document) is caught and printed, leaving the views as they
			// were.
			Activity activity = ApplicationInfo.torsazaApp;
			if (activity != null) {
				frame = ((TorsaZaApp) ApplicationInfo.torsazaApp).getFrame();
				viewer = (AndroidKJViewer) frame.getKJViewer();
				// Only "KOT" documents count as online books, which decides both the title format
				// and whether chapter turning is allowed.
				onlineBook = viewer.isFormat("KOT");
				InfoArea infoArea = viewer.setting.infoArea;
				// 设置时间
				timeStr = infoArea.getTimeString();
				// 设置日期
				dateStr=StringUtil.getBigNum(infoArea.getMouth())
						+ "月"
						+ StringUtil.getBigNum(infoArea.getDay())
						+ "日 "
						+ new SimpleDateFormat("EEEE").format((new Date())
								.getTime());
				// 设置百分比
				persentStr = infoArea.getPercentString();
				setViewDatas(timeTv, timeStr);
				setViewDatas(dateTv, dateStr);
				// Online books show the title in HTML with a grey label and darker title; local
				// files show only the file name of the document path.
				if (onlineBook) {
					bookNameStr = "<font color='#999999'>正在播放：</font>"
							+ "<font color='#333333'>" + infoArea.getBookTitle() + "</font>";
					bookNameTv.setText(Html.fromHtml(bookNameStr));
				} else {
					String path = (String) viewer.doc.getFullPath();
					if (path != null) {
						File file = new File(path);
						bookNameTv.setText("正在播放：" + file.getName());
					}
				}
				// The cast to int drops any fraction, so 37.9 percent shows as 37 on the bar.
				float percent = ((float) infoArea.getPercent());
				progressBar.setProgress((int) percent);
				setViewDatas(persentTv, persentStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		timeTv = (TextView) findViewById(R.id.reading_time);
		dateTv = (TextView) findViewById(R.id.reading_date);
		persentTv = (TextView) findViewById(R.id.reading_progress);
		bookNameTv = (TextView) findViewById(R.id.reading_bookname);
		lastBtn = (ImageView) findViewById(R.id.last_chapter);
		playBtn = (ImageView) findViewById(R.id.play);
		nextBtn = (ImageView) findViewById(R.id.next_chapter);
		progressBar = (ProgressBar) findViewById(R.id.reading_progressbar);
		if(showStatusBar){
			statusBar=(LinearLayout) findViewById(R.id.status_bar);
			statusBar.setVisibility(View.VISIBLE);
		}
		lastBtn.setOnClickListener(this);
		playBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		// A completed swipe finishes the activity on the UI thread.
		SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.slidingLayout);
		mSildingFinishLayout
				.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
					@Override
					public void onSildingFinish() {
						runOnUiThread(new Runnable() {
							public void run() {
								finish();
							}
						});

					}
				});
		mSildingFinishLayout.attachToActivity(this);
		mSildingFinishLayout.setTouchView(mSildingFinishLayout);
	}

	private void setViewDatas(TextView tv, String text) {
		if (text != null)
			tv.setText(text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so it cannot close the lock screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		int rid = v.getId();
		// Previous chapter sends 122 and next chapter sends 121 to onViewerCmd.
		if (rid == R.id.last_chapter) {
			runOnUiThread(new Runnable() {
				public void run() {
					onViewerCmd(122);
				}
			});
		} else if (rid == R.id.play) {
			runOnUiThread(new Runnable() {
						public void run() {
						}
					});
		} else if (rid == R.id.next_chapter) {
			runOnUiThread(new Runnable() {
						public void run() {
							onViewerCmd(121);
						}
					});
		}
	}

	public void onViewerCmd(int msg) {
		// Returns at once when JSCatch.isJustClick() reports true, when setDatas has not yet found
		// a frame, or for local books, which get a toast instead.
		if (JSCatch.isJustClick())
			return;
		if (frame == null)
			return;
		if (!onlineBook) {
			ToastHelper.show(this, R.string.reading_local_cant_turn);
			return;
		}
		// 121 is passed to the frame unchanged while 122 is sent as frame command 175; both are
		// skipped while AppManager reports the chapter dialog as showing.
		switch (msg) {
		case 121:
			if (!AppManager.getInstance().isChapterDlgShow())
				frame.onViewerCmd(121);
			break;
		case 122:
			if (!AppManager.getInstance().isChapterDlgShow())
				frame.onViewerCmd(175);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver is nulled after unregistering, so each is unregistered only once.
		if (mPresentUpdateReceiver != null) {
			unregisterReceiver(mPresentUpdateReceiver);
			mPresentUpdateReceiver = null;
		}
		if (mHomeKeyEventReceiver != null) {
			unregisterReceiver(mHomeKeyEventReceiver);
			mHomeKeyEventReceiver = null;
		}
	}
}
