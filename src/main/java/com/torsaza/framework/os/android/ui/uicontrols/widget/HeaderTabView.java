/*
 * Shows two payment-option tabs as full-size TextViews stacked in one FrameLayout; the selected
 * tab is the one brought to the front, so its background covers the other. Both tabs share one
 * click listener, which decides which tab was hit from the x position that dispatchTouchEvent
 * records before the click fires. The second tab's text is pushed right by left padding, and
 * relayoutTabs scales that padding once when the view is wider than the source background. setTab
 * selects a tab from code and reports it to the OnTabClickListener just as a click does.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * @desc 切换的tab类型view，用途：购书付款，弹出的选择直接付款、书币付款两种
 */
public class HeaderTabView extends FrameLayout {

	private TextView mTab1;
	private TextView mTab2;

	/**
	 * Margin, tab width and source background width are converted from dp to pixels once at
	 * construction; relayoutTabs later scales the first two in place.
	 */
	public int mMarginOrPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics());
	public int mTextSize = 15;
	public int mTabItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
	public int mSourceBkgWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 298, getResources().getDisplayMetrics());

	private float mLastX;
	private boolean onlyOne = false;

	public HeaderTabView(Context context) {
		super(context);
		init();
	}

	public HeaderTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public HeaderTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Stored on every event so the click listener, which runs after the ACTION_UP event has
		// been dispatched, can tell which part of the view was touched.
		mLastX = event.getX();
		return super.dispatchTouchEvent(event);
	}

	/**
	 * @desc 该选项卡中只有一项
	 * @param onlyOneTab
	 * @param resId
	 *            选项卡文字
	 */
	public void setOnlyOneTab(boolean onlyOneTab, int resId) {
		this.onlyOne = onlyOneTab;
		// The second tab is hidden, not removed, and passing false only clears the flag without
		// showing it again.
		if (this.onlyOne && mTab1 != null && resId > 0) {
			mTab1.setText(resId);
		}
		if (this.onlyOne && mTab2 != null) {
			mTab2.setVisibility(View.GONE);
		}
	}

	private void init() {
		if (mTextSize <= 7)
			mTextSize *= 2;
		mTab1 = createTab(0, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.addView(mTab1);
		mTab1.setOnClickListener(this.tabClickListener);

		// Field initializers have already run here, so onlyOne is still false and the second tab
		// is always created; setOnlyOneTab hides it later.
		if (!onlyOne) {
			mTab2 = createTab(1, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			this.addView(mTab2);
			this.mTab2.setOnClickListener(this.tabClickListener);
		}
		// Putting the first tab on top makes it the selected tab at start.
		this.mTab1.bringToFront();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			this.relayoutTabs();
		}
	}

	boolean firstLayout = true;

	private void relayoutTabs() {
		if (this.firstLayout) {
			// scale is the fractional ratio of the view width to the source width; a view no wider
			// than the source changes nothing. firstLayout then stays true, so a later size change
			// is checked again.
			float scale = (float) getWidth() / mSourceBkgWidth;
			if (scale <= 1.0f)
				return;
			// The compound assignments truncate to int: at density 1 and scale 1.5, 21 becomes 31
			// and 90 becomes 135, so the second tab's padding becomes 166 px.
			mMarginOrPadding *= scale;
			mTabItemWidth *= scale;
			if (mTab1 != null)
				mTab1.setPadding(mMarginOrPadding, 0, 0, 0);
			if (mTab2 != null)
				mTab2.setPadding(mMarginOrPadding + mTabItemWidth, 0, 0, 0);
			// Cleared only after scaling has run, so scaling happens at most once.
			this.firstLayout = false;
		}
	}

	private TextView createTab(int type, FrameLayout.LayoutParams params) {
		TextView tab = new TextView(getContext());
		if (type == 1) {
			tab.setBackgroundResource(R.drawable.dlg_direct_pay_tab_1);
			tab.setText(R.string.dlg_tab_text_direct_pay);
			tab.setPadding(mTabItemWidth + mMarginOrPadding, 0, 0, 0);
		}
		else {
			tab.setBackgroundResource(R.drawable.dlg_direct_pay_tab_0);
			tab.setText(R.string.dlg_tab_text_use_book_money);
			tab.setPadding(mMarginOrPadding, 0, 0, 0);
		}
		tab.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tab.setTextColor(0xFFFFFFFF);

		// 设置阴影效果
		tab.getPaint().setShadowLayer(2, 1, -1, Color.GRAY);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		tab.setLayoutParams(params);
		return tab;
	}

	public OnTabClickListener getOnTabCllickListener() {
		return onTabCllickListener;
	}

	public void setOnTabCllickListener(OnTabClickListener onTabCllickListener) {
		this.onTabCllickListener = onTabCllickListener;
	}

	public void setTab(int index) {
		// Only indexes 0 and 1 are accepted, and calls are ignored in single-tab mode.
		if (this.onlyOne || index > 1 || index < 0) return;
		TextView view = null;
		if (index > 0)
			view = mTab2;
		else view = mTab1;
		view.bringToFront();
		invalidate();
		if (onTabCllickListener != null) {
			onTabCllickListener.onTabClick(view, index);
		}
	}

	private OnTabClickListener onTabCllickListener;
	private android.view.View.OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// In single-tab mode a click selects nothing and the listener is not called.
			if (onlyOne) return;
			TextView view;
			int index;
			// The boundary is where the second tab's text starts: at density 1 with no scaling it
			// is 21 + 90 = 111 px, so a touch at x = 120 gives index 1 and one at x = 111 gives
			// index 0.
			if (mLastX > mMarginOrPadding + mTabItemWidth) {
				view = mTab2;
				index = 1;
			}
			else {
				view = mTab1;
				index = 0;
			}
			view.bringToFront();
			invalidate();
			if (onTabCllickListener != null) {
				onTabCllickListener.onTabClick(view, index);
			}
		}
	};

	public interface OnTabClickListener {
		void onTabClick(View button, int index);
	}

}
