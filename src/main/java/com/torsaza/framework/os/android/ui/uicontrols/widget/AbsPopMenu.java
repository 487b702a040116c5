/*
 * Builds a drop-down list menu in a PopupWindow and places it relative to an anchor view. Callers
 * store items through setItems, which wraps them in AbsMenuData and a MenuListAdapter. The
 * ListView itself comes from getListView, which returns null here, so nothing shows unless that
 * method is overridden. On the first showMenuAt or showMenu call the list is measured, capped to
 * the screen space and wrapped in a PopupWindow that is kept for later calls; reset drops it so
 * the next show rebuilds it. showMenuAt drops the menu under or aligned with the anchor by the
 * gravity settings, while showMenu places it beside the anchor on whichever side fits.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * 下拉菜单的基类
 */
public class AbsPopMenu extends AlertDialog.Builder implements DialogInterface {
	/**
	 * Created by the first show call and reused afterwards, so its width, height and list stay
	 * fixed until reset clears it.
	 */
	private PopupWindow mPopupWindow;

	protected ListView listview;
	private LayoutInflater mInflater;
	protected Context mContext;
	protected BaseAdapter mAdapter;
	protected AbsMenuData[] mItems;
	protected DialogInterface.OnClickListener mClickListener;
	public static final int LEFT_OUT = 100;
	public static final int LEFT_IN = 101;
	public static final int RIGHT_IN = 102;
	public static final int RIGHT_OUT = 103;

	public static final int TOP_OUT = 200;
	public static final int TOP_IN = 201;
	public static final int BOTTOM_IN = 202;
	public static final int BOTTOM_OUT = 203;

	private int xGravity = LEFT_IN;
	private int yGravity = BOTTOM_OUT;

	private WindowManager mWindowManager;
	private int mScreenHeight;
	private int mScreenWidth;

	private int mDropdownListVOffset = 0;   //下拉展开列表的垂直偏移
	private int mDropdownListHOffset = 10;  //下拉展开列表的水平偏移
	private float mDropdownListScaleX = 4f; //宽度是点击按钮的宽度的4倍
	
	/** 下拉菜单左右方向 */
	public static final int DROP_DOWN_LIST_GRAVITY_LEFT = 0;
	public static final int DROP_DOWN_LIST_GRAVITY_RIGHT = 1;
	public static final int DROP_DOWN_LIST_GRAVITY_CENTER = 2;
	/**
	 * Chooses how showMenuAt aligns the popup horizontally against the anchor: left edges, right
	 * edges or centres.
	 */
	private int mGravity = DROP_DOWN_LIST_GRAVITY_LEFT; //左右方向
	
	/** 下拉菜单上下方向 */
	public static final int DROP_DOWN_LIST_GRAVITY_TOP = 3;
	public static final int DROP_DOWN_LIST_GRAVITY_BOTTOM = 4;
	/**
	 * Selects whether showMenuAt measures its y offset from the top or from the bottom of the
	 * screen.
	 */
	private int mVGravity = DROP_DOWN_LIST_GRAVITY_TOP;
	
	public void setDropdownListGravity(int gravity) {
		mGravity = gravity;
	}
	
	public void setDropdownListVGravity(int vGravity) {
		mVGravity = vGravity;
	}

	/**
	 * Called with a null view each time the popup is dismissed, whatever closed it.
	 */
	private View.OnClickListener dismissOutMethodListener; // 监听器

	public AbsPopMenu(Context context) {
		super(context);

		mContext = context;
		if (mContext != null) {
			mWindowManager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			// Screen size is read once here and not refreshed; both show methods use it to cap the
			// popup height, and showMenu also uses it to pick a side.
			DisplayMetrics dm = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics(dm);
			mScreenHeight = dm.heightPixels;
			mScreenWidth = dm.widthPixels;
			// The current state's padding is added to the popup height, and the drawable becomes
			// the popup background.
			mBkgDrawable = (StateListDrawable) mContext.getResources()
					.getDrawable(R.drawable.ctrl_menudialog_bg_v5);
			
			// These resource dimensions replace the field defaults above.
			mDropdownListHOffset = (int) mContext.getResources().getDimension(R.dimen.dropdown_list_hoffset);
			mDropdownListVOffset = (int) mContext.getResources().getDimension(R.dimen.dropdown_list_voffset);
		}
	}

	StateListDrawable mBkgDrawable;

	/**
	 * Width is forced to exactly maxWidth; height is exact only for a positive fixed layout
	 * height, otherwise unspecified so the list reports its own preferred height.
	 */
	private void measureListView(ListView listView, int maxWidth) {
		// 开始测量列表的高度
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth,
				View.MeasureSpec.EXACTLY);
		ViewGroup.LayoutParams p = listView.getLayoutParams();
		int heightSpec;
		if (p == null || p.height == ViewGroup.LayoutParams.WRAP_CONTENT
				|| p.height <= 0) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		} else {
			heightSpec = View.MeasureSpec.makeMeasureSpec(p.height,
					View.MeasureSpec.EXACTLY);
		}
		listView.measure(widthMeasureSpec, heightSpec); // 测量列表的高度
	}

	/**
	 * Supplies the list that the show methods wrap; this base returns null, which makes both show
	 * methods return without showing anything.
	 */
	public ListView getListView() {
		return null;
	}

	/**
	 * 
	 * @param anchor
	 *            最顶端的view
	 */
	public void showMenuAt(View anchor) {

		// Screen coordinates of the anchor's top-left corner, used both for the height cap and for
		// placement.
		int[] mLocation = { 0, 0 };
		anchor.getLocationOnScreen(mLocation);

		if (mPopupWindow == null) {

			if (listview == null) {
				listview = getListView();
			}
			if (listview == null) {
				return;
			}
			Adapter adapter = listview.getAdapter();
			listview.setDividerHeight(0);

			int totalHeight = 0;
			int count = adapter == null ? 0 : adapter.getCount();
			if (count > 0) {

				measureListView(listview, anchor.getWidth());

				// The measured list height serves as the per-item step. For example, a step of 48
				// with 10 items gives 480; with maxHeight 400 the loop removes steps down to 384,
				// so the height stays a whole number of steps.
				final int heightSpec = listview.getMeasuredHeight();
				totalHeight += heightSpec * count;
				// The cap is the larger of the space below the anchor and the space above its top;
				// screen 1920, anchor top 100 and height 80 give max(1740, 100) = 1740.
				int maxHeight = Math.max(mScreenHeight - mLocation[1] - anchor.getHeight(), mLocation[1]);
				while(totalHeight > maxHeight){
					totalHeight -= heightSpec;
				}
				// This adds nothing, because the divider height was set to 0 above.
				totalHeight += (count - 1) * listview.getDividerHeight();
				
				Rect padding = new Rect();
				if (mBkgDrawable.getCurrent().getPadding(padding)) {
					totalHeight += padding.top + padding.bottom;
				}
			}

			// A view that already has a parent cannot become PopupWindow content, so the list is
			// detached from any earlier container.
			if (listview != null && listview.getParent() != null) {
				((ViewGroup) listview.getParent()).removeView(listview);
			}

			// Width is the anchor width times the scale factor or the list's measured width,
			// whichever is larger; with the list measured at the anchor width, a 60 px anchor and
			// scale 4 give 240.
			int right = (int) Math.max((anchor.getWidth() * mDropdownListScaleX), listview.getMeasuredWidth());
			mPopupWindow = new PopupWindow(listview, right, totalHeight);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							if (dismissOutMethodListener != null) {
								dismissOutMethodListener.onClick(null);
							}
						}
					});

			mPopupWindow.setBackgroundDrawable(mBkgDrawable);
			// 设置动画
			mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			
			mPopupWindow.update();

		}
		
		// Focusable with outside touches enabled, so a touch outside the window dismisses it and
		// fires the dismiss listener.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		
		// Horizontal start follows mGravity, and any other value leaves 0. For CENTER with anchor
		// x 100, width 60 and popup width 240, startX is 100 + 60 - 30 - 120 = 10.
		int startX = 0;
		if (mGravity == DROP_DOWN_LIST_GRAVITY_RIGHT) {
			startX = mLocation[0] + anchor.getWidth() - mPopupWindow.getWidth();
		} else if (mGravity == DROP_DOWN_LIST_GRAVITY_LEFT) {
			startX = mLocation[0];
		} else if (mGravity == DROP_DOWN_LIST_GRAVITY_CENTER) {
			//居中
			startX = mLocation[0] + anchor.getWidth() - anchor.getWidth()/2 - mPopupWindow.getWidth()/2;
		}
		
		// startY holds a Gravity flag, not a coordinate.
		int startY = Gravity.TOP;
		if (mVGravity == DROP_DOWN_LIST_GRAVITY_BOTTOM) {
			startY = Gravity.BOTTOM;
		}
		
		// With BOTTOM gravity the y offset counts up from the screen bottom, so it is the anchor
		// height plus the offset; otherwise it is the screen y just under the anchor plus the
		// offset.
		if (mVGravity == DROP_DOWN_LIST_GRAVITY_BOTTOM) {
			mPopupWindow.showAtLocation(anchor, Gravity.LEFT | startY, startX + mDropdownListHOffset, anchor.getHeight() + mDropdownListVOffset);	
		} else {
			mPopupWindow.showAtLocation(anchor, Gravity.LEFT | startY, startX + mDropdownListHOffset, 
					mLocation[1] + anchor.getHeight() + mDropdownListVOffset);
		}
	}

	/**
	 * @param anchor
	 *            最顶端的view
	 */
	public void showMenu(View anchor) {

		// The popup is built the same way as in showMenuAt, but the height cap differs and the
		// popup is placed beside the anchor instead of under it.
		int totalHeight = 0, right = 0;
		int[] mLocation = { 0, 0 };
		anchor.getLocationOnScreen(mLocation);
		if (mPopupWindow == null) {

			if (listview == null) {
				listview = getListView();
			}
			if (listview == null) {
				return;
			}
			Adapter adapter = listview.getAdapter();
			listview.setDividerHeight(0);

			int count = adapter == null ? 0 : adapter.getCount();
			if (count > 0) {

				measureListView(listview, anchor.getWidth());

				final int heightSpec = listview.getMeasuredHeight();

				// 菜单高度超过可用高度时，逐项减少直到能容纳为止
				totalHeight += heightSpec * count;
				// Here the cap is the larger of the space from the anchor top to the screen bottom
				// and the space from the screen top to the anchor bottom.
				int maxHeight = Math.max(mScreenHeight - mLocation[1], mLocation[1]
						+ anchor.getHeight());
				while (totalHeight > maxHeight) {
					totalHeight -= heightSpec;
				}
				totalHeight += (count - 1) * listview.getDividerHeight();

				Rect padding = new Rect();
				if (mBkgDrawable.getCurrent().getPadding(padding)) {
					totalHeight += (padding.top + padding.bottom);
				}
			}
			

			if (listview != null && listview.getParent() != null) {
				((ViewGroup) listview.getParent()).removeView(listview);
			}
			right = (int) Math.max((anchor.getWidth() * mDropdownListScaleX), listview.getMeasuredWidth());
			mPopupWindow = new PopupWindow(listview, right, totalHeight);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							if (dismissOutMethodListener != null) {
								dismissOutMethodListener.onClick(null);
							}
						}
					});

			mPopupWindow.setBackgroundDrawable(mBkgDrawable);

			// 设置动画
			mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			mPopupWindow.update();
		}
		// Read back from the popup because on later calls the build block is skipped and the
		// locals would still be 0.
		right = mPopupWindow.getWidth();
		totalHeight = mPopupWindow.getHeight();
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);

		int x, y;
		// The popup goes left of the anchor when the anchor's right edge is past three quarters of
		// the screen width, else to its right. Screen 1080, anchor x 900 and width 60 give 960 >
		// 810, so x = 900 - 240 = 660 for a 240 px popup.
		int xGravity = mLocation[0] + anchor.getWidth() > mScreenWidth * 3 / 4 ? LEFT_OUT
				: RIGHT_OUT;
		// If the popup hung from the anchor top would pass the screen bottom, its bottom is
		// aligned with the anchor bottom instead; otherwise its top matches the anchor top.
		int yGravity = mLocation[1] + totalHeight > mScreenHeight ? BOTTOM_IN
				: TOP_IN;

		if (xGravity == RIGHT_OUT) {
			x = mLocation[0] + anchor.getWidth();
		} else if (xGravity == LEFT_OUT) {
			x = mLocation[0] - right;
		} else {
			x = 0;
		}

		if (yGravity == TOP_IN) {
			y = mLocation[1];
		} else if (yGravity == BOTTOM_IN) {
			y = mLocation[1] + anchor.getHeight() - totalHeight;
		} else {
			y = 0;
		}
		mPopupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
	}

	protected int getHeaderViewHeight() {
		return 0;
	}

	/**
	 * Stores the items and a new MenuListAdapter over them; the adapter and listener are only
	 * recorded here, not attached to any list.
	 */
	public AlertDialog.Builder setItems(AbsMenuData[] items,
			DialogInterface.OnClickListener listener) {
		mItems = items;
		BaseAdapter adapter = null;
		adapter = new MenuListAdapter();

		setAdapter(adapter, listener);

		return this;
	}

	@Override
	public AlertDialog.Builder setItems(CharSequence[] items,
			DialogInterface.OnClickListener listener) {

		// A null array returns null instead of this and leaves the previous items in place.
		if (items == null)
			return null;
		// Each text becomes an AbsMenuData with the new marker off.
		mItems = new AbsMenuData[items.length];
		for (int i = 0; i < items.length; i++) {
			mItems[i] = new AbsMenuData();
			mItems[i].name = items[i];
			mItems[i].isShowNew = false;
		}
		BaseAdapter adapter = null;
		adapter = new MenuListAdapter();

		setAdapter(adapter, listener);

		return this;
	}

	/**
	 * This overload takes a BaseAdapter and only records it together with the listener.
	 */
	public AlertDialog.Builder setAdapter(BaseAdapter adapter,
			DialogInterface.OnClickListener listener) {
		mAdapter = adapter;
		mClickListener = listener;

		return this;
	}

	/**
	 * Does nothing if no popup has been built yet.
	 */
	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}

	}

	public boolean isShowing() {
		if (mPopupWindow != null) {
			return mPopupWindow.isShowing();
		}
		return false;
	}

	/**
	 * Adapter over mItems, which must be set before the list asks for its count.
	 */
	public class MenuListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given, else inflates a row; the inflater is fetched the
			// first time it is needed.
			View returnedView = convertView;

			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				returnedView = mInflater.inflate(
						R.layout.ctrl_menudialog_list_item_v5, parent, false);
			}
			// The holder is read from the row's tag and built from the row's child views when
			// absent.
			ViewHolder holder = (ViewHolder) returnedView.getTag();
			if (holder == null) {
				holder = new ViewHolder();

				holder.tv = (TextView) returnedView.findViewById(R.id.text);
				holder.line = returnedView.findViewById(R.id.line);
				holder.newIcon = returnedView.findViewById(R.id.new_menu_icon);
			}
			holder.tv.setText(mItems[position].name);
			// The bottom separator is hidden on the last row only.
			holder.line.setVisibility(position == mItems.length - 1 ? View.GONE
					: View.VISIBLE);
			if (mItems[position].isShowNew) {
				holder.newIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newIcon.setVisibility(View.GONE);
			}
			return returnedView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return mItems.length == 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	public static class ViewHolder {
		public TextView tv;
		public View line; // 下边线
		public View newIcon;// 新标签图标
	}

	public int getDropdownListMarginTop() {
		return mDropdownListVOffset;
	}

	public void setDropdownListMarginTop(int offset) {
		mDropdownListVOffset = offset;
	}

	public int getDropdownListHOffset() {
		return mDropdownListHOffset;
	}

	public void setDropdownListHOffset(int offset) {
		mDropdownListHOffset = offset;
	}

	public float getDropdownListScaleWidth() {
		return mDropdownListScaleX;
	}

	public void setDropdownListScaleWidth(float scaleX) {
		mDropdownListScaleX = scaleX;
	}

	public void setXGravity(int gravity) {
		this.xGravity = gravity;
	}

	public void setYGravity(int gravity) {
		this.yGravity = gravity;
	}

	/**
	 * Part of DialogInterface; closes the popup the same way dismiss does.
	 */
	public void cancel() {
		dismiss();
	}

	/**
	 * Drops the popup and list, so the next show call fetches a fresh list from getListView and
	 * remeasures it with the current items, scale and screen space.
	 */
	public void reset() {
		mPopupWindow = null;
		listview = null;
	}

	/**
	 * Takes a View.OnClickListener, not a dialog dismiss listener; it receives a null view on each
	 * popup dismissal.
	 */
	public void setOnDismissListener(View.OnClickListener listener) {
		dismissOutMethodListener = listener;
	}
}
