package com.torsaza.framework.model.viewer.config;

/**
 * The reading font. A character cell is (size + colGap) wide and (size + rowGap) high. name is a
 * system face ("Default", "Serif", ...) or "file://" followed by the path of a font file.
 */
public final class TextFont implements Cloneable {
    public static final String FILE_PREFIX = "file://";
    public static final int DEF_SIZE = 18;
    public static final int DEF_ROW_GAP = 6;

    public int size;
    public int rowGap;
    public int colGap;
    public String name;
    public boolean isBold;
    public boolean withShadow;
    public int color;

    public TextFont() {
        setDefault();
    }

    public void setDefault() {
        size = DEF_SIZE;
        rowGap = DEF_ROW_GAP;
        colGap = 0;
        name = "Default";
        isBold = false;
        withShadow = false;
        color = 0xFF222222;
    }

    public int getWidth() {
        return size + colGap;
    }

    public int getHeight() {
        return size + rowGap;
    }

    public boolean isSystemFont() {
        return name == null || !name.startsWith(FILE_PREFIX);
    }

    /** Size, gaps, face and weight change where lines break; colour and shadow do not. */
    public boolean needRecalcPage(TextFont f) {
        return size != f.size || rowGap != f.rowGap || colGap != f.colGap || isBold != f.isBold
                || (name == null ? f.name != null : !name.equals(f.name));
    }

    /** Keeps the size within ViewerSetting.Constant.MIN_FONT_SIZE..THE_MAX_FONT_SIZE. */
    public void changeFontSize(int newSize) {
        if (newSize < ViewerSetting.Constant.MIN_FONT_SIZE) {
            newSize = ViewerSetting.Constant.MIN_FONT_SIZE;
        } else if (newSize > ViewerSetting.Constant.THE_MAX_FONT_SIZE) {
            newSize = ViewerSetting.Constant.THE_MAX_FONT_SIZE;
        }
        size = newSize;
    }

    public void init(TextFont src) {
        size = src.size;
        rowGap = src.rowGap;
        colGap = src.colGap;
        name = src.name;
        isBold = src.isBold;
        withShadow = src.withShadow;
        color = src.color;
    }

    @Override
    public Object clone() {
        TextFont o = new TextFont();
        o.init(this);
        return o;
    }
}
