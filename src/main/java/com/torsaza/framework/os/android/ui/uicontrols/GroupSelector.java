/*
 * Shows a title followed by a divider and a column of checkboxes that act as a single-choice
 * group, with the chosen index kept in single. setGroupItem rebuilds the boxes. A shared click
 * handler keeps at most one box checked and notifies the listener. getSelect reports -1 once the
 * tracked box is no longer checked. The view starts GONE, so the caller has to make it visible.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.widget.CheckBoxCompat;

/**
 * 分组选择器
 */
public class GroupSelector extends LinearLayout {
	/**
	 * Checkbox ids are ID plus the item index, which the click handler subtracts to recover the
	 * index.
	 */
	private final static int ID = 100;
	private Context context;
	private CheckBox[] checkBox;
	private OnChangedListener changedListener;
	private boolean isCanNoSelect = false;
	private int single = -1;
	private TextView titleText;
	private int mTextSize;

	public GroupSelector(Context context) {
		super(context);
		this.context = context;
		inital();
	}

	public GroupSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inital();
	}

	private void inital() {
		mTextSize = 15;
		this.setVisibility(GONE);
		this.setOrientation(VERTICAL);

		titleText = new TextView(context);
		titleText.setTextColor(0xff7f7f7f);
		titleText.setShadowLayer(1, 1, 1, 0xffffffff);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titleText.setLayoutParams(layoutParams);
		this.addView(titleText);
	}

	/**
	 * Divider one dip tall with a seven dip top margin, centred horizontally.
	 */
	private View getLine() {
		int temp;
		View line = new View(context);
		line.setBackgroundColor(0xFFF1F1F1);
		temp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context
				.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, temp);
		temp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context
				.getResources().getDisplayMetrics());
		lineParams.topMargin = temp;
		lineParams.gravity = Gravity.CENTER_HORIZONTAL;
		line.setLayoutParams(lineParams);
		return line;
	}

	private CheckBox getOneItem() {
		CheckBox tempCheckBox = new CheckBoxCompat(context);
		tempCheckBox.setButtonDrawable(R.drawable.checkbox_selector_small);
		int temp = 0;
		temp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context
				.getResources().getDisplayMetrics());
		tempCheckBox.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				context.getResources().getDisplayMetrics()), temp, 0, temp);

		tempCheckBox.setTextColor(0xff2A2A2A);
		tempCheckBox.setShadowLayer(1, 1, 1, 0xffffffff);
		tempCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT;
		tempCheckBox.setLayoutParams(layoutParams);
		return tempCheckBox;
	}

	/**
	 * 向分组中添加信息
	 * 
	 * @param titleString
	 *            title 信息
	 * @param textItems
	 *            item 信息
	 */
	public void setGroupItem(String titleString, String[] textItems) {
		if (titleString != null) {
			titleText.setText(titleString);
		}
		// Everything after the title at child 0 is removed, old divider included, and single and
		// checkBox are reset. Null or empty textItems leave only the title.
		int count = this.getChildCount();
		single = -1;
		checkBox = null;
		if (count > 1) {
			this.removeViews(1, count - 1);
		}
		if (textItems != null && textItems.length > 0) {
			this.addView(getLine());
			checkBox = new CheckBox[textItems.length];
			OnClickListener temp = new OnClickListener() {

				@Override
				public void onClick(View v) {
					int t = v.getId() - ID;
					boolean singleCheck = checkBox[t].isChecked();
					// Without isCanNoSelect, a tap on the checked box re-checks it, so one box
					// stays selected. With it, the box can be unchecked while single still names
					// it, until getSelect turns that into -1.
					if (!isCanNoSelect) {
						if (singleCheck) {
							single = t;
						} else {
							checkBox[t].setChecked(true);
							single = t;
						}
					} else {
						single = t;
					}
					// The listener runs before the other boxes are cleared. Example with three
					// items and box 1 checked: tapping box 2 gives t = 2, the listener gets (2,
					// true), then boxes 0 and 1 are unchecked.
					if (changedListener != null) {
						changedListener.onChanged(single, singleCheck);
					}
					for (int i = 0; i < checkBox.length; i++) {
						if (i != single) {
							checkBox[i].setChecked(false);
						}
					}
				}
			};
			for (int i = 0; i < textItems.length; i++) {
				checkBox[i] = getOneItem();
				checkBox[i].setText(textItems[i]);
				checkBox[i].setId(i + ID);
				checkBox[i].setOnClickListener(temp);
				this.addView(checkBox[i]);
			}
		}
	}

	/**
	 * 设置选中值
	 */
	public void setSelect(int value) {
		// Unchecks the other boxes.
		if (checkBox != null && value < checkBox.length) {
			// Values at or beyond the item count are ignored. A negative value unchecks every box
			// and is stored as single.
			for (int i = 0; i < checkBox.length; i++) {
				checkBox[i].setChecked(i == value);
			}
			single = value;
		}
	}

	/**
	 * 设置是否可以全都不选（设为true时单选框可以全都不选）
	 * 
	 * @param isCanNoSelect
	 */
	public void setNoSelect(boolean isCanNoSelect) {
		this.isCanNoSelect = isCanNoSelect;
	}

	/**
	 * 获取选中位置
	 * 
	 * @return 返回值范围 0~ checkBox.length-1</br> 返回-1说明用户未选中任何值
	 */
	public int getSelect() {
		if (single >= 0 && single < checkBox.length) {
			if (!checkBox[single].isChecked()) {
				single = -1;
			}
		}
		return single;
	}

	public interface OnChangedListener {
		/**
		 * 当前选中位置
		 * 
		 * @param singleCheck
		 *            (true表示选中，false表示不单选)
		 */
		void onChanged(int index, boolean singleCheck);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		changedListener = listener;
	}
}
