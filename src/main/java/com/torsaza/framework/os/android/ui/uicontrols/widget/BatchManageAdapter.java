/*
 * A list adapter for batch selection that reuses the parent shelf adapter's middle item view and
 * shows a checkbox on each row. Row states live in a static map from position to Boolean, which
 * initSelect fills with false for the current data size. checkFunction flips one entry and getView
 * reads it. Context, data and map are static, so every instance shares them and the last
 * constructed adapter's values apply. Checkbox clicks go to the hosting BatchManageActivity's
 * itemClick, so the context must be that activity.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torsaza.framework.os.android.ui.activity.BatchManageActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfAdapter;

import java.util.HashMap;

public class BatchManageAdapter extends AllBookShelfAdapter {

	private static Context mContext;
	private static ListDataModel mDatas;
	private static HashMap<Integer, Boolean> isSelected;

	public BatchManageAdapter(Context context, ListDataModel datas, boolean scrolling, boolean flinging) {
		super(context, datas, scrolling, flinging);
		mContext = context;
		setDatas(datas);
		initSelect();
	}

	/**
	 * One view type, matching the fixed type returned by getItemViewType.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The incoming convertView is replaced by the view getMiddleView builds from the item at
		// this position.
		convertView = getMiddleView(parent, mDatas.get(position));
		if (viewHolder != null) {
			viewHolder.check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((BatchManageActivity) mContext).itemClick(position);
				}
			});
			viewHolder.check.setVisibility(View.VISIBLE);
			// The position must lie in the range initSelect filled, which is 0 to the data size
			// minus one.
			boolean checked = isSelected.get(position);
			viewHolder.check.setChecked(checked);
		}
		return convertView;
	}

	/**
	 * Flips the stored state for one position, e.g. false becomes true and true becomes false.
	 */
	public static void checkFunction(int view_id) {
		if (isSelected.get(view_id) == true) {
			isSelected.put(view_id, false);
			setIsSelected(isSelected);
		} else {
			isSelected.put(view_id, true);
			setIsSelected(isSelected);
		}
	}

	public static  Boolean  getSelectable(int position) {
		return isSelected.get(position);
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		BatchManageAdapter.isSelected = isSelected;
	}

	public void setDatas(ListDataModel datas) {
		BatchManageAdapter.mDatas = datas;
	}

	/**
	 * Builds a new map, so all previous selections are dropped; with 4 items, positions 0 to 3 are
	 * set to false.
	 */
	public void initSelect() {
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mDatas.size(); i++) {
			getIsSelected().put(i, false);
		}
	}
}
