/*
 * Builds and copies the look used for text and picture pages. A Theme owns its own TextFont,
 * TextBackground, padding Rect and SelTheme, and its setters reset those objects in place rather
 * than replacing them. setThemeTemplate fills every part from defaults, then adds the template's
 * colours or built-in picture. setPicDefault gives black, unpadded pages with white text. Template
 * padding comes from a static value, so initDefThemePadding must run before templates are built
 * for the screen density to count.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Rect;

/**
 * A look for the text pages: font, background, page padding and selection colours. The eight
 * built-in templates have the ids -1..-8 (template 4 is the day theme, 3 the night theme); themes
 * the user saves get positive ids from the settings store.
 */
public final class Theme implements Cloneable {
    public static final int TEMPLATE_COUNT = 8;

    public static final class SelTheme implements Cloneable {
        public int txtColor;
        public int bkgColor;
        public int annoBkgColor;

        public void setDefault() {
            txtColor = 0xFFFFFFFF;
            bkgColor = 0xFF3D7DD8;
            annoBkgColor = 0x80FFD700;
        }

        public void init(SelTheme src) {
            txtColor = src.txtColor;
            bkgColor = src.bkgColor;
            annoBkgColor = src.annoBkgColor;
        }
    }

    /** Page padding in pixels, set for the screen density by initDefThemePadding. */
    private static int defPadding = 8;

    public long id;
    public TextFont font = new TextFont();
    public TextBackground bkg = new TextBackground();
    public Rect padding = new Rect();
    public SelTheme selTheme = new SelTheme();

    public Theme() {
        setTextDefault();
    }

    /**
     * Rounds to the nearest pixel: scale 1.5 gives 8 * 1.5 + 0.5 = 12.5, which the cast turns into
     * 12. Themes built earlier keep their old padding.
     */
    public static void initDefThemePadding(float scale) {
        defPadding = (int) (8 * scale + 0.5f);
    }

    public static Theme getThemeTemplate(int template) {
        Theme t = new Theme();
        t.setThemeTemplate(template);
        return t;
    }

    /** The default text look: template 4 (day). */
    public void setTextDefault() {
        setThemeTemplate(4);
    }

    public void setPicDefault() {
        id = 0;
        font.setDefault();
        font.color = 0xFFFFFFFF;
        bkg.setDefault();
        bkg.bkColor = 0xFF000000;
        padding.init(0, 0, 0, 0);
        selTheme.setDefault();
    }

    public void setThemeTemplate(int template) {
        // Any number outside 1..8 falls back to the day template 4, so the id set below is always
        // -1..-8.
        if (template < 1 || template > TEMPLATE_COUNT) {
            template = 4;
        }
        id = -template;
        font.setDefault();
        bkg.setDefault();
        padding.init(defPadding, defPadding, defPadding, defPadding);
        selTheme.setDefault();
        switch (template) {
            case 1:
                // setBkImage also sets useImage, so these templates show a built-in picture and
                // not bkColor.
                bkg.setBkImage(TextBackground.RES_PREFIX + 1);
                font.color = 0xFF3C2F1E;
                break;
            case 2:
                bkg.setBkImage(TextBackground.RES_PREFIX + 2);
                font.color = 0xFF1E2A1E;
                break;
            case 3:
                bkg.bkColor = 0xFF121212;
                font.color = 0xFF7A7A7A;
                selTheme.bkgColor = 0xFF44546A;
                break;
            case 4:
                bkg.bkColor = 0xFFF7F3E8;
                font.color = 0xFF222222;
                break;
            case 5:
                bkg.bkColor = 0xFFCCE8CF;
                font.color = 0xFF1F2F1F;
                break;
            case 6:
                bkg.setBkImage(TextBackground.RES_PREFIX + 3);
                font.color = 0xFF2B2B2B;
                break;
            case 7:
                bkg.setBkImage(TextBackground.RES_PREFIX + 4);
                font.color = 0xFF2B2B2B;
                break;
            default:
                bkg.bkColor = 0xFFDCE4EC;
                font.color = 0xFF1C2530;
                break;
        }
    }

    @Override
    public Object clone() {
        // new Theme() first applies the day template, and each part is then overwritten. The clone
        // therefore owns separate font, background, padding and selection objects.
        Theme o = new Theme();
        o.id = id;
        o.font.init(font);
        o.bkg.init(bkg);
        o.padding.init(padding);
        o.selTheme.init(selTheme);
        return o;
    }
}
