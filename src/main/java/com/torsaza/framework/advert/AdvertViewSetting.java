package com.torsaza.framework.advert;

import android.graphics.Color;

import com.torsaza.framework.model.viewer.config.Theme;

/**
 * The colours an advert page takes from the reader's theme, so that it looks like the pages
 * around it: the title in the text colour, the description in a paler shade of it, and the
 * advert's box on the page colour (transparent when the page has a background picture, which
 * then shows through).
 */
public class AdvertViewSetting {
    public int mTitleColor;
    public int mFontColor;
    public int mBackgroundColor;

    public AdvertViewSetting(int titleColor, int fontColor, int backgroundColor) {
        this.mTitleColor = titleColor;
        this.mFontColor = fontColor;
        this.mBackgroundColor = backgroundColor;
    }

    public static AdvertViewSetting fromTheme(Theme theme) {
        int text = theme.font.color;
        // The description: the text colour at 70 % opacity.
        int paler = Color.argb(Color.alpha(text) * 7 / 10, Color.red(text), Color.green(text), Color.blue(text));
        int background = theme.bkg.useImage ? Color.TRANSPARENT : theme.bkg.bkColor;
        return new AdvertViewSetting(text, paler, background);
    }
}
