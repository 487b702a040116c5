/*
 * Edit field with a drop-down arrow icon on its right that opens a PopMenu of choices under the
 * field. A touch listener set in init reacts only to releases over the icon strip. It toggles the
 * menu and, when the menu opens, swaps the icon to the up arrow and hides the soft keyboard. The
 * menu's dismiss callback puts the down arrow back. setItems stores the choices in the menu and
 * enables toggling through mFillData.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.BlueEditText;

public class ActionBarPopMenuEdittext extends BlueEditText {

	PopMenu mPopUplist;

	private Context mContext;
	/**
	 * Intrinsic width of the down-arrow icon; the touch zone is the rightmost strip of this width.
	 */
	private int searchWidth;

	public ActionBarPopMenuEdittext(Context context) {
		super(context);
		init(context);
	}

	public ActionBarPopMenuEdittext(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionBarPopMenuEdittext(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private boolean mFillData = false;

	private void init(Context context) {
		mContext = context;
		mPopUplist = new PopMenu(context);
		// Runs on every dismissal, including one caused by an outside touch, so the arrow returns
		// to pointing down.
		mPopUplist.setOnDismissListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_edit_right_down, 0);
			}
		});
		searchWidth = getResources().getDrawable(
				R.drawable.icon_edit_right_down).getIntrinsicWidth();
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				float x = event.getX();
				// For example, a 400 px wide field with a 48 px icon reacts to x above 352.
				int edittextWidth = getWidth() - searchWidth;
				// Only a release (ACTION_UP) toggles the menu; a cancelled touch does not.
				// The touch must also fall inside the icon zone.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
						&& x > edittextWidth) {
					click();
					// Checked after click(), so the up arrow and keyboard hiding apply only when
					// this touch opened the menu.
					if (mPopUplist.isShowing()) {
						setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.icon_edit_right_up, 0);
						((InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(getWindowToken(), 0);
					}
					// Returning true consumes the release over the icon, so the field's own touch
					// handling does not see it; all other events return false and reach the field
					// normally.
					result = true;
				}
				return result;
			}
		});
	}

	public void setItems(CharSequence[] items,
			DialogInterface.OnClickListener listener) {

		if (mPopUplist != null) {
			mPopUplist.setItems(items, listener);
			mFillData = true;
		}
	}

	/**
	 * Resolves each resource id to its string, then goes through the CharSequence overload.
	 */
	public void setItems(int[] items, DialogInterface.OnClickListener listener) {
		if (mPopUplist != null) {
			CharSequence[] src = new CharSequence[items.length];
			Resources res = mContext.getResources();
			for (int i = 0; i < items.length; i++) {
				src[i] = res.getString(items[i]);
			}
			setItems(src, listener);
		}
	}

	/**
	 * Toggles only after items were set; otherwise the touch is still consumed but nothing opens.
	 */
	public void click() {
		if (mFillData) {
			if (!mPopUplist.isShowing()) {
				showDialog();
			} else {
				closeDialog();
			}
		}
	}

	private void showDialog() {
		if (mPopUplist != null) {
			mPopUplist.create();
			mPopUplist.showMenuAt(this);
		}
	}

	private void closeDialog() {
		if (mPopUplist != null)
			mPopUplist.dismiss();
	}

	public void setDropdownListVOffset(int offset) {
		if (mPopUplist != null) {
			mPopUplist.setDropdownListMarginTop(offset);
		}
	}

	public void setDropdownListGravity(int gravity) {
		if (mPopUplist != null) {
			mPopUplist.setDropdownListGravity(gravity);
		}
	}
	
	public void setDropdownListVGravity(int vGravity) {
		if (mPopUplist != null) {
			mPopUplist.setDropdownListVGravity(vGravity);
		}
	}

	public void setDropdownListScaleWidth(float scaleWidth) {
		if (mPopUplist != null) {
			mPopUplist.setDropdownListScaleWidth(scaleWidth);
		}
	}

	/**
	 * Makes the menu rebuild its popup on the next show, so new items or settings take effect.
	 */
	public void reset() {
		mPopUplist.reset();
	}

}
