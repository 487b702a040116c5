package com.torsaza.framework.model.viewer.config;

/**
 * Which plugins the user turned on.
 */
public final class PluginSetting {
    public boolean voiceIsEnable;
    public boolean mxIsEnable;
    public boolean pdfIsEnable;
    public boolean tenpayIsEnable;
    public boolean comicIsEnable;
}
