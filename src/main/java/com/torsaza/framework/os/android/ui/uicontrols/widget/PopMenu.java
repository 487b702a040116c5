/*
 * A popup menu list that can carry a header row of equal-width image buttons above its items.
 * addHeaderButton builds the row on first use and puts a thin divider before each button after the
 * first, and getListView attaches the row's container as a list header once buttons exist. Header
 * clicks and getHeaderView map a child position to a button index by skipping dividers. List
 * clicks subtract the header count before clearing the item's new flag and notifying the
 * dialog-style click listener; the adapter, item array and context come from AbsPopMenu.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torsaza.framework.hd.R;

public class PopMenu extends AbsPopMenu {
	private LinearLayout headerContainer;
	private LinearLayout headerView;// 包含所有
	private ViewGroup.LayoutParams headerlp;
	private OnHeaderViewItemClickListener headerClickListener;// 头部按钮点击监听

	private ListView mNewListView;

	public PopMenu(Context context) {
		super(context);
	}

	private void initHeaderView() {
		LayoutInflater i = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerContainer = (LinearLayout) i.inflate(R.layout.ctrl_menudialog_list_item_header, null, false);

		headerView = new LinearLayout(mContext);
		headerView.setOrientation(LinearLayout.HORIZONTAL);
		// The LinearLayout params given here are what getListView later reads back to set the row
		// height.
		headerContainer.addView(headerView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public ListView getListView() {
		if ((mNewListView == null)) {
			mNewListView = new ListView(mContext, null, 0, R.style.DropDownListView);
		}
		// 加入头部视图
		if (mNewListView.getHeaderViewsCount() == 0 && headerView != null && headerView.getChildCount() > 0) {
			// The header is attached only once, only when at least one button exists, and before
			// setAdapter below, which older ListView versions require.
			mNewListView.addHeaderView(headerContainer);
			headerlp = headerView.getLayoutParams();
			if (headerlp != null) {// head换成dp
				headerlp.height = (int) mContext.getResources().getDimension(R.dimen.dropdown_list_item_height);
				headerView.setLayoutParams(headerlp);
			}
		}
		if (this.mItemClickListener != null)
			mNewListView.setOnItemClickListener(this.mItemClickListener);
		mNewListView.setAdapter(this.mAdapter);
		mNewListView.setSelector(R.drawable.ctrl_menudialog_list_item_selector);
		return mNewListView;
	}

	public void removeHeaderButton() {
		if (headerView != null) {
			headerView.removeAllViews();
			if (mNewListView != null) {
				// The container is detached so getListView can attach it again if buttons are
				// added later.
				mNewListView.removeHeaderView(headerContainer);
			}
		}
	}

	@Override
	protected int getHeaderViewHeight() {
		int mHeaderViewHeight = 0;
		// Zero until the header has been created; after that it is the last measured height, which
		// stays zero before a measure pass.
		if (headerContainer != null && headerContainer.getChildCount() > 0) {
			mHeaderViewHeight = headerContainer.getMeasuredHeight();
		}
		return mHeaderViewHeight;
	}

	/**
	 * @desc 增加一个头部分类按钮
	 * @param resId
	 *            背景图形资源id
	 */
	public void addHeaderButton(int resId) {
		if (headerView == null)
			initHeaderView();
		// Three calls, for example, give the children button, divider, button, divider, button.
		if (headerView.getChildCount() > 0) {
			View div = new View(mContext);
			div.setBackgroundColor(0xFFE6E6E6);// 颜色一样的
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.dropdown_list_divider), LinearLayout.LayoutParams.MATCH_PARENT);
			lp.topMargin = margin;
			lp.bottomMargin = margin;
			headerView.addView(div, lp);
		}
		ImageButton button = new ImageButton(mContext);
		button.setBackgroundResource(R.drawable.ctrl_menudialog_list_item_selector);
		button.setImageResource(resId);
		button.setOnClickListener(clickListener);
		// MATCH_PARENT width with weight 1 shares the row width equally among the buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		lp.gravity = Gravity.CENTER;
		headerView.addView(button, lp);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (headerView == null || headerClickListener == null) return;
			int childCount = headerView.getChildCount();
			int item = 0;

			// Each divider seen so far is subtracted from the child position: with button,
			// divider, button, divider, button, tapping the middle button at position 2 counts one
			// divider and reports index 1.
			for (int i = 0; i < childCount; i++) {
				if (!(headerView.getChildAt(i) instanceof ImageButton)) {
					item++;
				}

				if (headerView.getChildAt(i).equals(v)) {
					headerClickListener.OnItemClick(PopMenu.this, v, i - item);
					return;
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mClickListener != null) {
				// With one header, a tap on the header row arrives as position 0 and becomes -1;
				// out-of-range positions skip the flag update but are still passed to the
				// listener.
				position = position - mNewListView.getHeaderViewsCount();// 扣除header view
				if (position >= 0 && position < mItems.length)
					mItems[position].isShowNew = false;
				mAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetInvalidated();
				mClickListener.onClick(PopMenu.this, position);
			}
		}
	};

	public OnHeaderViewItemClickListener getHeaderClickListener() {
		return headerClickListener;
	}

	public void setHeaderClickListener(OnHeaderViewItemClickListener headerClickListener) {
		this.headerClickListener = headerClickListener;
	}

	/**
	 * @param index
	 *            添加Button的index索引，按照从左向右进行
	 */
	public View getHeaderView(int index) {
		if (headerView == null) return null;
		int childCount = headerView.getChildCount();
		int item = 0;
		// Uses the same divider count as the click listener: with button, divider, button, index 0
		// returns child 0, index 1 returns child 2, and any index past the last button returns
		// null.
		for (int i = 0; i < childCount; i++) {
			if (!(headerView.getChildAt(i) instanceof ImageButton)) {
				item++;
			}

			if (i - item == index) {
				return headerView.getChildAt(i);
			}
		}
		return null;
	}

	public interface OnHeaderViewItemClickListener {
		void OnItemClick(DialogInterface dialog, View view, int which);
	}
}
