/*
 * Bottom control bar for a reader screen. initUI inflates the bar, routes every button and the
 * seek bar to this class, and measures the bar's height for the slide animations. Clicks become
 * integer event codes sent to the OnEventListener, except previous and next, which setPosFile
 * either forwards or turns into small percentage jumps when the book has no chapters. The seek bar
 * maps the document percent onto 0..9999: show refreshes it from the viewer, and dragging it moves
 * the viewer and fires a quick-adjustment event. setViewer and setOnEventListener need to be
 * called before show or any click.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

import java.util.List;

public class KReaderBottomNew extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener,
		ViewSwitcher.ViewFactory {

	private LinearLayout mLlChargeList;
	private LinearLayout mLlSetFont;
	private LinearLayout mLlStyle;
	private LinearLayout mLlOrderDown;
	private LinearLayout mLlMoreSet;
	private LinearLayout mLlSrceenOr;
	private LinearLayout mLlShowSet;
	private Button mBtnPrePage;
	private Button mBtnNextPage;
	private LinearLayout mLlSearchAll;
	private ImageSwitcher mImgNightMode;
	private SeekBar mSbSeekBar;
	protected AndroidKJViewer viewer;
	private KJViewerQuickAdjustmentEventArgs args;
	/**
	 * Chapter list reread by setSeekBarConfig on each show; setPosFile uses it to choose between
	 * forwarding and stepping.
	 */
	private List<BookmarkWithContent> bms;

	/**
	 * Also builds the single quick-adjustment args object with type 0 and a centred tip;
	 * onProgressChanged overwrites its type and value on every drag.
	 */
	public void setViewer(AndroidKJViewer viewer) {
		this.viewer = viewer;
		this.args = new KJViewerQuickAdjustmentEventArgs(viewer, 0);
		args.tipGravity = Gravity.CENTER;
	}

	private OnEventListener listener;

	public void setOnEventListener(OnEventListener li) {
		listener = li;
	}

	public KReaderBottomNew(Context context) {
		super(context);
		initUI(context);
	}

	public KReaderBottomNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	/**
	 * Assigned before the ImageSwitcher factory is set, because makeView builds the switcher's
	 * image views from it.
	 */
	protected Context context;

	protected void initUI(final Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.kr_bottom_new_layout, this, true);
		mImgNightMode = (ImageSwitcher) layout.findViewById(R.id.kr_img_night_mode);
		mBtnPrePage = (Button) layout.findViewById(R.id.kr_btn_pre_page);
		mSbSeekBar = (SeekBar) layout.findViewById(R.id.kr_sb_seek_bar);
		mBtnNextPage = (Button) layout.findViewById(R.id.kr_btn_next_page);
		mLlChargeList = (LinearLayout) layout.findViewById(R.id.kr_ll_charge_list);
		mLlSetFont = (LinearLayout) layout.findViewById(R.id.kr_ll_set_font);
		mLlStyle = (LinearLayout) layout.findViewById(R.id.kr_ll_style);
		mLlOrderDown = (LinearLayout) layout.findViewById(R.id.kr_ll_order_down);
		mLlMoreSet = (LinearLayout) layout.findViewById(R.id.kr_ll_more_set);
		mLlSearchAll = (LinearLayout) layout.findViewById(R.id.kr_ll_search_all);
		mLlShowSet = (LinearLayout) layout.findViewById(R.id.kr_ll_show_set);
		mLlSrceenOr = (LinearLayout) layout.findViewById(R.id.kr_ll_srceen_or);
		mLlSrceenOr.setOnClickListener(this);
		mLlShowSet.setOnClickListener(this);
		mImgNightMode.setOnClickListener(this);
		mBtnPrePage.setOnClickListener(this);
		mBtnNextPage.setOnClickListener(this);
		mLlChargeList.setOnClickListener(this);
		mLlSetFont.setOnClickListener(this);
		mLlStyle.setOnClickListener(this);
		mLlOrderDown.setOnClickListener(this);
		mLlMoreSet.setOnClickListener(this);
		mLlSearchAll.setOnClickListener(this);
		mSbSeekBar.setOnSeekBarChangeListener(this);

		// The factory has to be installed before setImageResource, which loads into a view created
		// by makeView.
		mImgNightMode.setFactory(this);
		mImgNightMode.setImageResource(R.drawable.icon_nightmode);
		mImgNightMode
				.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		mImgNightMode
				.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
		// Measured once at construction; the result sets the show and hide slide distance.
		getLayoutHeight();
	}

	/**
	 * Progress is percent times 10000 on a bar whose max is 9999, so a percent of 0.42 gives 4200,
	 * and arrow keys move 100 (1%). Labels change only when there are no chapters and the doc is
	 * not type 2, type 4 or format KOT. In that case type 3 gets zoom-out and zoom-in labels and
	 * other types get previous and next chapter; otherwise the layout's labels stay.
	 */
	private void setSeekBarConfig() {
		try {
			final int maxProgress = 10000;
			float percent = 0;
			if (viewer != null && viewer.doc != null) {
				percent = viewer.doc.getPercent();
			}
			System.out.println(percent);
			mSbSeekBar.setMax(maxProgress - 1);
			mSbSeekBar.setProgress((int) (percent * maxProgress));
			mSbSeekBar.setKeyProgressIncrement(100);
			bms = viewer.doc.getChapters();
			if ((bms == null || bms.isEmpty())
					&& viewer.getDocType() != 2
					&& viewer.getDocType() != 4
					&& !viewer.isFormat("KOT")) {
				if (viewer.getDocType() == 3) {
					mBtnPrePage.setText("缩小");
					mBtnNextPage.setText("放大");
				} else {
					mBtnPrePage.setText("上一章");
					mBtnNextPage.setText("下一章");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only hides items, and nothing here makes them visible again, so calls for different types
	 * add up. An unknown type changes nothing.
	 */
	public void setShowBookType(int type) {
		switch (type) {
		case ONLINE:
			mLlSearchAll.setVisibility(View.GONE);
			mLlSrceenOr.setVisibility(View.GONE);
			mLlShowSet.setVisibility(View.GONE);
			break;
		case LOCALITY:
			mLlOrderDown.setVisibility(View.GONE);
			mLlSrceenOr.setVisibility(View.GONE);
			mLlShowSet.setVisibility(View.GONE);
			break;
		case EPUB:
			mLlSearchAll.setVisibility(View.GONE);
			mLlOrderDown.setVisibility(View.GONE);
			mLlSrceenOr.setVisibility(View.GONE);
			mLlShowSet.setVisibility(View.GONE);
			break;
		case DTPIC:
			mLlChargeList.setVisibility(View.GONE);
			mLlOrderDown.setVisibility(View.GONE);
			mLlSetFont.setVisibility(View.GONE);
			mLlSearchAll.setVisibility(View.GONE);
			break;
		case Thirth:
			mLlSearchAll.setVisibility(View.GONE);
			mLlSrceenOr.setVisibility(View.GONE);
			mLlShowSet.setVisibility(View.GONE);
			mLlOrderDown.setVisibility(View.GONE);
			break;
		}
	}

	/** 书籍类型，用于 setShowBookType **/
	public static final int ONLINE = 1;
	public static final int LOCALITY = 2;
	public static final int EPUB = 3;
	public static final int DTPIC = 4;
	public static final int Thirth = 5;

	/** 下载 */
	public static final int ORDERDOWN = 2;
	/** 目录 */
	public static final int OPENCHARGELIST = 4;
	public static final int NIGHTMODE = 11;
	/** seekbar 位置改变 */
	public static final int SEEKBARCHANGE = 12;
	/** 上一页 */
	public static final int PREPAGE = 14;
	/** 下一页 */
	public static final int NEXTPAGE = 13;
	/** 设置字体 */
	public static final int SETFONT = 15;
	/** 设置书籍样式 */
	public static final int STYLE = 16;
	public static final int MORESETTING = 17;
	public static final int SHOWMETHOD = 20;
	public static final int ROTATESCREEN = 19;

	private TranslateAnimation showAnimation = null;
	private TranslateAnimation hideAnimation = null;
	private int height;

	/**
	 * Both dimensions are unspecified, so the height is the content's natural height whatever the
	 * parent's size.
	 */
	private void getLayoutHeight() {
		final int width = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		final int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(width, h);
		height = getMeasuredHeight();
	}

	public void show() {
		setSeekBarConfig();
		// Built lazily once, so the slide distance is fixed by height at first use, with a
		// measured 0 falling back to 200 pixels. Slides up from that offset over 300 ms.
		if (showAnimation == null) {
			showAnimation = new TranslateAnimation(0, 0, height == 0 ? 200
					: height, 0);
			showAnimation.setDuration(300);
			showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		this.setAnimation(showAnimation);
		showAnimation.start();
		this.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// Slides down by the same distance over a shorter 50 ms, and visibility becomes GONE right
		// after the animation starts.
		if (hideAnimation == null) {
			hideAnimation = new TranslateAnimation(0, 0, 0, height == 0 ? 200
					: height);
			hideAnimation.setDuration(50);
			hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		this.setAnimation(hideAnimation);
		hideAnimation.start();
		this.setVisibility(View.GONE);

	}

	/**
	 * Maps each clicked view to an event code for the listener. Search-all sends the bare code 6,
	 * and previous and next go through setPosFile instead.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kr_ll_charge_list) {
			listener.onClickItem(v, OPENCHARGELIST);
		} else if (id == R.id.kr_ll_order_down) {
			listener.onClickItem(v, ORDERDOWN);
		} else if (id == R.id.kr_img_night_mode) {
			listener.onClickItem(v, NIGHTMODE);
		} else if (id == R.id.kr_btn_pre_page) {
			setPosFile(v, false, PREPAGE);
		} else if (id == R.id.kr_btn_next_page) {
			setPosFile(v, true, NEXTPAGE);
		} else if (id == R.id.kr_ll_set_font) {
			listener.onClickItem(v, SETFONT);
		} else if (id == R.id.kr_ll_style) {
			listener.onClickItem(v, STYLE);
		} else if (id == R.id.kr_ll_more_set) {
			listener.onClickItem(v, MORESETTING);
		} else if (id == R.id.kr_ll_search_all) {
			listener.onClickItem(v, 6);
		} else if (id == R.id.kr_ll_srceen_or) {
			listener.onClickItem(v, ROTATESCREEN);
		} else if (id == R.id.kr_ll_show_set) {
			listener.onClickItem(v, SHOWMETHOD);
		}

	}

	/**
	 * With chapters, or doc type 2, type 4 or KOT, the listener performs the move. Next then
	 * resets the bar to 0, and previous re-reads the viewer's percent after the listener call.
	 */
	private void setPosFile(View v, boolean isNextPage, int type) {
		final int seekBarPostion;
		final int maxProgress = 10000;
		if (bms != null && !bms.isEmpty() || viewer.getDocType() == 2 
				|| viewer.getDocType() == 4 
				|| viewer.isFormat("KOT")) {
			if (isNextPage) {
				listener.onClickItem(v, type);
				mSbSeekBar.setProgress(0);
			} else {
				listener.onClickItem(v, type);
				mSbSeekBar.setProgress((int) (viewer.doc.getPercent() * maxProgress));
			}
		} else {
			// 无章节时按进度小步跳转
			int progress = 0;
			// Without chapters the bar steps 25 out of 10000 (0.25%) with clamping: from 9990,
			// next gives 9999, and from 10, previous gives 0.
			if (viewer != null && viewer.doc != null)
				progress = (int) (viewer.doc.getPercent() * maxProgress);
			if (isNextPage) {
				seekBarPostion = progress + 25 >= maxProgress - 1 ? maxProgress - 1
						: progress + 25;
			} else {
				seekBarPostion = progress - 25 <= 0 ? 0 : progress - 25;
			}
			// At either end the target equals the bar's position, so repeated taps neither move
			// the bar nor jump the viewer.
			if (mSbSeekBar.getProgress() != seekBarPostion) {
				mSbSeekBar.setProgress(seekBarPostion);
				viewer.jumpToPercentage((float) seekBarPostion / 10000f);
			}
		}

	}

	/** 长按事件 **/
	@Override
	public boolean onLongClick(View v) {
		// Only the chapter-list item reacts, and true is returned for every view, consuming the
		// long press.
		int id = v.getId();
		if (id == R.id.kr_ll_charge_list) {
			listener.onClickItem(v, OPENCHARGELIST);
		} else if (id == R.id.kr_ll_order_down) {

		}

		return true;
	}

	/** 改变图标 **/
	public void setnightModel(boolean isNight) {
		// Not night shows the day icon and night shows the night icon; the switcher fades between
		// them with the animations set in initUI.
		if (!isNight) {
			mImgNightMode.setImageResource(R.drawable.icon_daymode);
		} else {
			mImgNightMode.setImageResource(R.drawable.icon_nightmode);
		}
	}

	/** seekbar改变监听器 **/
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags act, so the setProgress calls in setSeekBarConfig and setPosFile do not
		// jump the viewer again.
		if (fromUser) {
			// The flag is true only while the jump and the quick-adjustment event run in this
			// call, then it is cleared.
			AdvertDisplayManager.getInstance().isSeekBarDrag = true;
			// Clamped to 9700: a drag to 9950 jumps to 0.97 and reports type 4 with value 97, the
			// whole percent.
			int p = progress > 9700 ? 9700 : progress;
			viewer.jumpToPercentage((float) p / 10000f);
			if (seekBar == mSbSeekBar) {
				args.type = 4;
				args.value = Integer.valueOf(p).intValue() / 100;
				viewer.fireQuickAdjustment(args);
			}
			AdvertDisplayManager.getInstance().isSeekBarDrag = false;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public View makeView() {
		// Called by the ImageSwitcher for each child view it needs.
		ImageView imageView = new ImageView(context);
		return imageView;
	}
}
