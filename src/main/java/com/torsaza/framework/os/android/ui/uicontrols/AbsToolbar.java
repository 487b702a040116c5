/*
 * Base for a row of up to five toolbar items with fixed ids; subclasses lay the items out and cap
 * how many count through getmaxItemCount. When an item's click listener is this toolbar, onClick
 * and onLongClick forward the item id to performClick or performLongClick. Those look the item up
 * again and hand it to the toolbar-level listener, and a normal click also plays a click sound.
 * The index helpers map an index from 0 to 4 to an item through getItem and skip items the layout
 * lacks. show and hide run an animation and switch visibility.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;

public abstract class AbsToolbar extends LinearLayout implements
        View.OnClickListener, View.OnLongClickListener {
    /** 工具栏各控件ID */
    public static int[] ItemIds = { R.id.toolbar_item1, R.id.toolbar_item2,
            R.id.toolbar_item3, R.id.toolbar_item4, R.id.toolbar_item5 };
    /**
     * Toolbar-level listeners; they receive the tapped item view, not the toolbar.
     */
    private OnToolbarItemClickListener clickListener;
    private OnToolbarItemLongClickListener longClickListener;
    /**
     * Last background resource passed to setSelector.
     */
    protected int selectorId;

    public AbsToolbar(Context context) {
        this(context, null);
    }

    /**
     * 构造函数
     *
     * @param attrs in xml
     */
    public AbsToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * Empty hook that none of the constructors shown call.
     */
    protected void initUI(Context context, AttributeSet attrs, int defStyle) {

    }

    /**
     * 得到传入View的索引ID
     */
    public int findViewIndex(View v) {
        if (v != null) {
            for (int i = 0; i < AbsToolbar.ItemIds.length; i++) {
                // Indices at or past the subclass cap count as absent, so with a cap of 3 the
                // fourth item's id returns -1.
                if (i >= this.getmaxItemCount()) {
                    break;
                }
                if (AbsToolbar.ItemIds[i] == v.getId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 得到指定索引的item
     *
     * @param idx
     *            索引
     */
    public View getItem(int idx) {
        View item = null;
        // An index outside 0 to 4 matches no case and returns null, as does an item the layout
        // lacks.
        try {
            switch (idx) {
                case 0:
                    item = findViewById(R.id.toolbar_item1);
                    break;
                case 1:
                    item = findViewById(R.id.toolbar_item2);
                    break;
                case 2:
                    item = findViewById(R.id.toolbar_item3);
                    break;
                case 3:
                    item = findViewById(R.id.toolbar_item4);
                    break;
                case 4:
                    item = findViewById(R.id.toolbar_item5);
                    break;
            }
        } catch (Exception e) {
        }
        return item;
    }

    /**
     * 让指定索引的控件使能
     */
    public void setEnable(int idx, boolean enable) {
        View item = getItem(idx);
        if (item != null) {
            item.setEnabled(enable);
        }
    }

    /**
     * 设置指定索引item的可见性
     */
    public void setVisiblity(int idx, int visiblity) {
        View item = getItem(idx);
        if (item != null) {
            item.setVisibility(visiblity);
        }
    }

    public abstract int getmaxItemCount();

    /**
     * 设置点击事件
     */
    public void setOnClickListener(OnToolbarItemClickListener l) {
        // Overloads View's setter with a different listener type, and also makes the toolbar
        // clickable.
        if (!isClickable()) {
            setClickable(true);
        }
        clickListener = l;
    }

    /**
     * Takes an item id, not an index. With no listener it returns false and plays no sound.
     */
    public boolean performClick(int id) {
        boolean handled = false;
        if (clickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            clickListener.onClick(findViewById(id));
            handled = true;
        }
        return handled;
    }

    /**
     * 设置长按事件
     */
    public void setOnLongClickListener(OnToolbarItemLongClickListener l) {
        longClickListener = l;
    }

    /**
     * Unlike performClick, this plays no sound.
     */
    public boolean performLongClick(int id) {
        boolean handled = false;
        if (longClickListener != null) {
            longClickListener.onLongClick(findViewById(id));
            handled = true;
        }
        return handled;
    }

    public void show(int animId) {
        Animation animIn = AnimationUtils.loadAnimation(getContext(), animId);
        if (animIn != null) {
            this.startAnimation(animIn);
        }
        // Visibility changes right after the animation starts, so for hide GONE takes effect at
        // once.
        this.setVisibility(View.VISIBLE);
    }

    public void hide(int animId) {
        Animation animOut = AnimationUtils.loadAnimation(getContext(), animId);
        if (animOut != null) {
            this.startAnimation(animOut);
        }
        this.setVisibility(View.GONE);
    }

    public void setSelector(int id) {
        // Items at or past getmaxItemCount keep their old background.
        for (int i = 0; i < this.getmaxItemCount(); i++) {
            View item = getItem(i);
            if (item != null) {
                item.setBackgroundResource(id);
            }
        }
        selectorId = id;
    }

    /**
     * 改变所有控件的布局方向
     *
     * @param gravity
     *            方向常量
     */
    public void changeGravity(int gravity) {
        for (int i = 0; i < this.getmaxItemCount(); i++) {
            View item = this.getItem(i);
            if (item != null) {
                LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) item
                        .getLayoutParams();
                if (cp != null) {
                    cp.gravity = gravity;
                    // Setting the params again makes the changed gravity take effect.
                    item.setLayoutParams(cp);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids other than the five item ids are ignored.
        switch (v.getId()) {
            case R.id.toolbar_item1:
            case R.id.toolbar_item2:
            case R.id.toolbar_item3:
            case R.id.toolbar_item4:
            case R.id.toolbar_item5:
                performClick(v.getId());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_item1:
            case R.id.toolbar_item2:
            case R.id.toolbar_item3:
            case R.id.toolbar_item4:
            case R.id.toolbar_item5:
                performLongClick(v.getId());
        }
        // Reports every long press as consumed, even with no listener, so no normal click follows
        // it.
        return true;
    }
}
