/*
 * A linear layout that checks every touch passing through it for a rightward horizontal fling and
 * reports it as a back gesture. Each event goes to a GestureDetector before normal dispatch, and
 * the detector's listener calls OnBack when the fling qualifies. setEnableBackGesture switches the
 * check off so events go straight to normal dispatch.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/*
 * 返回手势
 */
public class BackGestureFrameLayout extends LinearLayout {
	private GestureDetector mGesture;
	/**
	 * Minimum rightward travel in pixels between the fling's down point and its end point.
	 */
	public static final float FLING_MIN_DISTANCE = 50.0f;
	private boolean enableBackGesture;
	private OnBackGestureListener backGeastureListener;

	public BackGestureFrameLayout(Context context) {

		super(context);
		init();
	}

	public BackGestureFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	class DefaultGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			// Only rightward, mostly horizontal moves count: dx 80, dy 30 qualifies, while dx 80,
			// dy 90 or dx -80 does not.
			if (dx > FLING_MIN_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
				if (backGeastureListener != null)
					backGeastureListener.OnBack();
			}
			// Returning false leaves the fling unconsumed even when OnBack was called.
			return false;
		}
	}

	public interface OnBackGestureListener {
		public void OnBack();
	}

	private void init() {
		mGesture = new GestureDetector(new DefaultGestureDetector());
		enableBackGesture = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// If the detector reports the event handled, children never receive it; otherwise, and
		// whenever the gesture is disabled, the event is dispatched normally.
		if (mGesture != null && enableBackGesture && mGesture.onTouchEvent(ev))
			ret = true;
		else
			ret = super.dispatchTouchEvent(ev);

		return ret;
	}

	public void setEnableBackGesture(boolean enableBackGesture) {
		this.enableBackGesture = enableBackGesture;
	}

	public OnBackGestureListener getBackGeastureListener() {
		return backGeastureListener;
	}

	public void setBackGeastureListener(OnBackGestureListener backGeastureListener) {
		this.backGeastureListener = backGeastureListener;
	}
}
