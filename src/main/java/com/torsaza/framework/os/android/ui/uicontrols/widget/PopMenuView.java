/*
 * Shows a list of string items in a PopupWindow at the top of the screen, right-aligned with a
 * given view. setItems resolves resource ids to strings and wraps them in a ListAdapter, and
 * setAdapter stores the adapter together with a DialogInterface click listener. showMenuAt builds
 * the ListView and the window on its first call, so the adapter must be set before then. A tap on
 * an item dismisses the window and then reports the item's position to the listener with a null
 * dialog.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

public class PopMenuView {
	protected ListAdapter mAdapter;
	protected DialogInterface.OnClickListener mClickListener;
	private Context mContext;
	private LayoutInflater mInflater;
	private ListView listview;
	private PopupWindow mPopupWindow;

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			dismiss();
			if (mClickListener != null) {
				mClickListener.onClick(null, position);
			}
		}
	};

	public PopMenuView(Context context) {
		mContext = context;
	}

	public void setItems(int[] resIdArr, DialogInterface.OnClickListener sender) {
		CharSequence[] items = new CharSequence[resIdArr.length];
		Resources r = mContext.getResources();
		for (int i = 0; i < resIdArr.length; i++) {
			items[i] = r.getString(resIdArr[i]);
		}
		setItems(items, sender);
	}

	private void setItems(final CharSequence[] items, DialogInterface.OnClickListener sender) {
		// The observer methods do nothing, so a ListView using this adapter is never told of data
		// changes.
		ListAdapter adapter = new ListAdapter() {

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {

			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {

			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public boolean isEmpty() {
				if (items.length == 0) return true;
				return false;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View convertview = null;
				// Rows are inflated with an inflater fetched on first need, and recycled views are
				// reused as they are.
				if (convertView == null) {
					if (mInflater == null) {
						mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					}
					convertview = mInflater.inflate(R.layout.ctrl_menudialog_list_item_v5, parent, false);
				}
				else convertview = convertView;
				AbsPopMenu.ViewHolder holder = (AbsPopMenu.ViewHolder) convertview.getTag();
				if (holder == null) {
					holder = new AbsPopMenu.ViewHolder();
					holder.tv = (TextView) convertview.findViewById(R.id.text);
					holder.line = convertview.findViewById(R.id.line);
				}
				holder.tv.setText(items[position]);
				// The divider is hidden on the last row: with three items, rows 0 and 1 show it
				// and row 2 does not.
				holder.line.setVisibility(position == items.length - 1 ? View.GONE : View.VISIBLE);

				return convertview;
			}

			@Override
			public int getItemViewType(int position) {

				return 0;
			}

			@Override
			public long getItemId(int position) {

				return position;
			}

			@Override
			public Object getItem(int position) {

				return items[position];
			}

			@Override
			public int getCount() {

				return items.length;
			}

			@Override
			public boolean areAllItemsEnabled() {

				return true;
			}
		};
		setAdapter(adapter, sender);
	}

	public void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener sender) {
		mAdapter = adapter;
		mClickListener = sender;
	}

	private void initalListView() {
		if (listview == null) {
			listview = new ListView(mContext, null, 0, R.style.DropDownListView);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listview.setLayoutParams(lp);
		if (this.mItemClickListener != null)
			listview.setOnItemClickListener(this.mItemClickListener);
		listview.setAdapter(this.mAdapter);
		listview.setSelector(R.drawable.ctrl_menudialog_list_item_selector);
	}

	public void dismiss() {
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}

	public boolean isShowing() {
		return mPopupWindow != null ? mPopupWindow.isShowing() : false;
	}

	public void showMenuAt(View view) {
		int[] location = { 0, 0 };
		view.getLocationOnScreen(location);
		// The window and list are built only on this first call, so an adapter set later is not
		// bound to the list; a new click listener still takes effect because it is read at each
		// click.
		if (mPopupWindow == null) {
			initalListView();
			mPopupWindow = new PopupWindow(mContext);
			mPopupWindow.setContentView(listview);
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ctrl_menudialog_bg_v5));
			mPopupWindow.setOutsideTouchable(true);
			// The popup is four times the intrinsic width of the more-button drawable.
			int width = 4 * mContext.getResources().getDrawable(R.drawable.ctrl_btn_more).getIntrinsicWidth();
			mPopupWindow.setWidth(width);
			mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			mPopupWindow.setFocusable(false);
		}
		// Does nothing while the window is already showing. With Gravity.RIGHT the x offset counts
		// from the screen's right edge, so placing it at screen width minus the view's left and
		// width puts the popup's right edge on the view's right edge: a 1080 px screen and a view
		// at x 900 with width 120 give an offset of 60, and y 0 is the top of the screen.
		if (!mPopupWindow.isShowing())
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, mContext.getResources().getDisplayMetrics().widthPixels - location[0] - view.getWidth(), 0);
	}
}
