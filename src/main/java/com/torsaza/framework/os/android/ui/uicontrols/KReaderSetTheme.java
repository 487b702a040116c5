/*
 * Builds the theme panel: a ThemePage list of themes, a brightness seek bar and a
 * follow-system-brightness check box. Picking a theme hands the clicked position to the viewer.
 * Moving the bar sends a type 1 quick adjustment and unchecks the box. Toggling the box sets the
 * window brightness and saves the choice in shared preferences under isSystemLight. setKJViewer
 * must be called before show, which uses the viewer and re-runs initUiData to refresh the
 * controls.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;

/**
 * 设置主题布局
 */
public class KReaderSetTheme extends FrameLayout implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private ThemePage themePage;
	private SeekBar sbBrightness;
	private CheckBox cbSystemLight;

	private AndroidKJViewer viewer;
	private KJViewerQuickAdjustmentEventArgs args;
	/**
	 * Set to true by show and to false by hide; read through getShowStatus.
	 */
	boolean ishow = false;
	private Context context;

	public void setKJViewer(AndroidKJViewer viewer) {
		this.viewer = viewer;
		args = new KJViewerQuickAdjustmentEventArgs(viewer, 0);
		args.tipGravity = Gravity.TOP | Gravity.CENTER;

	}

	public KReaderSetTheme(Context context) {
		super(context);
		this.context = context;
		initUI(context);
	}

	public KReaderSetTheme(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initUI(context);
	}

	protected void initUI(Context context) {
		themePage = new ThemePage(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The ThemePage is placed inside ll_set_theme of the inflated layout and fills it.
		LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.set_theme_layout, this, true).findViewById(R.id.ll_set_theme);
		linear.addView(themePage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		sbBrightness = (SeekBar) findViewById(R.id.kr_light_seek_bar);
		cbSystemLight = (CheckBox) findViewById(R.id.cb_system);
		sbBrightness.setOnSeekBarChangeListener(this);
		cbSystemLight.setOnCheckedChangeListener(this);
		themePage.setOnItemClickListener(this);
		initUiData(context);
	}

	private void initUiData(Context context) {
		themePage.fill(viewer);
		sbBrightness.setKeyProgressIncrement(1);
		// 进度条从最低亮度 2 开始
		sbBrightness.setMax(98);
		boolean isTrue = SharedPreferenceUtils.getSP(context, "isSystemLight", "isSystemLight", Boolean.valueOf(false));
		// If this changes the box's state, onCheckedChanged runs, applying the brightness choice
		// and saving it again.
		cbSystemLight.setChecked(isTrue);

		float screenBrightness = AndroidHardware.getActivityBrightness((Activity) context);

		// -1 表示窗口跟随系统亮度
		if (screenBrightness == -1.0) {
			screenBrightness = AndroidHardware.getSystemBrightness((Activity) context);
		}
		// A brightness of 0.5 gives 50 and progress 48; onProgressChanged adds the 2 back.
		int intLight = (int) (screenBrightness * 100f);
		sbBrightness.setProgress(intLight - 2);
	}

	public void show(int animfade) {
		// 动画
		Animation fadeAnimaiton = AnimationUtils.loadAnimation(getContext(), animfade);
		if (fadeAnimaiton != null) {
			startAnimation(fadeAnimaiton);
		}
		setVisibility(View.VISIBLE);
		ishow = true;
		viewer.setBackFlag(true);
		initUiData(context);

	}

	public void hide(int animfade) {
		// 动画
		Animation fadeAnimaiton = AnimationUtils.loadAnimation(getContext(), animfade);
		if (fadeAnimaiton != null) {
			startAnimation(fadeAnimaiton);
		}
		setVisibility(View.GONE);
		ishow = false;
		viewer.setBackFlag(false);
	}

	public boolean getShowStatus() {
		return ishow;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		viewer.onCmd_ThemeSettingNew(themePage, position);
	}

	/******************************* 滑动条手势监听 **********************************************/

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (seekBar == sbBrightness) {
				args.type = 1;
				// Progress 0 sends 2 and progress 98 sends 100.
				args.value = Integer.valueOf(seekBar.getProgress()) + 2;
				viewer.fireQuickAdjustment(args);
				// Dragging overrides system brightness. If the box was checked, unchecking it runs
				// onCheckedChanged, which sets the window to
				// viewer.setting.globSetting.screenLight and saves false.
				cbSystemLight.setChecked(false);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**************************** CheckBox 勾选监听 *******************************************/

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The box already has this state, so this call does not fire the listener again.
		cbSystemLight.setChecked(isChecked);
		if (context != null) {
			Activity act = (Activity) context;
			if (isChecked) {
				// Without auto brightness, the current system value is copied at its times-100
				// scale (0.6 becomes 60); with auto brightness, -1 hands control back to the
				// system.
				if (!AndroidHardware.isAutoBrightness(act)) {
					float screenBrightness = AndroidHardware.getSystemBrightness(act);
					int intLight = (int) (screenBrightness * 100f);
					AndroidHardware.setActivityBrightness(act, intLight);
				} else {
					AndroidHardware.setActivityBrightness(act, -1);
				}
			} else {
				// Unchecking restores the brightness stored in the viewer settings.
				AndroidHardware.setActivityBrightness(act, viewer.setting.globSetting.screenLight);
			}
			SharedPreferenceUtils.inputSP(act, "isSystemLight", "isSystemLight", Boolean.valueOf(isChecked));
		}
	}
}
