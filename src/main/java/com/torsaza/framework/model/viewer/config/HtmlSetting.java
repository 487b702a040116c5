package com.torsaza.framework.model.viewer.config;

/**
 * Web-view books: text zoom in percent and whether pictures from the network are blocked.
 */
public final class HtmlSetting {
    public int scale;
    public boolean blockNetworkImage;

    public HtmlSetting() {
        setDefault();
    }

    public void setDefault() {
        scale = 100;
        blockNetworkImage = false;
    }
}
