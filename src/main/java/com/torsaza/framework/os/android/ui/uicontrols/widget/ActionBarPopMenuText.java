/*
 * A text view with the same pop-menu behaviour as the image variant. A PopMenu made in init
 * receives items through setItems, and a press toggles that menu and then calls the stored click
 * listener. The press is taken on ACTION_DOWN in onTouchEvent, so the toggle happens as soon as
 * the finger touches. Only items, scale width and gravity are exposed here, not header buttons or
 * vertical placement.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ActionBarPopMenuText extends TextView {

    PopMenu mPopUplist;
    //是否直接调item设置
    private boolean mFillData = false;
    private Context mContext;
    /**
     * Stored so click can invoke the listener directly after the down event has been consumed.
     */
    private View.OnClickListener mClickListener;

    public ActionBarPopMenuText(Context context) {
        super(context);
        init(context);
    }

    public ActionBarPopMenuText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionBarPopMenuText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mPopUplist = new PopMenu(context);
    }

    public void setItems(final CharSequence[] sequence, final DialogInterface.OnClickListener listener) {
        if (mPopUplist != null) {
            mPopUplist.setItems(sequence, listener);
            mFillData = true;
        }
    }

    /**
     * Looks up each id's string in order and passes the array to the text overload, which is what
     * marks the menu as filled.
     */
    public void setItems(final int[] res, final DialogInterface.OnClickListener listener) {
        if (mPopUplist != null) {
            CharSequence[] sequence = new CharSequence[res.length];
            Resources r = mContext.getResources();
            for (int i = 0; i < res.length; i++) {
                sequence[i] = r.getString(res[i]);
            }
            setItems(sequence, listener);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        mClickListener = l;
    }

    /**
     * Returning true on ACTION_DOWN claims the gesture for this view; other actions go through
     * TextView's handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean m = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            click();
            m = true;

        } else {
            m = super.onTouchEvent(event);
        }
        return m;
    }

    //通过统一的click action实现所有点击事件的集成
    void click() {
        if (mFillData) {
            if (!mPopUplist.isShowing()) {
                showDialog();
            } else {
                closeDialog();
            }
        }
        if (mClickListener != null)
            mClickListener.onClick(this);

    }

    private void showDialog() {
        if (mPopUplist != null) {
            // The menu is created afresh before each showing and placed relative to this view.
            mPopUplist.create();
            mPopUplist.showMenuAt(this);
        }
    }

    private void closeDialog() {
        if (mPopUplist != null)
            mPopUplist.dismiss();
    }

    public void setScaleWidth(float scalex) {
        mPopUplist.setDropdownListScaleWidth(scalex);
    }

    public void setDropdownListGravity(int gravity) {
        mPopUplist.setDropdownListGravity(gravity);
    }


}
