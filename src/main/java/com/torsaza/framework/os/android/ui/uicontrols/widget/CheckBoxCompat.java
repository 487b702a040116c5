/*
 * A checkbox that remembers the button drawable it was given, so that the left padding reported
 * for its text can be widened to clear that drawable.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 复选框：换了按钮图片（setButtonDrawable）后，文字仍从按钮图片的右边开始，不与图片重叠。
 */
public class CheckBoxCompat extends CheckBox {
    private Drawable buttonDrawable;

    public CheckBoxCompat(Context context) {
        super(context);
    }

    public CheckBoxCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        super.setButtonDrawable(d);
        // Kept only so that getCompoundPaddingLeft can read the drawable's width.
        buttonDrawable = d;
    }

    @Override
    public int getCompoundPaddingLeft() {
        int padding = super.getCompoundPaddingLeft();
        // With no drawable the framework value is used unchanged. Otherwise the larger value wins:
        // left padding 4 and a 32-wide image give at least 36, so the text starts right of the
        // image.
        if (buttonDrawable != null) {
            padding = Math.max(padding, getPaddingLeft() + buttonDrawable.getIntrinsicWidth());
        }
        return padding;
    }
}
