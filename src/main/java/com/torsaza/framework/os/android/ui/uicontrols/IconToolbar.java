/*
 * Five-slot icon toolbar built on AbsToolbar. initUI inflates the slot layout, and initItem fills
 * a slot with a normal drawable, an optional pressed drawable and an integer tag. setPressed then
 * swaps icons to mark one slot as pressed. Slot views come from the base class's getItem, while
 * the drawables are kept here per slot so a released slot can get its normal icon back.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsaza.framework.hd.R;

public class IconToolbar extends AbsToolbar {
	
	public IconToolbar(Context context) {
		this(context, null);
	}
	public IconToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IconToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI(context, attrs, defStyle);
	}
	
	/**
	 * Parallel per-slot arrays sized to match getmaxItemCount's 5. An entry stays null for an
	 * emptied slot, or in pressedIcons when no pressed drawable was given.
	 */
	private Drawable[] normalIcons = { null, null, null, null, null };
	private Drawable[] pressedIcons = { null, null, null, null, null };
 
	@Override
	protected void initUI(Context context, AttributeSet attrs, int defStyle) {
		// Inflates into this view before calling the base initUI, so the inflated children are
		// already attached when it runs.
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.ctrl_icon_toolbar, this, true);
			super.initUI(context, attrs, defStyle);
		} catch (Exception e) {
		}
	}
	@Override
	public int getmaxItemCount() {
		return 5;
	}

	/**
	 * Hidden slots are ignored. Pressing shows the pressed drawable if one exists, otherwise the
	 * selectorId background if it is non-zero. Releasing restores the normal drawable and clears
	 * the background, which undoes either path.
	 */
	public void setPressed(int index, boolean pressed) {
		ViewGroup item = (ViewGroup) getItem(index);
		ImageView imgView = (ImageView) item.findViewById(R.id.icon);
		if (imgView != null && item.getVisibility() == View.VISIBLE) {
			if (pressed) {
				if (pressedIcons[index] != null) {
					imgView.setImageDrawable(pressedIcons[index]);
				}else if(selectorId != 0){
					item.setBackgroundResource(selectorId);
				}
			} else {
				imgView.setImageDrawable(normalIcons[index]);
				item.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Works as a single selection: index 2 presses slot 2 and releases 0, 1, 3 and 4, while an
	 * index outside 0..4 releases every slot.
	 */
	public void setPressed(int index) {
		final int itemCount = getmaxItemCount();
		for (int i = 0; i < itemCount; i++) {
			setPressed(i, index == i);
		}
		invalidate();
	}

	public boolean initItem(int index, int normal, int tag) {
		return initItem(index, getContext().getResources().getDrawable(normal), null, tag);
	}
	/**
	 * A pressed id of 0 means no pressed drawable, so setPressed falls back to the selector
	 * background.
	 */
	public boolean initItem(int index, int normal, int pressed, int tag) {
		return initItem(index, getContext().getResources().getDrawable(normal), pressed == 0 ? null : getContext().getResources().getDrawable(pressed), tag);
	}

	public boolean initItem(int index, Drawable normal, int tag) {
		return initItem(index, normal, null, tag);
	}
	/**
	 * A null normal drawable makes the slot INVISIBLE, keeping its space, and drops its tag.
	 * Returns false only when getItem gives no view for the index.
	 */
	public boolean initItem(int index, Drawable normal, Drawable pressed, int tag) {
		boolean ret = false;
		boolean isVisible = normal != null;
		ViewGroup item = (ViewGroup) getItem(index);
		if (item != null) {
			ImageView imgView = (ImageView) item.findViewById(R.id.icon);
			if (isVisible) {
				item.setVisibility(View.VISIBLE);
				imgView.setImageDrawable(normal);
				item.setTag(tag);
				item.setOnClickListener(this);
				item.setOnLongClickListener(this);
			} else {
				item.setVisibility(View.INVISIBLE);
				imgView.setImageDrawable(null);
				item.setTag(null);
			}
			normalIcons[index] = normal;
			pressedIcons[index] = pressed;
			ret = true;
		}
		return ret;
	}

	/**
	 * Unlike a null initItem, GONE also gives up the slot's layout space.
	 */
	public boolean goneItem(int index) {
		boolean ret = false;
		ViewGroup item = (ViewGroup) getItem(index);
		if (item != null) {
			ImageView imgView = (ImageView) item.findViewById(R.id.icon);

			item.setVisibility(View.GONE);
			imgView.setImageDrawable(null);
			item.setTag(null);
			normalIcons[index] = null;
			pressedIcons[index] = null;
			ret = true;
		}
		return ret;
	}

	public void clear() {
		final int itemCont = getmaxItemCount();
		for(int i = 0; i < itemCont; i++){
			goneItem(i);
		}
	}

	public void setItemTips(int index, boolean isShow) {
		ViewGroup item = (ViewGroup) getItem(index);
		if (item != null) {
			View tipView = (View) item.findViewById(R.id.tips);
			tipView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}

	}
}
