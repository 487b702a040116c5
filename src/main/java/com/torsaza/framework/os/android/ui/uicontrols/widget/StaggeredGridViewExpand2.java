/*
 * A staggered grid that reports clicks, long clicks and touch down and up on each item view
 * through its own listener interfaces, each call carrying the item's position. obtainView gives
 * every view it returns the id BASE_ID plus its position and registers this grid as that view's
 * click, long-click and touch handler. The handlers subtract BASE_ID to recover the position and
 * pass the raw view id as the id argument. A long click sets a flag that the next up event
 * consumes, so the motion listener gets no up call after a long click.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torsaza.framework.os.android.util.ValueUtil;

public class StaggeredGridViewExpand2 extends StaggeredGridView implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	/**
	 * Offset added to positions for view ids: position 7 gets id 1007, and the handlers report
	 * position 7 with id 1007.
	 */
	private static final int BASE_ID = 1000;
	boolean mEnableEditMode;
	public interface OnItemClickListener {
		public void onItemClick(ViewGroup parent, View view, int position, long id);
		public void onItemClickUp(ViewGroup parent, View view, int position, long id);		
	}
	public interface OnItemLongClickListener {
		public boolean onItemLongClick(ViewGroup parent, View view, int position, long id);
	}
	
	public interface OnItemSelectedListener {
		
	}
	
	public interface OnItemMotionListener {
		public boolean onItemDown(ViewGroup parent, View view, int position, long id);
		public boolean onItemUp(ViewGroup parent, View view, int position, long id);
	}
	
	OnItemClickListener mOnItemClickListener;
	OnItemLongClickListener mOnItemLongClickListener;
	OnItemSelectedListener mOnItemSelectedListener;
	OnItemMotionListener mOnItemMotionListener;
	
	private static final int ACTION_MASK = 0x000000ff;


	public StaggeredGridViewExpand2(Context context) {
		super(context);
		init();
	}

	public StaggeredGridViewExpand2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StaggeredGridViewExpand2(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	View obtainView(int position, View viewToRecycle, boolean shouldShowSelector) {
		View view = super.obtainView(position, viewToRecycle, shouldShowSelector);
		// Ids and handlers are set each time a view is obtained, so a recycled view carries the
		// position it now shows.
		if (ValueUtil.isNotEmpty(view)) {
			view.setId(BASE_ID + position);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			view.setOnTouchListener(this);
		}
		
		
		return view;
	}

	
	public OnItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}


	public OnItemLongClickListener getOnItemLongClickListener() {
		return mOnItemLongClickListener;
	}


	public void setOnItemLongClickListener(
			OnItemLongClickListener onItemLongClickListener) {
		mOnItemLongClickListener = onItemLongClickListener;
	}

	public OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		mOnItemSelectedListener = onItemSelectedListener;
	}
	
	public int getFirstScrollTop() {
		return mItemTops[0];
	}
	public int getHeaderViewHeight(){
		return mHeaderViewHeight;
	}


	public OnItemMotionListener getOnItemMotionListener() {
		return mOnItemMotionListener;
	}


	public void setOnItemMotionListener(OnItemMotionListener onItemMotionListener) {
		mOnItemMotionListener = onItemMotionListener;
	}

	public boolean isEnableEditMode() {
		return mEnableEditMode;
	}

	public void setEnableEditMode(boolean enableEditMode) {
		mEnableEditMode = enableEditMode;
	}
	
	
	private boolean mLongClicked;
	@Override
	public boolean onLongClick(View v) {
		// Returns true when no listener is set, so the long press is consumed and no click
		// follows. The flag is set only when a listener exists.
		boolean ret = true;
		if (mOnItemLongClickListener != null) {
			mLongClicked = true;
			ret = mOnItemLongClickListener.onItemLongClick(this, v, v.getId() - BASE_ID, v.getId());
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(this, v, v.getId() - BASE_ID, v.getId());
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the view's own touch handling run, so clicks and long clicks are
		// still detected.
		boolean ret = false;
		// Only down and up are handled; any other action returns false.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new press clears a long-click flag left over from an earlier gesture.
			mLongClicked = false;
			if (mOnItemMotionListener != null) {
				ret = mOnItemMotionListener.onItemDown(this, v, v.getId() - BASE_ID, v.getId());
			}
			break;
		case MotionEvent.ACTION_UP:
			// an up event that ends a long click is swallowed
			if(mLongClicked){
				mLongClicked = false;
			}else if (mOnItemMotionListener != null) {
				ret = mOnItemMotionListener.onItemUp(this, v, v.getId() - BASE_ID, v.getId());
			}
			break;
		}

		return ret;
	}
}
