package com.torsaza.framework.model.viewer.config;

/**
 * Text reading mode. settingScrollMode is what the user chose for auto scrolling; curScrollMode
 * is the mode in force (NORMAL while the user turns pages). Modes: 1 pixel scroll, 2 whole
 * pages, 3 line by line, 4 finger drag ("paper"), 5 drop. waitTime is the step delay (pixel and
 * drop: waitTime + 20 ms, pages and lines: waitTime * 50 ms), scrollPixels the pixels per step.
 */
public final class TextNormalSetting {
    public static final int SM_NORMAL = 0;
    public static final int SM_PIXEL = 1;
    public static final int SM_PAGE = 2;
    public static final int SM_LINE = 3;
    public static final int SM_DRAG = 4;
    public static final int SM_DROP = 5;

    public static final class ScrollMode {
        public int scrollMode;
        public int scrollPixels;
        public int waitTime;

        public void init(ScrollMode src) {
            scrollMode = src.scrollMode;
            scrollPixels = src.scrollPixels;
            waitTime = src.waitTime;
        }
    }

    public ScrollMode curScrollMode = new ScrollMode();
    public ScrollMode settingScrollMode = new ScrollMode();
    /** Pixels the first shown line is moved up by while scrolling by pixels. */
    public int curRowOffset;
    public boolean showInfoInFullScreen;
    public boolean autoNextFile;
    public boolean isSearchFromBegin;
    public boolean enableSaveLastLine;
    private boolean pauseScroll;

    public TextNormalSetting() {
        setDefault();
    }

    public void setDefault() {
        settingScrollMode.scrollMode = SM_PIXEL;
        settingScrollMode.scrollPixels = 2;
        settingScrollMode.waitTime = 3;
        curScrollMode.init(settingScrollMode);
        curScrollMode.scrollMode = SM_NORMAL;
        curRowOffset = 0;
        showInfoInFullScreen = true;
        autoNextFile = false;
        isSearchFromBegin = false;
        enableSaveLastLine = false;
        pauseScroll = false;
    }

    public void init(TextNormalSetting src) {
        curScrollMode.init(src.curScrollMode);
        settingScrollMode.init(src.settingScrollMode);
        curRowOffset = src.curRowOffset;
        showInfoInFullScreen = src.showInfoInFullScreen;
        autoNextFile = src.autoNextFile;
        isSearchFromBegin = src.isSearchFromBegin;
        enableSaveLastLine = src.enableSaveLastLine;
    }

    public int getCurRowOffset() {
        return isNormalMode() ? 0 : curRowOffset;
    }

    public boolean isNormalMode() {
        return curScrollMode.scrollMode == SM_NORMAL;
    }

    public boolean isDragPageMode() {
        return curScrollMode.scrollMode == SM_DRAG;
    }

    /** Any mode that moves the text by itself. */
    public boolean isAutoScrollMode() {
        return !isNormalMode() && !isDragPageMode();
    }

    /** The auto modes that step by pixels. */
    public boolean isAutoScrollPixelMode() {
        return isScrollPixelMode() || isScrollDropMode();
    }

    public boolean isScrollPageMode() {
        return curScrollMode.scrollMode == SM_PAGE;
    }

    public boolean isScrollLineMode() {
        return curScrollMode.scrollMode == SM_LINE;
    }

    public boolean isScrollPixelMode() {
        return curScrollMode.scrollMode == SM_PIXEL;
    }

    public boolean isScrollDropMode() {
        return curScrollMode.scrollMode == SM_DROP;
    }

    public boolean isEnableSaveLastLine() {
        return enableSaveLastLine;
    }

    public void setNormalMode() {
        curScrollMode.scrollMode = SM_NORMAL;
        pauseScroll = false;
    }

    public void setDragPageMode() {
        curScrollMode.init(settingScrollMode);
        curScrollMode.scrollMode = SM_DRAG;
        curRowOffset = 0;
        pauseScroll = false;
    }

    /** Takes the chosen mode; a chosen NORMAL or DRAG falls back to pixel scrolling. */
    public void startScroll() {
        curScrollMode.init(settingScrollMode);
        if (curScrollMode.scrollMode == SM_NORMAL || curScrollMode.scrollMode == SM_DRAG) {
            curScrollMode.scrollMode = SM_PIXEL;
        }
        curRowOffset = 0;
        pauseScroll = false;
    }

    public void pauseScrollScreen(boolean pause) {
        pauseScroll = pause;
    }

    public boolean isPauseScrollScreen() {
        return pauseScroll;
    }
}
