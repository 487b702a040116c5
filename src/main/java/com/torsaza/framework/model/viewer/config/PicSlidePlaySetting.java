package com.torsaza.framework.model.viewer.config;

/**
 * Picture slide show: seconds each picture stays and whether the show starts again at the end.
 */
public final class PicSlidePlaySetting {
    public int interval;
    public boolean loop;

    public PicSlidePlaySetting() {
        setDefault();
    }

    public void setDefault() {
        interval = 5;
        loop = false;
    }
}
