/*
 * Stand-in for FBReader's ZLAndroidWidget (org.geometerplus.zlibrary; not served by any registry):
 * the Android View the reader's page is drawn on (put in a layout by its full class name). It paints
 * its ZLView and turns touches into the view's taps, long press / drag / release (selection) and
 * horizontal swipes (page turns). Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.geometerplus.zlibrary.core.view.ZLView;

/**
 * Each onDraw has the ZLView paint the whole canvas. A touch becomes one of four things: a long
 * press, when the finger stays within the touch slop until the long-press timeout; a drag and
 * release, after that long press; a fling, when the finger moved, the release is more horizontal
 * than vertical and past twice the slop (with a 16 px slop, dx = -40 and dy = 10 gives
 * onFingerFling(true)); or else a single tap.
 */
public class ZLAndroidWidget extends View {
    private ZLView myView;
    private float myDownX;
    private float myDownY;
    private boolean myMoved;
    private boolean myLongPressed;
    private final Runnable myLongPress = new Runnable() {
        @Override
        public void run() {
            ZLView view = myView;
            if (view != null && !myMoved) {
                myLongPressed = true;
                view.onFingerLongPress(Math.round(myDownX), Math.round(myDownY));
                repaint();
            }
        }
    };

    public ZLAndroidWidget(Context context) {
        super(context);
        init();
    }

    public ZLAndroidWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZLAndroidWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(true);
        setClickable(true);
    }

    /** The view this widget shows. */
    public void setView(ZLView view) {
        myView = view;
        repaint();
    }

    public ZLView getView() {
        return myView;
    }

    /** Redraws soon; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ZLView view = myView;
        if (view != null) {
            view.paint(canvas, getWidth(), getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ZLView view = myView;
        if (view == null) {
            return super.onTouchEvent(event);
        }
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                myDownX = event.getX();
                myDownY = event.getY();
                myMoved = false;
                myLongPressed = false;
                postDelayed(myLongPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (myLongPressed) {
                    view.onFingerMoveAfterLongPress(x, y);
                    repaint();
                } else if (Math.abs(event.getX() - myDownX) > slop || Math.abs(event.getY() - myDownY) > slop) {
                    myMoved = true;
                    removeCallbacks(myLongPress);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(myLongPress);
                float dx = event.getX() - myDownX;
                float dy = event.getY() - myDownY;
                if (myLongPressed) {
                    view.onFingerReleaseAfterLongPress(x, y);
                } else if (myMoved && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > 2 * slop) {
                    view.onFingerFling(dx < 0);
                } else if (!myMoved) {
                    performClick();
                    view.onFingerSingleTap(x, y);
                }
                repaint();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(myLongPress);
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
