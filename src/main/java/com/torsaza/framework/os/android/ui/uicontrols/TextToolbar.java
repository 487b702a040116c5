/*
 * Text-only toolbar built on AbsToolbar that inflates its item layout, gives each of its five
 * items a shared selector background, then lets the base class initialise. Items are reached by
 * index through getItem; initItem binds a label and stores a command id in the item's tag, and
 * setPressed and getPressedItem treat the selected state as a single-choice marker.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * 文本工具栏控件
 *
 *
 */
public class TextToolbar extends AbsToolbar {

    public TextToolbar(Context context) {
        this(context, null);
    }

    public TextToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context, attrs, defStyle);
    }

    /**
     * The layout is inflated before setSelector because setSelector reaches the items through
     * getItem.
     */
    protected void initUI(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ctrl_text_toolbar, this, true);
        setSelector(R.drawable.txt_toolbar_selector);
        super.initUI(context, attrs, defStyle);
    }

    /**
     * Fixed at five, so every loop here walks indexes 0 to 4.
     */
    public int getmaxItemCount() {
        return 5;
    }

    /**
     * Selects only the item at index and clears the rest; an index outside 0 to 4 clears all of
     * them.
     */
    public void setPressed(int index) {
        for (int i = 0; i < getmaxItemCount(); i++) {
            getItem(i).setSelected(index == i);
        }
        invalidate();
    }

    /**
     * Returns the lowest selected index, or -1 when none is selected.
     */
    public int getPressedItem() {
        for (int i = 0; i < getmaxItemCount(); i++) {
            if (getItem(i).isSelected())
                return i;
        }
        return -1;
    }

    public void setTextSize(float size) {
        for (int i = 0; i < getmaxItemCount(); i++) {
            ((TextView) getItem(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public void setSelector(int resource) {
        for (int i = 0; i < getmaxItemCount(); i++) {
            ((TextView) getItem(i)).setBackgroundResource(resource);
        }
    }

    public boolean initItem(int id, int textId, int cmdId) {
        return initItem(id, getContext().getString(textId), cmdId);
    }

    /**
     * A null text hides the item and clears its tag; a non-null text shows it, stores cmdId in the
     * tag and makes this toolbar its click and long-click listener. Returns false only when
     * getItem finds no item for id.
     */
    public boolean initItem(int id, String text, int cmdId) {
        boolean ret = false;
        boolean valid = text != null;
        View item = getItem(id);
        if (item != null) {
            ((TextView) item).setText(valid ? text : null);
            item.setVisibility(valid ? VISIBLE : GONE);
            item.setTag(valid ? cmdId : null);
            if (valid) {
                item.setOnClickListener(this);
                item.setOnLongClickListener(this);
            }
            ret = true;
        }
        return ret;
    }

    public void setTextColor(int color) {
        int maxItemCount = getmaxItemCount();
        // Unlike the other loops, this one skips indexes for which getItem returns null.
        for (int i = 0; i < maxItemCount; ++i) {
            TextView itemView = (TextView) getItem(i);
            if (itemView != null) {
                itemView.setTextColor(color);
            }
        }
    }
}
