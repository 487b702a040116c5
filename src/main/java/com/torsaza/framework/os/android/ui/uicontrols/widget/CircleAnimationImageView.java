/*
 * An image view that spins itself. startAnimation shows it and starts an endless linear rotation
 * about its centre, and stopAnimation clears the rotation and hides it.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 转圈的图片：startAnimation() 显示并不停地绕中心旋转（一圈 1 秒），stopAnimation() 停下并隐藏。
 */
public class CircleAnimationImageView extends ImageView {
    private static final long ROUND_DURATION = 1000;
    /**
     * Set while a rotation runs, so that repeated start calls do not stack new animations.
     */
    private boolean animating;

    public CircleAnimationImageView(Context context) {
        super(context);
    }

    public CircleAnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleAnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startAnimation() {
        setVisibility(VISIBLE);
        // A repeated call still makes the view visible, but it keeps the running spin instead of
        // restarting it from 0°.
        if (animating) {
            return;
        }
        animating = true;
        // Pivots at half of the view's own width and height, which is its centre. The linear
        // interpolator keeps the speed even across repeats.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(ROUND_DURATION);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        // This calls View.startAnimation(Animation), the overload, so it does not recurse into
        // this method.
        startAnimation(rotate);
    }

    public void stopAnimation() {
        animating = false;
        clearAnimation();
        // INVISIBLE keeps the view's layout space, so the views around it do not shift when it
        // stops.
        setVisibility(INVISIBLE);
    }
}
