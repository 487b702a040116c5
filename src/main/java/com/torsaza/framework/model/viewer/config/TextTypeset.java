package com.torsaza.framework.model.viewer.config;

/**
 * Text layout. zipBlankCount: -1 keeps blank lines, 0 drops them, 1 leaves one blank line at a
 * paragraph break. chineseCovertMode: 0 as written, 1 shown as simplified Chinese.
 */
public final class TextTypeset {
    public int zipBlankCount;
    public boolean isFirstLineIndent;
    public boolean isWordBreak;
    public boolean isVertical;
    public boolean isSmartEnter;
    public int chineseCovertMode;

    public TextTypeset() {
        setDefault();
    }

    public void setDefault() {
        zipBlankCount = 0;
        isFirstLineIndent = true;
        isWordBreak = true;
        isVertical = false;
        isSmartEnter = false;
        chineseCovertMode = 0;
    }
}
