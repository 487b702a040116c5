/*
 * Builds a vertical settings block: an optional header button at child index 0 carrying a title,
 * then, for each item, a thin divider followed by a clickable item button. setItems replaces every
 * child except the header, and setTitle creates the header once and afterwards only changes its
 * text. A single shared click handler turns the clicked button back into a position by counting
 * item buttons in child order, and reports that position and an id to the item listener.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;

@SuppressLint("NewApi")
public class SettingBlockView extends LinearLayout {
    private Button mHeaderButton;
    private String mTitle;
    private int[] mResIds;
    private String[] mItems;
    private AdapterView.OnItemClickListener mItemListener;

    public SettingBlockView(Context context) {
        super(context);
        init();
    }

    public SettingBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initalAttrs(attrs);
        init();
    }

    public SettingBlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initalAttrs(attrs);
        init();
    }

    /**
     * Reads only header_title; setTitle runs here, before init(), and adds the header as the first
     * child.
     */
    private void initalAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingBlockView);
        String title = a.getString(R.styleable.SettingBlockView_header_title);
        a.recycle();

        if (title != null) {
            setTitle(title);
        }
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.setting_block_view_bkg);
    }

    public void setTitle(String title) {
        mTitle = title;

        if (mHeaderButton == null) {
            mHeaderButton = createButton(mTitle, true);
            addView(mHeaderButton, 0);
        } else {
            mHeaderButton.setText(mTitle);
        }
    }

    /**
     * Header and item buttons differ in text colour, 13 versus 15 sp text and 35 versus 50 dp
     * height, and only items get the selector background, 12 dp side padding and a right-hand
     * arrow. Both share the click handler, which ignores the header.
     */
    private Button createButton(String title, boolean isTitleButton) {
        Button v = new Button(getContext());
        v.setBackgroundColor(Color.TRANSPARENT);
        v.setTextColor(isTitleButton ? Color.parseColor("#999999") : Color.parseColor("#31343b"));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTitleButton ? 13 : 15);
        v.setText(title);
        v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        v.setOnClickListener(onclickListener);

        if (!isTitleButton) {
            v.setBackgroundResource(R.drawable.ctrl_menudialog_list_item_selector);

            int paddingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
                    .getDisplayMetrics());
            v.setPadding(paddingInPx, 0, paddingInPx, 0);
            v.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.blank_bookshelf_arrow), null);
        }

        int heightPadding = isTitleButton ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                getResources().getDisplayMetrics()) : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, heightPadding);
        v.setLayoutParams(params);

        return v;
    }

    /**
     * Keeps the resource ids so a click reports the item's resource id rather than its position.
     */
    public void setItems(int[] itemResIds, AdapterView.OnItemClickListener listener) {
        mResIds = itemResIds;
        String[] items = new String[itemResIds.length];
        for (int i = 0; i < itemResIds.length; i++)
            items[i] = getResources().getString(itemResIds[i]);
        setItems(items, listener);
    }

    public void setItems(String[] items, AdapterView.OnItemClickListener listener) {
        // A null array leaves the current items and listener in place; an empty array removes the
        // items and adds none.
        if (items == null) {
            return;
        }

        mItems = items;
        mItemListener = listener;
        // remove old items
        if (getChildCount() > 0) {
            int startIndex = 0;
            // The header is kept only when it is child 0, where setTitle inserts it.
            if (getChildAt(0) == mHeaderButton) {
                startIndex = 1;
            }
            while (getChildCount() > startIndex) {
                removeViewAt(startIndex);
            }
        }

        for (int i = 0; i < items.length; i++) {
            View v = createLineView(i);
            addView(v);

            v = createButton(items[i], false);
            addView(v);
        }
    }

    private View createLineView(int pos) {
        View v = new View(getContext());
        v.setBackgroundColor(Color.parseColor("#eaeaea"));
        // The first divider, under the header, is 2 px thick and the rest 1 px; the 10 px margins
        // are raw pixels, not dp.
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, pos == 0 ? 2 : 1);
        params.leftMargin = 10;
        params.rightMargin = 10;
        v.setLayoutParams(params);
        return v;
    }

    private android.view.View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mHeaderButton)
                return;

            if (mItemListener != null) {
                // find position;
                int pos = 0;

                // Dividers and the header are skipped, so pos counts item buttons only: for
                // children header, line, A, line, B, a click on B gives pos 1.
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    if (getChildAt(i) == mHeaderButton)
                        continue;

                    if (!(getChildAt(i) instanceof Button))
                        continue;

                    // The adapter view argument is null; the id is mResIds[pos] when resource ids
                    // exist and cover pos, otherwise pos itself, so with ids {r0, r1} a click on B
                    // reports r1.
                    if (getChildAt(i) == v) {
                        mItemListener
                                .onItemClick(
                                        null,
                                        v,
                                        pos,
                                        (mResIds == null || mResIds.length - 1 < pos) ? pos : (long) mResIds[pos]);
                        break;
                    }

                    ++pos;
                }
            }
        }
    };
}
