/*
 * An image button that nudges itself down while pressed and springs back on release. Its dismiss
 * and show methods build slide-out and slide-in animators on translationY. The press feedback in
 * onTouchEvent runs only while isShown is true, which dismiss clears and show sets, so a dismissed
 * button does not animate on touch. dismiss and show return their animators without starting them,
 * so callers can start or combine them.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * <pre>
 *   简约风格的按钮。按下之后有点位移，松开后又移回来。
 * </pre>
 *
 */
public class FacileImageButton extends ImageButton {

    /**
     * Changed by dismiss and show as soon as the animator is built, not when it finishes.
     */
    protected boolean isShown = true;

    public FacileImageButton(Context context) {
        super(context);
        init();
    }

    public FacileImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FacileImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events always reach ImageButton afterwards, so clicks still work; only the animation
        // depends on isShown.
        if (isShown)
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    performButtonDownAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    performButtonRestoreAnimation();
                    break;
                default:
                    break;
            }
        return super.onTouchEvent(event);
    }

    private void performButtonRestoreAnimation() {
        // Waits 20 ms, then calls the class-wide clearAllAnimations before animating back to 0, so
        // the return does not run alongside the press animation.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator.clearAllAnimations();
                ObjectAnimator.ofFloat(FacileImageButton.this, "translationY", 0f).start();
            }
        }, 20);
    }

    private void performButtonDownAnimation() {
        ObjectAnimator.clearAllAnimations();
        // Moves down by 2% of the measured height over 50 ms, e.g. 3 px for a button 150 px tall.
        ObjectAnimator.ofFloat(this, "translationY", (float) this.getMeasuredHeight() * 0.02f).setDuration(50).start();
    }

    /**
     * Dismiss the button with animation
     */
    public ObjectAnimator dismiss(long startDelay) {
        float h = this.getMeasuredHeight();
        // Runs from 12% of the height above rest to one full height below, over 250 ms; with h of
        // 100 that is -12 to 100.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", -h * 0.12f, h).setDuration(250);
        animator.setStartDelay(startDelay);
        isShown = false;
        return animator;
    }

    /**
     * Show the button with animation.
     */
    public ObjectAnimator show(long startDelay) {
        this.getMeasuredHeight();
        // With one value given, the animator runs from the current translationY to 0; the
        // overshoot interpolator with tension 1.3 carries it slightly past 0 before it settles.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0f);
        animator.setInterpolator(new OvershootInterpolator(1.3f));
        animator.setDuration(350);
        animator.setStartDelay(startDelay);
        isShown = true;
        return animator;
    }

}
