/*
 * A single-line text view that draws its own scrolling ad ticker. Each message slides up from
 * below the view, then scrolls left until its end is inside the view, pauses, and is replaced by
 * the next message. setItems stores the ad set and starts the cycle, while OnDataChange picks the
 * next text and init measures it and resets the drawing coordinates. onDraw moves the text half a
 * pixel per frame and keeps calling invalidate, then posts a delayed restart through the handler
 * once the message is done. A click reports the index of the message currently shown.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;

public class CScrollTextView extends TextView implements View.OnClickListener {
    public static final String TAG = CScrollTextView.class.getSimpleName();
    /**
     * Delay between the end of one message's scroll and the start of the next; static, so it is
     * shared by every instance.
     */
    protected static int SCROLL_PAUSE_TIME = 5000;// 5000ms 滚动暂停时间
    private float m_textLength = 0f; // 文本长度
    private float m_viewWidth = 0f; // view的宽度
    /**
     * Grows by 0.5 per frame while scrolling sideways; how far it exceeds m_textLength is the
     * distance the text has moved left.
     */
    private float m_step = 0f; // 文字的横坐标
    private float m_yPos = 0f; // 文字的纵坐标
    /**
     * Vertical slide-in progress: text is drawn h minus this value below its resting baseline,
     * rising as it grows from 0 to the view height.
     */
    private float m_yOffset = 0f;
    /**
     * Set equal to m_textLength in init, so the drawing x equals the left padding while m_step
     * still equals m_textLength.
     */
    private float m_view_plus_text_length = 0f;
    /**
     * onDraw animates only while this is true; it is cleared when a message finishes so the frame
     * loop stops during the pause.
     */
    public boolean m_bisStarting = false; // 是否开始滚动
    private Paint m_paint = null; // 绘图样式
    private String m_strText = ""; // 文字内容
    private Handler m_handler = new Handler();
    public boolean m_bScrolled = false; // 滚动停留
    private NBSAdInfoSet m_Info = null;
    /**
     * Index of the next ad to show; after each pick it points one past the ad on screen.
     */
    private int m_current = 0;
    private OnItemClickListener listener;

    public static interface OnItemClickListener {
        public abstract void onItemClick(View view, int index);
    }

    public CScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public CScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CScrollTextView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        this.setOnClickListener(this);
        this.setLines(1);
    }

    /**
     * Must run after m_strText is set. Width comes from the view, with a fallback to the display
     * width when the view is not laid out yet (width 0) and a window manager is given. Both
     * offsets are reset so the next frame draws the text below the view at the left padding.
     */
    public void init(WindowManager wm) {
        m_paint = getPaint(); // 得到画笔
        if (m_strText == null)
            m_strText = "";
        m_textLength = m_paint.measureText(m_strText); // 得到text长度
        m_viewWidth = this.getWidth(); // 得到控件宽度
        if (m_viewWidth == 0)
            if (wm != null) {
                m_viewWidth = wm.getDefaultDisplay().getWidth();
            }
        m_step = m_textLength; // 未开始滚动时处于文本的起始位置。
        m_view_plus_text_length = m_textLength;
        // Baseline from the top: text size plus top padding plus the paint's descent.
        m_yPos = getTextSize() + getPaddingTop() + m_paint.descent(); // 纵坐标。
        m_yOffset = 0f;
    }

    /**
     * Only the horizontal position and the running flag are saved; the text, vertical offset and
     * ad index are not.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.m_stepvalue = m_step;
        ss.m_bStarting = m_bisStarting;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            m_step = ss.m_stepvalue;
            m_bisStarting = ss.m_bStarting;
        }
    }

    public void startScroll() {
        m_bisStarting = true;
        m_bScrolled = false;
        this.invalidate(); // 重绘界面，onDraw方法也被重新调用。
    }

    public void stopScroll() {
        m_bisStarting = false;
        m_bScrolled = false;
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn or animated until init has taken the paint, which first happens in
        // setItems.
        if (m_paint == null)
            return;
        float h = getHeight();
        float padLeft = getPaddingLeft();
        m_paint.setFlags(0);
        m_paint.setAntiAlias(true);
        // x is m_textLength minus m_step plus the left padding, so the text starts at the padding
        // and moves left as m_step grows; y starts one view height below the baseline.
        canvas.drawText(m_strText, m_view_plus_text_length - m_step + padLeft, m_yPos + h - m_yOffset, m_paint); // 画出文本
        canvas.save();
        if (m_bisStarting) {
            // The vertical slide finishes first; sideways scrolling begins only once m_yOffset
            // reaches h.
            if (m_yOffset < h) {
                m_yOffset += 0.5f;
            } else {
                m_step += 0.5f;
            }
            // 判断文本是否已经全部滚动完毕。并且view可见
            if (m_step - m_view_plus_text_length > padLeft + (m_textLength - m_viewWidth) && m_yOffset >= h) {
                m_bScrolled = true;
                m_bisStarting = false;
                // After the pause, the runnable resets both offsets, loads the next message and
                // restarts scrolling.
                m_handler.postDelayed(new Runnable() {
                    public void run() {
                        m_step = m_textLength;
                        m_yOffset = 0f;
                        OnDataChange();
                        startScroll();
                    }
                }, SCROLL_PAUSE_TIME);// 5000ms 滚动暂停
            }
            // Requesting another redraw keeps the animation running until m_bisStarting is
            // cleared.
            invalidate();
        }
    }

    public void setItems(NBSAdInfoSet data) {
        m_Info = data;
        OnDataChange();
        startScroll();
        invalidate();
    }

    private void OnDataChange() {
        m_strText = setNextRollInfo();
        // The context is cast to Activity to supply the window manager used for the width
        // fallback.
        init(((Activity) this.getContext()).getWindowManager());
    }

    /**
     * Cycles through the ads, and the modulo keeps the index valid if the set shrank; with 3 ads
     * the shown indexes go 0, 1, 2, 0. With no ads the fixed default text is returned and the
     * index is left unchanged.
     */
    private String setNextRollInfo() {
        String strRet = "欢迎使用开卷有益!";
        if (m_Info != null && m_Info.size() > 0) {
            m_current %= m_Info.size();
            strRet = ((NBSAdInfo) m_Info.get(m_current)).extra;
            m_current++;
        }
        return strRet;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // m_current minus 1 is the index of the message on screen; with 3 ads, after index 2
            // is picked m_current is 3, so a click reports 2; with no ads it reports -1.
            listener.onItemClick(this, m_current - 1);
        }
    }

    public OnItemClickListener getOnItemClickListener() {
        return listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Carries the scroll position and running flag across state saves; the flag is written as a
     * one-element boolean array and then the float.
     */
    public static class SavedState extends BaseSavedState {
        public float m_stepvalue = 0f; // 文字的横坐标
        public boolean m_bStarting = false; // 是否开始滚动

        /**
         * Reads back in the same order writeToParcel wrote after the superclass state: the flag
         * array first, then the position.
         */
        private SavedState(Parcel in) {
            super(in);
            boolean[] booleanViolation = new boolean[1];
            in.readBooleanArray(booleanViolation);
            if (booleanViolation != null && booleanViolation.length > 0) {
                m_bStarting = booleanViolation[0];
            }
            m_stepvalue = in.readFloat();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[] { m_bStarting });
            out.writeFloat(m_stepvalue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
