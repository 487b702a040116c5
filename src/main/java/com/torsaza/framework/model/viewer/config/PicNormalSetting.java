package com.torsaza.framework.model.viewer.config;

/**
 * Picture books: picOpenMode is the zoom mode a picture opens with (ImageDisplayInfo.ZM_*: 1 fit
 * the screen, 2 fit the width, 3 fit the height, 4 original size, 5 free), picAlignMode where a
 * picture sits when it does not fill the screen (ImageDisplayInfo.AM_*: 1 top left, 2 centre,
 * 3 top right), keepLastZoomScale keeps the zoom from one picture to the next.
 */
public final class PicNormalSetting {
    public int picOpenMode;
    public int picAlignMode;
    public boolean keepLastZoomScale;

    public PicNormalSetting() {
        setPicDefault();
    }

    public void setPicDefault() {
        picOpenMode = 1;
        picAlignMode = 2;
        keepLastZoomScale = false;
    }
}
