package com.torsaza.framework.model.viewer.config;

/**
 * One page-turn effect: fxType picks the animation drawn by the animator (0 = none, the new page
 * is simply shown) and fxDuration is its length in milliseconds.
 */
public final class AnimationFX implements Cloneable {
    public static final int FX_NONE = 0;
    public static final int DEF_DURATION = 300;

    public int fxType = FX_NONE;
    public int fxDuration = DEF_DURATION;

    public AnimationFX() {
    }

    public AnimationFX(int fxType, int fxDuration) {
        this.fxType = fxType;
        this.fxDuration = fxDuration;
    }

    public boolean isEnableFX() {
        return fxType != FX_NONE && fxDuration > 0;
    }

    public void init(AnimationFX src) {
        fxType = src.fxType;
        fxDuration = src.fxDuration;
    }

    @Override
    public Object clone() {
        return new AnimationFX(fxType, fxDuration);
    }
}
