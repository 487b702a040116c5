/*
 * Holds every viewer option group (global, work area, info area, text, picture, HTML, update,
 * plugin, offline) as public mutable members, and derives the text page geometry from them. Text
 * theme padding and the work area's four page gaps are kept in step: initTxtTheme, applyTheme and
 * changeLayout each write the gaps, and getCurTheme reads them back into a theme copy. layout,
 * getTextArea and infoAreaHitTest all start from workArea.realWorkArea(), minus the info strip
 * when it is visible. The screen rectangle must be set through init before these geometry methods
 * give real results.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Rect;

public final class ViewerSetting implements Cloneable {

    /**
     * Bounds for font size, zoom and brightness; the three font limits are not final and can be
     * changed at runtime, and 1 << 1 makes the minimum brightness 2.
     */
    public static class Constant {
        public static int MIN_FONT_SIZE = 10;
        public static int MAX_FONT_SIZE = 40;
        public static int THE_MAX_FONT_SIZE = 120;
        public static final float MAX_ZOOM_SCALE = 5.0f;
        public static final float MIN_ZOOM_SCALE = 0.2f;
        public static final int MAX_BRIGHTNESS = 100;
        public static final int MIN_BRIGHTNESS = 1 << 1;
    }

    public GlobSetting globSetting = new GlobSetting();
    public WorkArea workArea = new WorkArea();             // 工作区
    public InfoArea infoArea = new InfoArea();             // 信息区
    public MultimediaSetting mediaSetting = new MultimediaSetting();

    public TextNormalSetting txtSetting = new TextNormalSetting(); // 文本固有配置
    public TextTypeset txtTypeset = new TextTypeset(); // 文本排版配置
    public Toolbar toolbar = new Toolbar(); // 工具条
    public Keyboard txtKeyboard = new Keyboard();
    public TextGestureSetting txtGesture = new TextGestureSetting(); // 手势
    public Theme txtTheme = new Theme(); // 主题
    /**
     * The day and night themes come from templates 4 and 3 here, and setDefault loads the same
     * template numbers again.
     */
    public Theme txtDayTimeTheme = Theme.getThemeTemplate(4);
    public Theme txtNeightTheme = Theme.getThemeTemplate(3);

    public PicNormalSetting picSetting = new PicNormalSetting(); // 普通配置
    public PicSlidePlaySetting picSlidePlaySetting = new PicSlidePlaySetting(); // 幻灯配置
    public Keyboard picKeyboard = new Keyboard();
    public Theme picTheme = new Theme(); // 主题

    public HtmlSetting htmlSetting = new HtmlSetting();

    public UpdateSetting updateSetting = new UpdateSetting();
    public PluginSetting pluginSetting = new PluginSetting();

    public OfflineModeSeting offlineModeSeting = new OfflineModeSeting();

    /**
     * Only the picture theme and picture keyboard get their picture defaults here; every other
     * member keeps what its own constructor sets until setDefault is called.
     */
    public ViewerSetting() {
        picTheme.setPicDefault();
        picKeyboard.setPicDefault();
    }

    /**
     * Resets each option group in turn; pluginSetting and offlineModeSeting are not touched.
     * initTxtTheme runs last, so the text font and page gaps end up scaled by scale.
     */
    public void setDefault(float scale) {
        globSetting.setDefault();
        workArea.setDefault();
        infoArea.setDefault();
        mediaSetting.setDefault();

        txtSetting.setDefault();
        txtTypeset.setDefault();
        toolbar.setDefault();
        txtKeyboard.setTxtDefault();
        txtGesture.setDefault();
        txtTheme.setTextDefault();
        txtDayTimeTheme.setThemeTemplate(4);
        txtNeightTheme.setThemeTemplate(3);

        picSetting.setPicDefault();
        picSlidePlaySetting.setDefault();
        picKeyboard.setPicDefault();
        picTheme.setPicDefault();

        htmlSetting.setDefault();

        updateSetting.setDefault();

        initTxtTheme(scale);
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    /**
     * initDefThemePadding and setTextDefault run first, so the scaling below starts from the
     * values setTextDefault leaves rather than from earlier scaled ones. Adding 0.5f before the
     * int cast rounds to nearest: font size 10 at scale 1.25 gives 12.5 + 0.5 = 13.
     */
    public void initTxtTheme(float scale) {
        Theme.initDefThemePadding(scale);
        txtTheme.setTextDefault();

        txtTheme.font.size = (int) (txtTheme.font.size * scale + 0.5f);
        txtTheme.font.colGap = (int) (txtTheme.font.colGap * scale + 0.5f);
        txtTheme.font.rowGap = (int) (txtTheme.font.rowGap * scale + 0.5f);

        // Always scales from the bases 10 and 4 rather than from the current values.
        infoArea.infoFontSize = (int) (10 * scale + 0.5f);
        infoArea.infoAreaRowGap = (int) (4 * scale + 0.5f);

        // Gaps are copied from the theme padding only after it has been set up for this scale.
        workArea.pageHGap0 = txtTheme.padding.left;
        workArea.pageHGap1 = txtTheme.padding.right;
        workArea.pageVGap0 = txtTheme.padding.top;
        workArea.pageVGap1 = txtTheme.padding.bottom;
    }

    /**
     * init viewer setting
     *
     * @param rc rect
     */
    public void init(Rect rc) {
        // Stores the caller's Rect itself, so later changes to rc move the work area too.
        workArea.area = rc;
    }

    /**
     * init viewer setting
     *
     * @param width  width
     * @param height height
     */
    public void init(int left, int top, int width, int height) {
        // Width and height become right and bottom: (10, 20, 300, 400) gives the rect 10, 20, 310,
        // 420.
        workArea.area.init(left, top, left + width, top + height);
    }

    /**
     * compute text layout metrics
     *
     * @param rowsCols 0=text width aligned to the font width 1=rows
     */
    public void layout(int rowsCols[]) {
        TextFont vf = txtTheme.font;

        Rect txtArea = getTextArea(false);
        // Integer division rounds the width down to a whole number of font widths: width 325 with
        // font width 16 gives 325 / 16 = 20, times 16 = 320. getWidth() and getHeight() must not
        // be zero.
        int cols = txtArea.width() / vf.getWidth() * vf.getWidth();
        // One row gap is added before dividing: height 470, rowGap 4 and font height 24 give 474 /
        // 24 = 19 rows.
        int rows = (txtArea.height() + vf.rowGap) / vf.getHeight();

        rowsCols[0] = cols;
        rowsCols[1] = rows;
    }

    /**
     * 获取当前主题样式
     */
    public Theme getCurTheme() {
        // The clone's padding is replaced by the current work area gaps, so the returned theme
        // reflects the page margins actually in use.
        Theme theme = (Theme) txtTheme.clone();
        theme.padding.left = workArea.pageHGap0;
        theme.padding.right = workArea.pageHGap1;
        theme.padding.top = workArea.pageVGap0;
        theme.padding.bottom = workArea.pageVGap1;
        return theme;
    }

    /**
     * apply theme style
     */
    public void applyTheme(Theme theme, boolean keepFont) {
        if (theme == null) {
            return;
        }

        // With keepFont false the incoming theme object itself is changed to take the current font
        // size, gaps and name; the theme is then stored by reference, not copied.
        if (!keepFont) {
            theme.font.size = this.txtTheme.font.size;
            theme.font.colGap = this.txtTheme.font.colGap;
            theme.font.rowGap = this.txtTheme.font.rowGap;
            theme.font.name = this.txtTheme.font.name;
        }

        this.txtTheme = theme;
        workArea.pageHGap0 = this.txtTheme.padding.left;
        workArea.pageHGap1 = this.txtTheme.padding.right;
        workArea.pageVGap0 = this.txtTheme.padding.top;
        workArea.pageVGap1 = this.txtTheme.padding.bottom;
    }

    public boolean changeLayout(ViewerSetting vc) {
        // All differences are checked before any value is copied below; after copying, the two
        // settings would compare equal and no recalculation would be reported.
        boolean recalc = globSetting.needRecalcPage(vc.globSetting);
        recalc = txtTheme.font.needRecalcPage(vc.txtTheme.font) || workArea.needRecalcPage(vc.workArea) || infoArea.needRecalcPage(vc.infoArea) || recalc;

        // Only font, background, global, text settings, info font size and the four page gaps are
        // copied; the work area rectangle is compared above but not copied.
        txtTheme.font.init(vc.txtTheme.font);
        txtTheme.bkg.init(vc.txtTheme.bkg);
        globSetting.init(vc.globSetting);
        txtSetting.init(vc.txtSetting);

        infoArea.infoFontSize = vc.infoArea.infoFontSize;

        workArea.pageHGap0 = vc.workArea.pageHGap0;
        workArea.pageHGap1 = vc.workArea.pageHGap1;
        workArea.pageVGap0 = vc.workArea.pageVGap0;
        workArea.pageVGap1 = vc.workArea.pageVGap1;

        return recalc;
    }

    public boolean isFullScreenMode() {
        return workArea.isFullScreen;
    }

    public boolean enableFullScreenMode(boolean isFullScreen) {
        workArea.isFullScreen = isFullScreen;
        return isFullScreen;
    }

    public boolean infoAreaIsVisible() {
        return txtSetting.showInfoInFullScreen && !txtTypeset.isVertical;
    }

    /**
     * @param x
     * @param y
     * @return {0，1，2，3}
     */
    public int infoAreaHitTest(int x, int y) {
        // Returns 0 when the info strip is hidden or the point is outside it, else 1, 2 or 3 for
        // the left, middle or right third.
        int res = 0;
        if (infoAreaIsVisible()) {
            Rect txtArea = getTextArea(true);

            // The band runs from just above the info strip (exclusive) down through the bottom
            // page gap (inclusive).
            int y0 = txtArea.bottom - infoArea.height();
            int y1 = txtArea.bottom + workArea.pageVGap1;

            if (y0 < y && y <= y1) {
                // With left 10 and right 310, w is 100, so x1 = 110 and x2 = 210; x = 110 gives 1
                // because the first test wins on a shared boundary.
                int w = txtArea.width() / 3;
                int x0 = txtArea.left;
                int x1 = txtArea.left + w;
                int x2 = txtArea.left + w + w;
                int x3 = txtArea.right;

                if (x0 <= x && x <= x1) {
                    res = 1;
                } else if (x1 <= x && x <= x2) {
                    res = 2;
                } else if (x2 <= x && x <= x3) {
                    res = 3;
                }
            }
        }
        return res;
    }

    /**
     * switch to normal mode
     */
    public void setNormalMode() {
        txtSetting.setNormalMode();
    }

    /**
     * get text area
     *
     * @param withInfoArea include info area
     */
    public Rect getTextArea(boolean withInfoArea) {
        // The returned Rect is the work area's reused scratch instance, rebuilt on each call, so
        // subtracting the info height does not pile up; callers must not keep it across calls.
        Rect rc = workArea.realWorkArea();
        if (infoAreaIsVisible() && !withInfoArea) {
            rc.bottom -= infoArea.height();
        }
        return rc;
    }


}
