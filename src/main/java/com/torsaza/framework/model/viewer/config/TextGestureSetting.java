package com.torsaza.framework.model.viewer.config;

/**
 * Touch gestures. gtclkMode: 0 tap zones left/right, 1 top/bottom. gtClickInterval: ms between
 * two taps that count as separate taps. gtlongClkMode: 131 long press selects text, 128 it opens
 * the context menu.
 */
public final class TextGestureSetting {
    public int gtclkMode;
    public int gtClickInterval;
    public boolean gtShowMenu;
    public boolean gtl2rIsTurnPage;
    public boolean gtt2bIsAniScroll;
    public boolean gtMultiPtsZoom;
    public boolean gtrt2tbIsDynaimcZoom;
    public boolean gtlt2lbIsAdjustBrightness;
    public int gtlongClkMode;

    public TextGestureSetting() {
        setDefault();
    }

    public void setDefault() {
        gtclkMode = 0;
        gtClickInterval = 300;
        gtShowMenu = true;
        gtl2rIsTurnPage = true;
        gtt2bIsAniScroll = false;
        gtMultiPtsZoom = true;
        gtrt2tbIsDynaimcZoom = true;
        gtlt2lbIsAdjustBrightness = true;
        gtlongClkMode = 131;
    }
}
