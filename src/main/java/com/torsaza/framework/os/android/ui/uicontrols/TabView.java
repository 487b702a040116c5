/*
 * Builds a vertical control that inflates a layout holding a ViewFlipper and four title buttons,
 * and switches among up to four pages with slide animations. Pages are appended with addTabView,
 * which titles the button whose slot matches the new page count. Button clicks and setCurTab both
 * go through switchTabView, which picks the slide direction, restyles the buttons by page count
 * and marks the selected one. When a name is set with enableRecordLastPos, each chosen index is
 * stored under that name in a map shared by all instances, and setCurTab() can restore it later.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.torsaza.framework.hd.R;

import java.util.HashMap;

/**
 * 该控件主要用于实现TabView的功能，支持最多4个TabView的切换
 *
 */
public class TabView extends LinearLayout implements View.OnClickListener{
    public static final int MAX_TAB_VIEW_COUNT = 4;
    /**
     * Static, so a remembered index outlives any single TabView and is shared by name across
     * instances.
     */
    private static final HashMap<String, Integer> TAB_POS_RECORDER = new HashMap<String, Integer>();
    protected ViewFlipper flipper;
    protected Button      left;
    protected Button      mid;
    protected Button      mid2;
    protected Button      right;
    /**
     * Key into TAB_POS_RECORDER; while null, positions are neither recorded nor restored.
     */
    private String        lastPosName;

    public TabView(Context context) {
        super(context);
        initUI(context);
    }

    /**
     * Runs from the constructor and must precede every other call: it inflates the layout into
     * this view and fills the flipper and button fields that the rest of the class uses without
     * null checks.
     */
    protected void initUI(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ctrl_tab_view, this, true);
        setOrientation(VERTICAL);
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        left    = (Button)findViewById(R.id.left_title);
        mid     = (Button)findViewById(R.id.mid_title);
        mid2    = (Button)findViewById(R.id.mid_title2);
        right   = (Button)findViewById(R.id.right_title);
        left.setOnClickListener(this);
        mid.setOnClickListener(this);
        mid2.setOnClickListener(this);
        right.setOnClickListener(this);
    }

    public View addTabView(int resource, String title) {
        View view   = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, null);
        return addTabView(view, null, title);
    }

    public View addTabView(View view, String title) {
        return addTabView(view, null, title);
    }

    /**
     * Returns the added view, or null once four pages exist; a null view is returned unchanged and
     * nothing is added. Missing params default to filling the parent, and 5 pixels are added to
     * each side of the view's own padding.
     */
    public View addTabView(View view, ViewGroup.LayoutParams params, String title) {
        if (getTabViewCount() >= MAX_TAB_VIEW_COUNT) {
            view = null;
        } else if (flipper != null && view != null) {
            if (params == null) {
                params = new ViewGroup.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
            }
            view.setPadding(
                    view.getPaddingLeft() + 5,
                    view.getPaddingTop() + 5,
                    view.getPaddingRight() + 5,
                    view.getPaddingBottom() + 5
            );
            flipper.addView(view, params);
            Button[] btns = { left, mid, mid2, right };
            // After the add, the child count is the new page's 1-based position, so the first page
            // titles left (index 0) and the third titles mid2 (index 2).
            btns[getTabViewCount() - 1].setText(title);
        }
        return view;
    }
    public int getTabViewCount()
    {
        return flipper.getChildCount();
    }
    /**
     * Moving to a higher index slides leftwards, to a lower index rightwards; no flip happens when
     * index is already shown. Backgrounds then follow the page count so the last visible button
     * gets the right-end style, e.g. with 3 pages mid gets the middle style and mid2
     * menu_right_title_selector.
     */
    public void switchTabView(int index) {
        if (flipper.getDisplayedChild() != index) {
            if (flipper.getDisplayedChild() < index) {
                flipper.setInAnimation(getContext(), R.anim.push_left_in);
                flipper.setOutAnimation(getContext(), R.anim.push_left_out);
            } else {
                flipper.setInAnimation(getContext(), R.anim.push_right_in);
                flipper.setOutAnimation(getContext(), R.anim.push_right_out);
            }
            flipper.setDisplayedChild(index);
        }
        switch(flipper.getChildCount()) {
            case 2 : mid.setBackgroundResource(R.drawable.menu_right_title_selector);break;
            case 3 :
                mid.setBackgroundResource(R.drawable.menu_mid_title_selector);
                mid2.setBackgroundResource(R.drawable.menu_right_title_selector);
                break;
            case 4 :
                mid.setBackgroundResource(R.drawable.menu_mid_title_selector);
                mid2.setBackgroundResource(R.drawable.menu_mid_title_selector);
                right.setBackgroundResource(R.drawable.menu_right_title_selector);
                break;
            // Covers one page or none: only the left button is restyled, with the dialog-top
            // background.
            default :
                left.setBackgroundResource(R.drawable.dlg_top);
                break;
        }

        // With a single page the left button is never shown as selected.
        left.setSelected(index == 0 && flipper.getChildCount() > 1);
        mid.setSelected(index == 1);
        mid2.setSelected(index == 2);
        right.setSelected(index == 3);
        // Recording happens on every switch, including the initial one from setCurTab, so the map
        // always holds the last index shown for this name.
        if(lastPosName != null)
        {
            TAB_POS_RECORDER.put(lastPosName, index);
        }
    }

    public void enableRecordLastPos(String posName) {
        lastPosName = posName;
    }

    /**
     * Maps the four title buttons to indexes 0 to 3.
     */
    public void onClick(View v) {
        int index = -1;
        if (v.getId() == R.id.left_title)
            index = 0;
        else if (v.getId() == R.id.mid_title)
            index = 1;
        else if (v.getId() == R.id.mid_title2)
            index = 2;
        else if (v.getId() == R.id.right_title)
            index = 3;
        switchTabView(index);
    }

    /**
     * Restores the index recorded under lastPosName when one exists, otherwise starts on the first
     * page.
     */
    public void setCurTab() {
        if (lastPosName != null && TAB_POS_RECORDER.containsKey(lastPosName)) {
            int pos = TAB_POS_RECORDER.get(lastPosName);
            flipper.setDisplayedChild(pos);
            setCurTab(pos);
        } else {
            setCurTab(0);
        }
    }

    /**
     * Shows only as many buttons as there are pages, e.g. two pages keeps mid visible and hides
     * mid2 and right, then switches to tabIndex.
     */
    public void setCurTab(int tabIndex) {
        int tabCount = getTabViewCount();
        right.setVisibility(tabCount >= 4 ? View.VISIBLE : View.GONE);
        mid2.setVisibility(tabCount >= 3 ? View.VISIBLE : View.GONE);
        mid.setVisibility(tabCount >= 2 ? View.VISIBLE : View.GONE);
        switchTabView(tabIndex);
    }

    /**
     * Loads animId, starts it on this whole view and makes the view visible; hide does the same
     * but ends by setting the view GONE.
     */
    public void show(int animId) {
        Animation ani = AnimationUtils.loadAnimation(getContext(), animId);
        if (ani != null)
            startAnimation(ani);
        setVisibility(View.VISIBLE);
    }

    public void hide(int animId) {
        Animation ani = AnimationUtils.loadAnimation(getContext(), animId);
        if (ani != null)
            startAnimation(ani);
        setVisibility(View.GONE);
    }
}
