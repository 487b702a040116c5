/*
 * A row control that shows a title beside the current choice from a list of items, and on click
 * opens a single-choice AlertDialog over those items. Picking an entry updates the shown text
 * through setSelect, notifies the optional change listener and closes the dialog. The view starts
 * GONE and with no items, so callers supply items with setGroupItem and make it visible
 * themselves.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

public class SingleSelector extends LinearLayout implements  View.OnClickListener{

	private Context context;
	private TextView titleText;
	private TextView valueText;
	private CharSequence mItems[];
	private String mTitle;
	private int mSelectedIndex = 0;
	private int mTextSize;
	/**
	 * Read from the singleline XML attribute; true lays title and value side by side with a
	 * single-line value, false stacks them and lets the value wrap.
	 */
	private boolean mSingleLine = true;

	public SingleSelector(Context context) {
		super(context);
		this.context = context;
		inital();
	}
	
	public SingleSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Attributes must be read before inital, which uses mSingleLine for orientation and line
		// mode.
		initalAttrs(attrs);
		inital();
	}
	
	public SingleSelector(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs);
		this.context = context;
		initalAttrs(attrs);
		inital();
	}
	
	private void initalAttrs(AttributeSet attrs){
		TypedArray attrArray = context
				.obtainStyledAttributes(attrs, R.styleable.SingleSelector);
		mSingleLine = attrArray.getBoolean(
				R.styleable.SingleSelector_singleline, true);
		
		attrArray.recycle();
	}
	
	private void inital(){
		setOnClickListener(this);
		setOrientation(mSingleLine ? HORIZONTAL : VERTICAL);
		setBackgroundResource(R.drawable.lfy_shape_free_vip_selector);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mTextSize = 15;
		// Converts 8 dp to pixels for the value's right padding, e.g. 16 px at a density of 2.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, dm);
		
		setVisibility(GONE);
		
		titleText = new TextView(context);
		titleText.setTextColor(0xFF505050);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		titleText.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(params);
		addView(titleText);
		
		valueText = new TextView(context);
		valueText.setSingleLine(mSingleLine);
		valueText.setTextColor(0xFF505050);
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		LayoutParams params2 = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		// Weight 1 lets the value take the space left after the title, with the arrow drawable at
		// its right end.
		params2.weight = 1;
		valueText.setLayoutParams(params2);
		valueText.setGravity(Gravity.CENTER_VERTICAL);
		valueText.setPadding(0, 0, padding, 0);
		valueText.setCompoundDrawablesWithIntrinsicBounds(
				0, 0, R.drawable.ctrl_menu_arrow, 0);
		addView(valueText);
		
		// Items are still null here, so this shows the fixed prompt text.
		setSelect(0);
	}
	
	public void setGroupItem(final String title, CharSequence items[]){
		mTitle = title;
		mItems = items;
		titleText.setText(title);
		// Reapplies the stored index to the new items, so an earlier choice carries over if it
		// still fits the new list.
		setSelect(mSelectedIndex);
	}
	
	public void setSelect(int selectindex){
		// The index is stored even when out of range; only the text falls back to the prompt, e.g.
		// index 3 with a three-item list.
		mSelectedIndex = selectindex;
		if (selectindex >= 0 && mItems != null && selectindex <= mItems.length - 1) {
			valueText.setText(mItems[selectindex]);
		} else {
			valueText.setText("请选择");
		}
	}

	public int getSelect(){
		return mSelectedIndex;
	}
	
	public void setOnChangedListener(OnChangedListener l){
		changedListener = l;
	}
	
	@Override
	public void onClick(View v) {
		AlertDialog alert = new AlertDialog(this.getContext());
		// The current index is passed as the checked entry, and which is the tapped position in
		// mItems.
		alert.setSingleChoiceItems(mItems, mSelectedIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setSelect(which);
						if (changedListener != null) {
							changedListener.onChanged(which);
						}
						dialog.dismiss();
					}
				});
		alert.setTitle(mTitle);
		alert.show();
	}
	
	private OnChangedListener changedListener;

	public interface OnChangedListener {
		void onChanged(int whichButton);
	}
}
