package com.torsaza.framework.model.viewer.config;

/**
 * Settings shared by every document type. screenCanSuspend: 0 keeps the screen on, 1 follows the
 * system timeout, 2 sleeps after 5 minutes, 3 after 30 minutes. screenLight is the brightness
 * (ViewerSetting.Constant.MIN_BRIGHTNESS..MAX_BRIGHTNESS). screenMode is the 1-based index of
 * the orientation choice (1 follows the sensor).
 */
public final class GlobSetting implements Cloneable {
    public int screenCanSuspend;
    public int screenLight;
    public int screenMode;
    public boolean showSysCaptionBar;
    public boolean startupIsFullScreen;
    public String txtDefaultToolName;
    public String picDefaultToolName;

    public GlobSetting() {
        setDefault();
    }

    public void setDefault() {
        screenCanSuspend = 1;
        screenLight = 60;
        screenMode = 1;
        showSysCaptionBar = true;
        startupIsFullScreen = true;
        txtDefaultToolName = "Text.PanTool";
        picDefaultToolName = "Pic.PanTool";
    }

    /** Only the caption bar changes the room left for the pages. */
    public boolean needRecalcPage(GlobSetting gs) {
        return showSysCaptionBar != gs.showSysCaptionBar;
    }

    public void init(GlobSetting src) {
        screenCanSuspend = src.screenCanSuspend;
        screenLight = src.screenLight;
        screenMode = src.screenMode;
        showSysCaptionBar = src.showSysCaptionBar;
        startupIsFullScreen = src.startupIsFullScreen;
        txtDefaultToolName = src.txtDefaultToolName;
        picDefaultToolName = src.picDefaultToolName;
    }

    @Override
    public Object clone() {
        GlobSetting o = new GlobSetting();
        o.init(this);
        return o;
    }
}
