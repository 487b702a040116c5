package com.torsaza.framework.model.viewer.config;

/**
 * Page background: a colour, or a picture when useImage is set. imgName is the picture file, or
 * "res:N" for built-in picture N (1-based, see ThemePage.PIC_THEME_RES). bkcFillMode: 0 plain
 * colour, 1 colour fading to white at the bottom.
 */
public final class TextBackground implements Cloneable {
    public static final String RES_PREFIX = "res:";

    public boolean useImage;
    public int bkColor;
    public String imgName;
    public int bkcFillMode;

    public TextBackground() {
        setDefault();
    }

    public void setDefault() {
        useImage = false;
        bkColor = 0xFFF7F3E8;
        imgName = null;
        bkcFillMode = 0;
    }

    /** The picture file, or null when there is none (or it is a built-in picture). */
    public String getBkImage() {
        return (imgName != null && !imgName.startsWith(RES_PREFIX)) ? imgName : null;
    }

    public void setBkImage(String path) {
        imgName = path;
        useImage = path != null;
    }

    /** N for a built-in picture "res:N", -1 for a picture file, 0 for no picture. */
    public int getBkImageRes() {
        if (imgName == null) {
            return 0;
        }
        if (imgName.startsWith(RES_PREFIX)) {
            try {
                return Integer.parseInt(imgName.substring(RES_PREFIX.length()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return -1;
    }

    public void init(TextBackground src) {
        useImage = src.useImage;
        bkColor = src.bkColor;
        imgName = src.imgName;
        bkcFillMode = src.bkcFillMode;
    }

    @Override
    public Object clone() {
        TextBackground o = new TextBackground();
        o.init(this);
        return o;
    }
}
