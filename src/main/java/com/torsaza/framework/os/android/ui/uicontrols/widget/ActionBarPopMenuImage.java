/*
 * An image view that opens or closes a dropdown pop menu when pressed, and also passes the press
 * to an ordinary click listener. A PopMenu is created in every constructor through init. Menu
 * items, header buttons and list placement are all forwarded to it. onTouchEvent fires click on
 * ACTION_DOWN rather than on release. click toggles the menu only after setItems has run, then
 * calls the stored listener, so a press before items are set reaches only the listener.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ActionBarPopMenuImage extends ImageView {

	PopMenu mPopUplist;
	//是否直接调item设置
	private boolean mFillData = false;
	private Context mContext;
	/**
	 * Kept so click can call the listener itself, because the down event is consumed before the
	 * framework's own click handling.
	 */
	private View.OnClickListener mClickListener;

	public ActionBarPopMenuImage(Context context) {
		super(context);
		init(context);
	}

	public ActionBarPopMenuImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionBarPopMenuImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mPopUplist = new PopMenu(context);
	}

	/**
	 * Clears existing header buttons first, so repeated calls replace rather than append; each
	 * resource id in res becomes one header button, in array order.
	 */
	public void setHeaderViewItems(int[] res, PopMenu.OnHeaderViewItemClickListener headerClickListener) {
		if (mPopUplist != null) {
			mPopUplist.removeHeaderButton();
			for (int i : res)
				mPopUplist.addHeaderButton(i);
			mPopUplist.setHeaderClickListener(headerClickListener);
		}
	}

	public View getHeaderView(int id) {
		if (mPopUplist != null)
			return mPopUplist.getHeaderView(id);
		return null;
	}

	public void setItems(final CharSequence[] sequence, final DialogInterface.OnClickListener listener) {
		if (mPopUplist != null) {
			mPopUplist.setItems(sequence, listener);
			mFillData = true;
		}
	}

	/**
	 * Resolves each string resource id through the context's resources, then delegates to the text
	 * overload, e.g. {idA, idB} becomes a two-item list in the same order.
	 */
	public void setItems(final int[] res, final DialogInterface.OnClickListener listener) {
		if (mPopUplist != null) {
			CharSequence[] sequence = new CharSequence[res.length];
			Resources r = mContext.getResources();
			for (int i = 0; i < res.length; i++) {
				sequence[i] = r.getString(res[i]);
			}
			setItems(sequence, listener);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		mClickListener = l;
	}

	/**
	 * ACTION_DOWN is consumed here and triggers click at once; every other action is left to
	 * ImageView's normal handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean m = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			click();
			m = true;

		} else {
			m = super.onTouchEvent(event);
		}
		return m;
	}

	//通过统一的click action实现所有点击事件的集成
	public void click() {
		if (mFillData) {
			if (!mPopUplist.isShowing()) {
				showDialog();
			} else {
				closeDialog();
			}
		}
		if (mClickListener != null){
			mClickListener.onClick(this);
		}
	}

	private void showDialog() {
		if (mPopUplist != null) {
			// create runs before every showing, then the menu is anchored to this view.
			mPopUplist.create();
			mPopUplist.showMenuAt(this);
		}
	}

	private void closeDialog() {
		if (mPopUplist != null)
			mPopUplist.dismiss();
	}

	public void setScaleWidth(float scalex) {
		mPopUplist.setDropdownListScaleWidth(scalex);
	}

	public void setDropdownListGravity(int gravity) {
		mPopUplist.setDropdownListGravity(gravity);
	}

	public void setDropdownListVGravity(int gravity) {
		if (mPopUplist != null)
			mPopUplist.setDropdownListVGravity(gravity);

	}

	/**
	 * The vertical offset is applied as the dropdown list's top margin.
	 */
	public void setDropdownListVOffset(int verticaloffset) {
		if (mPopUplist != null)
			mPopUplist.setDropdownListMarginTop(verticaloffset);
	}

	public void setDropdownListScaleWidth(float scaleX) {
		if (mPopUplist != null)
			mPopUplist.setDropdownListScaleWidth(scaleX);

	}

	public void reset() {
		mPopUplist.reset();
	}
}
