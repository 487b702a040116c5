/*
 * Page-turn effects for text pages and picture pages, a full-screen effect and a sound switch.
 * aniFXFullScreen.fxDuration is the shared duration that is copied into an effect whenever its
 * type is set.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Page-turn effects and sounds. aniFXFullScreen carries the duration shared by every effect.
 */
public final class MultimediaSetting {
    public boolean enableSoundFX;
    public AnimationFX aniFXTxtNextPage = new AnimationFX();
    public AnimationFX aniFXPicNextPage = new AnimationFX();
    public AnimationFX aniFXFullScreen = new AnimationFX();

    public MultimediaSetting() {
        setDefault();
    }

    public void setDefault() {
        enableSoundFX = false;
        aniFXTxtNextPage.fxType = 1;
        aniFXPicNextPage.fxType = 1;
        // Type 0 is FX_NONE, so the full-screen effect is off by default but still carries the
        // shared duration.
        aniFXFullScreen.fxType = 0;
        setDuration(AnimationFX.DEF_DURATION);
    }

    /** The duration applies to every effect. */
    public void setDuration(int duration) {
        aniFXFullScreen.fxDuration = duration;
        aniFXTxtNextPage.fxDuration = duration;
        aniFXPicNextPage.fxDuration = duration;
    }

    public void setTxtTurnPageAni(int fxType) {
        aniFXTxtNextPage.fxType = fxType;
        // Copying the shared duration here keeps a newly chosen effect in step with the last
        // setDuration call.
        aniFXTxtNextPage.fxDuration = aniFXFullScreen.fxDuration;
    }

    public void setPicTurnPageAni(int fxType) {
        aniFXPicNextPage.fxType = fxType;
        aniFXPicNextPage.fxDuration = aniFXFullScreen.fxDuration;
    }
}
