/*
 * Builds the reader's text-settings panel: a font-size seek bar, a conversion check box, font-face
 * buttons, and step buttons for row gap and paragraph spacing. Each control writes straight into
 * the shared viewer.setting object. It then asks the viewer to redo its layout through
 * fireQuickAdjustment, fireChangeThemeEvent, fireChangeWorkAreaSizeEvent or refresh. initUIData
 * copies the current settings back into the widgets, and show runs it again on every opening so
 * the highlights match changes made elsewhere. Row-gap steps move through an eight-entry table
 * sized from screen density, and num holds the current index into it.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.util.Arrays;

public class KReaderSetFont extends FrameLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private AndroidKJViewer viewer;
	private SeekBar mSeekBar;
	private CheckBox cb_font;
	private Button mBtnDeflautFont;
	private Button mBtnSerifFont;
	private Button mBtnSDCardFont;
	private ImageButton imgbtn_row_lessen;
	private ImageButton imgbtn_row_add;
	private ImageButton imgbtn_passage_lessent;
	private ImageButton imgbtn_passage_add;
	// 不同行间距对应的值
	private int[] rowSize = new int[8];
	/**
	 * Set to true by show and to false by hide; read through getShowStatus.
	 */
	boolean isshow = false;
	/**
	 * One event object is reused for every font-size change; only its type and value are rewritten
	 * before each fire.
	 */
	private KJViewerQuickAdjustmentEventArgs args;
	/**
	 * Largest row gap in pixels: 20 dp rounded to the nearest pixel.
	 */
	int maxRow;
	/**
	 * Index into rowSize of the current row gap. It starts at 1 and is only overwritten when
	 * initData finds an exact match, so an unmatched gap leaves the previous index in place.
	 */
	private int num = 1;

	DisplayMetrics dm;

	public KReaderSetFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	public KReaderSetFont(Context context, AndroidKJViewer viewer) {
		super(context);
		this.viewer = viewer;
		// The initial type given here is replaced in onProgressChanged before each fire.
		args = new KJViewerQuickAdjustmentEventArgs(viewer, 0);
		args.tipGravity = Gravity.TOP | Gravity.CENTER;
		dm = AndroidHardware.getDisplayMetrics((Activity) context);
		// Adding 0.5 before the int cast rounds to the nearest pixel: density 2.0 gives 40,
		// density 2.625 gives 52.5 + 0.5 = 53.
		maxRow = (int) (20 * dm.density + 0.5f);
		// Must run before initUI, because initUIData calls initSetRow, which looks up the current
		// gap in rowSize.
		initRowdm();
		initUI(context);
	}

	private void initRowdm() {
		for (int i = 0; i < rowSize.length; i++) {
			// Entry i is (i+1)/8 of maxRow, truncated. With maxRow 40 the table is 5, 10, 15, 20,
			// 25, 30, 35, 40; with maxRow 60 it is 7, 15, 22, 30, 37, 45, 52, 60.
			rowSize[i] = (int) (((float) (i + 1) / 8) * maxRow);
		}
	}

	protected void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.kr_set_font_layout, this, true);
		mSeekBar = (SeekBar) findViewById(R.id.kr_font_seek_bar);
		imgbtn_row_lessen = (ImageButton) findViewById(R.id.imgbtn_row_lessen);
		imgbtn_row_add = (ImageButton) findViewById(R.id.imgbtn_row_add);
		imgbtn_passage_lessent = (ImageButton) findViewById(R.id.imgbtn_passage_lessent);
		imgbtn_passage_add = (ImageButton) findViewById(R.id.imgbtn_passage_add);
		cb_font = (CheckBox) findViewById(R.id.cb_font);

		mBtnDeflautFont = (Button) findViewById(R.id.kr_def_font);
		mBtnSerifFont = (Button) findViewById(R.id.kr_serif_font);
		mBtnSDCardFont = (Button) findViewById(R.id.kr_serif_sdcard);
		// Listeners are attached before initUIData, so when the setChecked call in
		// initCheckBoxstate changes the box's state, onCheckedChanged runs and refreshes the
		// viewer.
		mSeekBar.setOnSeekBarChangeListener(this);
		cb_font.setOnCheckedChangeListener(this);
		mBtnDeflautFont.setOnClickListener(this);
		mBtnSerifFont.setOnClickListener(this);
		mBtnSDCardFont.setOnClickListener(this);
		imgbtn_row_lessen.setOnClickListener(this);
		imgbtn_row_add.setOnClickListener(this);
		imgbtn_passage_lessent.setOnClickListener(this);
		imgbtn_passage_add.setOnClickListener(this);

		initUIData();
	}

	/** 初始化UI数据 */
	private void initUIData() {
		// 初始化进度条位置
		initSeekBar();
		// 初始化简体开关
		initCheckBoxstate();
		// 初始化字体选中状态
		initFontSet();
		// 初始化行间距
		initSetRow();
		// 初始化段间距
		initSetPassage();

	}

	private void initSeekBar() {
		mSeekBar.setKeyProgressIncrement(1);
		// The bar runs from 0, meaning MIN_FONT_SIZE, up to MAX_FONT_SIZE minus MIN_FONT_SIZE;
		// onProgressChanged adds the minimum back.
		mSeekBar.setMax(ViewerSetting.Constant.MAX_FONT_SIZE - ViewerSetting.Constant.MIN_FONT_SIZE);
		mSeekBar.setProgress(viewer.setting.txtTheme.font.size - ViewerSetting.Constant.MIN_FONT_SIZE);
	}

	//初始化段间距设置按钮
	@SuppressLint("NewApi")
	private void initSetPassage() {
		// Only 1 and anything else are told apart: 1 highlights the add button, any other value
		// highlights the lessen button.
		if (viewer.setting.txtTypeset.zipBlankCount != 1) {
			imgbtn_passage_lessent.setBackgroundResource(R.drawable.line_circle_select_bk);
			imgbtn_passage_add.setBackgroundResource(R.drawable.line_circle_backgroud);
		} else {
			imgbtn_passage_add.setBackgroundResource(R.drawable.line_circle_select_bk);
			imgbtn_passage_lessent.setBackgroundResource(R.drawable.line_circle_backgroud);
		}

	}

	@SuppressLint("NewApi")
	private void initSetRow() {
		// 将对应行间距进行保存处理
		initData();
		//对行间距加减按钮的显示状态进行设置
		if (num == 0) {
			// At index 0 the lessen button is highlighted as the lower end stop, at index 7 the
			// add button marks the upper end, and in between neither is highlighted.
			imgbtn_row_lessen.setBackgroundResource(R.drawable.line_circle_select_bk);
			imgbtn_row_add.setBackgroundResource(R.drawable.line_circle_backgroud);
		} else if (num == 7) {
			imgbtn_row_add.setBackgroundResource(R.drawable.line_circle_select_bk);
			imgbtn_row_lessen.setBackgroundResource(R.drawable.line_circle_backgroud);
		} else {
			imgbtn_row_add.setBackgroundResource(R.drawable.line_circle_backgroud);
			imgbtn_row_lessen.setBackgroundResource(R.drawable.line_circle_backgroud);
		}
	}

	//设置字体按钮的样式
	@SuppressLint("NewApi")
	private void initFontSet() {
		String fontName = viewer.setting.txtTheme.font.name;
		// Any other name, such as a font chosen from the font folder, leaves both buttons as they
		// were.
		if ("Default".equals(fontName)) {
			mBtnDeflautFont.setBackgroundResource(R.drawable.line_circle_select_bk);
			mBtnSerifFont.setBackgroundResource(R.drawable.line_circle_backgroud);
		} else if ("Serif".equals(fontName)) {
			mBtnSerifFont.setBackgroundResource(R.drawable.line_circle_select_bk);
			mBtnDeflautFont.setBackgroundResource(R.drawable.line_circle_backgroud);
		}

	}

	// 初始化简体开关
	private void initCheckBoxstate() {
		// Mode 1 checks the box; every other value unchecks it.
		if (viewer.setting.txtTypeset.chineseCovertMode == 1) {
			cb_font.setChecked(true);
		} else {
			cb_font.setChecked(false);
		}
	}

	// 显示
	public void show(int animfade) {
		// 动画
		Animation fadeAnimaiton = AnimationUtils.loadAnimation(getContext(), animfade);
		if (fadeAnimaiton != null) {
			startAnimation(fadeAnimaiton);
		}
		setVisibility(View.VISIBLE);
		isshow = true;
		viewer.setBackFlag(true);
		// Reloads the widgets from the settings on each opening, so values changed while the panel
		// was hidden are shown.
		initUIData();

	}

	// 隐藏
	public void hide(int animfade) {
		// 动画
		Animation fadeAnimaiton = AnimationUtils.loadAnimation(getContext(), animfade);
		if (fadeAnimaiton != null) {
			startAnimation(fadeAnimaiton);
		}
		setVisibility(View.GONE);
		isshow = false;
		viewer.setBackFlag(false);
	}

	public boolean getShowStatus() {
		return isshow;
	}

	/***************************** 滑动条监听事件 ********************************************************/

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The fromUser check filters out the setProgress call in initSeekBar, so reopening the
		// panel does not fire a font change.
		if (fromUser) {
			if (seekBar == mSeekBar) {
				args.type = 2;
				// Type 2 marks a font-size change (the brightness panel sends type 1 on the same
				// event class); progress p becomes MIN_FONT_SIZE + p, so progress 0 is the minimum
				// size.
				args.value = Integer.valueOf(seekBar.getProgress()) + ViewerSetting.Constant.MIN_FONT_SIZE;
				viewer.fireQuickAdjustment(args);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/******************************* CheckBox 被选中监听事件 ******************************************************/

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Writes 1 when checked and 0 otherwise, the same mapping initCheckBoxstate reads, then
		// re-renders the document.
		if (isChecked) {
			viewer.setting.txtTypeset.chineseCovertMode = 1;
			viewer.refresh(true, null);
		} else {
			viewer.setting.txtTypeset.chineseCovertMode = 0;
			viewer.refresh(true, null);
		}

	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kr_def_font:
			mBtnDeflautFont.setBackgroundResource(R.drawable.line_circle_select_bk);
			mBtnSerifFont.setBackgroundResource(R.drawable.line_circle_backgroud);
			// The stored name is the same string initFontSet compares against when the panel
			// reopens.
			viewer.setting.txtTheme.font.name = "Default";
			viewer.fireChangeThemeEvent(null);
			break;
		case R.id.kr_serif_font:
			mBtnSerifFont.setBackgroundResource(R.drawable.line_circle_select_bk);
			mBtnDeflautFont.setBackgroundResource(R.drawable.line_circle_backgroud);
			viewer.setting.txtTheme.font.name = "Serif";
			viewer.fireChangeThemeEvent(null);
			break;
		case R.id.kr_serif_sdcard:
			mBtnSDCardFont.setBackgroundResource(R.drawable.line_circle_select_bk);
			mBtnSDCardFont.setBackgroundResource(R.drawable.line_circle_backgroud);
			// Opens a file picker on the app font directory. The chosen file comes back to the
			// hosting activity's onActivityResult under request code 142, which is why the context
			// is cast to Activity.
			Bundle bundle = OpenFileActivity.createInputParam(StorageService.getAppFontDir(), 1, OpenFileActivity.getFileFormatFilter(2),
					2);
			Intent intent = new Intent(getContext(), OpenFileActivity.class);
			intent.putExtras(bundle);
			((Activity) getContext()).startActivityForResult(intent, 142);
			break;
		case R.id.imgbtn_row_lessen:
			// Refreshes num from the stored gap before stepping, so a change made elsewhere is
			// taken into account.
			initData();
			if (num > 0) {
				// Steps one entry down: from num 3 the gap becomes rowSize[2]. num itself is not
				// changed here; the next initData call derives it from the new gap.
				viewer.setting.txtTheme.font.rowGap = rowSize[num - 1];
				viewer.fireChangeThemeEvent(null);
				imgbtn_row_add.setBackgroundResource(R.drawable.kr_new_bottom_row_sel);
			} else {
				imgbtn_row_lessen.setBackgroundResource(R.drawable.line_circle_select_bk);
			}
			break;
		case R.id.imgbtn_row_add:
			initData();
			// rowSize.length - 1 is 7, the last index; there the add button is highlighted instead
			// of stepping.
			if (num < rowSize.length - 1) {
				viewer.setting.txtTheme.font.rowGap = rowSize[num + 1];
				viewer.fireChangeThemeEvent(null);
				imgbtn_row_lessen.setBackgroundResource(R.drawable.kr_new_bottom_row_sel);
			} else {
				imgbtn_row_add.setBackgroundResource(R.drawable.line_circle_select_bk);
			}
			break;
		case R.id.imgbtn_passage_lessent:
			//段间距少
			if (viewer.setting.txtTypeset.zipBlankCount == 1) {
				viewer.setting.txtTypeset.zipBlankCount = 0;
				// Only document type 1 gets a work-area recalculation; other types just store the
				// new value.
				if (viewer.getDocType() == 1) {
					viewer.fireChangeWorkAreaSizeEvent(null);
				}
				imgbtn_passage_add.setBackgroundResource(R.drawable.kr_new_bottom_row_sel);
				imgbtn_passage_lessent.setBackgroundResource(R.drawable.line_circle_select_bk);
			}

			break;
		case R.id.imgbtn_passage_add:
			//段间距多
			if (viewer.setting.txtTypeset.zipBlankCount != 1) {
				viewer.setting.txtTypeset.zipBlankCount = 1;
				if (viewer.getDocType() == 1) {
					viewer.fireChangeWorkAreaSizeEvent(null);
				}
				imgbtn_passage_lessent.setBackgroundResource(R.drawable.kr_new_bottom_row_sel);
				imgbtn_passage_add.setBackgroundResource(R.drawable.line_circle_select_bk);
			}

			break;
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		try {
			// 获得行间距的设置数值
			int initRow = viewer.setting.txtTheme.font.rowGap;
			// Gaps from 31 to 39 that are not in the table are looked up as 34. If no entry equals
			// 34, num stays unchanged.
			if (30 < initRow && initRow <= 39 && Arrays.binarySearch(rowSize, initRow) < 0) {
				initRow = 34;
			}

			// Records the index of the entry equal to the gap. Entries differ from each other
			// whenever maxRow is at least 8, because each step then adds at least one pixel.
			for (int i = 0; i < rowSize.length; i++) {
				if (initRow == rowSize[i]) {
					num = i;
				}
			}

		} catch (Exception e) {
		}

	}
}
