package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * A layout that the user closes by sliding it to the right: a drag that starts on the touch view
 * (setTouchView) moves the content with the finger; let go beyond a third of the width, it slides
 * out and OnSildingFinishListener.onSildingFinish() is told, otherwise it slides back.
 * attachToActivity makes the activity's window see-through, so what lies under the activity shows
 * while the content slides away.
 */
public class SildingFinishLayout extends RelativeLayout {

	public interface OnSildingFinishListener {
		void onSildingFinish();
	}

	private final int touchSlop;
	private final Scroller scroller;
	private OnSildingFinishListener listener;
	private View touchView;
	private float downX;
	private float downY;
	private boolean downOnTouchView;
	private boolean sliding;
	private boolean finishing;

	public SildingFinishLayout(Context context) {
		this(context, null);
	}

	public SildingFinishLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SildingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
	}

	public void setOnSildingFinishListener(OnSildingFinishListener listener) {
		this.listener = listener;
	}

	/** The view on which a slide may start (this layout itself for the whole area). */
	public void setTouchView(View view) {
		touchView = view;
	}

	/** Makes the activity's window transparent so that sliding reveals what is underneath. */
	public void attachToActivity(Activity activity) {
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getRawX();
				downY = ev.getRawY();
				downOnTouchView = isOnTouchView(ev);
				sliding = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A mainly horizontal drag to the right is taken from the children.
				if (downOnTouchView && ev.getRawX() - downX > touchSlop
						&& Math.abs(ev.getRawY() - downY) < ev.getRawX() - downX) {
					sliding = true;
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchView == null || finishing)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getRawX();
				downY = ev.getRawY();
				downOnTouchView = isOnTouchView(ev);
				sliding = false;
				return downOnTouchView;
			case MotionEvent.ACTION_MOVE: {
				float dx = ev.getRawX() - downX;
				if (!sliding && downOnTouchView && dx > touchSlop)
					sliding = true;
				if (sliding)
					scrollTo(-(int) Math.max(0, dx), 0);
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (sliding) {
					sliding = false;
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && -getScrollX() >= getWidth() / 3)
						slideOut();
					else
						slideBack();
				}
				return true;
			default:
				return true;
		}
	}

	private boolean isOnTouchView(MotionEvent ev) {
		if (touchView == null)
			return false;
		if (touchView == this)
			return true;
		int[] loc = new int[2];
		touchView.getLocationOnScreen(loc);
		float x = ev.getRawX();
		float y = ev.getRawY();
		return x >= loc[0] && x < loc[0] + touchView.getWidth() && y >= loc[1] && y < loc[1] + touchView.getHeight();
	}

	private void slideOut() {
		finishing = true;
		int startX = getScrollX();
		scroller.startScroll(startX, 0, -getWidth() - startX, 0, 250);
		postInvalidate();
	}

	private void slideBack() {
		int startX = getScrollX();
		scroller.startScroll(startX, 0, -startX, 0, 250);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
			if (scroller.isFinished() && finishing)
				finishSliding();
		} else if (finishing) {
			finishSliding();
		}
	}

	private void finishSliding() {
		finishing = false;
		if (listener != null)
			listener.onSildingFinish();
	}
}
