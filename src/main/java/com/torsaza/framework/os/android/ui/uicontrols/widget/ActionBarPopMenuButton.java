/*
 * Button that opens and closes a PopMenu drop-down under itself. The setItems overloads hand items
 * to the menu and set mFillData; until then, touches and click() leave the menu alone. Each
 * ACTION_UP touch toggles the menu through showMenuAt, and click() does the same for code-driven
 * clicks before calling the stored click listener. The setDropdown methods forward layout settings
 * to the menu.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ActionBarPopMenuButton extends Button {

	/**
	 * Assigned in init, which every constructor calls.
	 */
	PopMenu mPopUplist;

	private Context mContext;
	private View.OnClickListener mClickListener;

	public ActionBarPopMenuButton(Context context) {
		super(context);
		init(context);
	}

	public ActionBarPopMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionBarPopMenuButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Set once an item list reaches the menu; toggling does nothing before that.
	 */
	private boolean mFillData = false;

	private void init(Context context) {
		mContext = context;
		mPopUplist = new PopMenu(context);
	}

	/**
	 * Fills each item's name from its string resource id, overwriting the caller's objects, before
	 * passing them on.
	 */
	public void setItems(AbsMenuData[] items,
			DialogInterface.OnClickListener listener) {
		Resources res = mContext.getResources();
		for (int i = 0; i < items.length; i++) {
			items[i].name = res.getString(items[i].nameId);
		}

		if (mPopUplist != null) {
			mPopUplist.setItems(items, listener);
			mFillData = true;
		}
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

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// Kept so click() can call the listener directly.
		mClickListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Toggles on release, then still passes the event to Button so normal click handling runs.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			toggleMenu();
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public void click() {
		toggleMenu();

		if (mClickListener != null) {
			mClickListener.onClick(ActionBarPopMenuButton.this);
		}
	}

	private void toggleMenu() {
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
