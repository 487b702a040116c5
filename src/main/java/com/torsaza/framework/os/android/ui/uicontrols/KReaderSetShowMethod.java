/*
 * Builds the picture-display panel, whose four buttons choose zoom mode 1 to 4 for the open
 * picture document. show takes the current document from the viewer, casts it to PicDocument and
 * highlights the button matching its zoom mode. A click highlights its own button, records the
 * mode in viewer.setting.picSetting.picOpenMode and applies it to the document. show must run
 * before any click, since doc is only assigned there.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

@SuppressLint("NewApi")
public class KReaderSetShowMethod extends FrameLayout implements View.OnClickListener {
	Button mBtnshow1, mBtnshow2, mBtnshow3, mBtnshow4;
	boolean isshow = false;
	/**
	 * Reassigned from viewer.doc on every show, so it follows whichever document is open when the
	 * panel opens.
	 */
	protected PicDocument doc;
	protected AndroidKJViewer viewer;

	public KReaderSetShowMethod(Context context, AndroidKJViewer viewer) {
		super(context);
		this.viewer = viewer;
		initUI(context);
	}

	public KReaderSetShowMethod(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	protected void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.kr_new_show_method, this, true);
		mBtnshow1 = (Button) findViewById(R.id.kr_set_show1);
		mBtnshow2 = (Button) findViewById(R.id.kr_set_show2);
		mBtnshow3 = (Button) findViewById(R.id.kr_set_show3);
		mBtnshow4 = (Button) findViewById(R.id.kr_set_show4);
		mBtnshow1.setOnClickListener(this);
		mBtnshow2.setOnClickListener(this);
		mBtnshow3.setOnClickListener(this);
		mBtnshow4.setOnClickListener(this);
	}

	/**
	 * Zoom modes outside 1 to 4 leave all four button backgrounds unchanged.
	 */
	private void initData() {
		int zoomMode = doc.getImgDisplayInfo().zoomMode;
		switch (zoomMode) {
		case 1:
			selShow1();
			break;
		case 2:
			selShow2();
			break;
		case 3:
			selShow3();
			break;
		case 4:
			selShow4();
			break;

		default:
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// Each case writes the same number to the stored setting and to the document, so the two
		// agree after a click.
		switch (v.getId()) {
		case R.id.kr_set_show1:
			selShow1();
			viewer.setting.picSetting.picOpenMode = 1;
			doc.setZoomMode(1);
			break;
		case R.id.kr_set_show2:
			selShow2();
			viewer.setting.picSetting.picOpenMode = 2;
			doc.setZoomMode(2);
			break;
		case R.id.kr_set_show3:
			selShow3();
			viewer.setting.picSetting.picOpenMode = 3;
			doc.setZoomMode(3);
			break;
		case R.id.kr_set_show4:
			selShow4();
			viewer.setting.picSetting.picOpenMode = 4;
			doc.setZoomMode(4);
			break;
		}
	}

	/**
	 * Highlights button 1 and resets the other three; selShow2 to selShow4 follow the same pattern
	 * for their own button, so exactly one button is highlighted.
	 */
	@SuppressLint("NewApi")
	private void selShow1() {
		mBtnshow1.setBackgroundResource(R.drawable.line_circle_select_bk);
		mBtnshow2.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow3.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow4.setBackgroundResource(R.drawable.line_circle_backgroud);
	}

	@SuppressLint("NewApi")
	private void selShow2() {
		mBtnshow1.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow2.setBackgroundResource(R.drawable.line_circle_select_bk);
		mBtnshow3.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow4.setBackgroundResource(R.drawable.line_circle_backgroud);
	}

	@SuppressLint("NewApi")
	private void selShow3() {
		mBtnshow1.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow2.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow3.setBackgroundResource(R.drawable.line_circle_select_bk);
		mBtnshow4.setBackgroundResource(R.drawable.line_circle_backgroud);
	}

	private void selShow4() {
		mBtnshow1.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow2.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow3.setBackgroundResource(R.drawable.line_circle_backgroud);
		mBtnshow4.setBackgroundResource(R.drawable.line_circle_select_bk);
	}

	// 显示
	public void show(int animfade) {
		// The cast requires the open document to be a PicDocument; it runs before initData because
		// initData reads doc.
		doc = (PicDocument) viewer.doc;
		initData();
		// 动画
		Animation fadeAnimaiton = AnimationUtils.loadAnimation(getContext(), animfade);
		if (fadeAnimaiton != null) {
			startAnimation(fadeAnimaiton);
		}
		setVisibility(View.VISIBLE);
		isshow = true;
		// Paired with isshow: true on show, false on hide.
		viewer.setBackFlag(true);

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
}
