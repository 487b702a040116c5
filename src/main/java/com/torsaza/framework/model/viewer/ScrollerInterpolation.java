/*
 * Animation interpolator that follows a viscous-fluid curve: a short rise, then exponential easing
 * toward the end, normalised so input 1 maps to 1.
 */
package com.torsaza.framework.model.viewer;

import android.view.animation.Interpolator;

public class ScrollerInterpolation implements Interpolator {

    private float mViscousFluidScale = 8.0f;

    private float mViscousFluidNormalize = 1.0f;

    /**
     * The field initialiser has already set the normaliser to 1, so viscousFluid(1.0f) here
     * returns the raw value that is then inverted.
     */
    public ScrollerInterpolation() {
        // normalize so that viscousFluid(1.0f) yields 1.0f
        mViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    public float getInterpolation(float input) {
        return viscousFluid(input);
    }

    private float viscousFluid(float x) {
        x *= mViscousFluidScale;
        // The first eighth of the input uses x - (1 - e^-x), which reaches 1/e at the boundary
        // where the easing branch starts.
        if (x < 1.0f) {
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            float start = 0.36787944117f; // 1/e == exp(-1)
            x = 1.0f - (float) Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= mViscousFluidNormalize;
        return x;
    }
}
