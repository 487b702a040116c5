/*
 * Shows one image, either a bitmap or a drawable, with the view's padding around it. Each setter
 * clears the other source, so measuring and drawing always work from whichever was set last.
 * Bitmap mode turns paint smoothing off and drawable mode turns it on. Measuring sizes the view to
 * the content plus padding unless the parent gives an exact size or a limit. Drawing paints the
 * bitmap unscaled when it exactly fits the padded box, and otherwise stretches the bitmap or
 * drawable to fill that box.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 阴影效果 view
 */
public class BmpShadowView extends View {
    private Paint paint = new Paint();
    /**
     * After either setter runs, at most one of shadow and drawable is non-null.
     */
    private Bitmap shadow;
    private Drawable drawable;

    public BmpShadowView(Context context) {
        this(context, null, 0);
    }

    public BmpShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BmpShadowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Bitmap getBitmap() {
        return shadow;
    }

    public void setBitmap(int bitmapResId) {
        // Assumes the resource is a bitmap; any other drawable type makes this cast throw.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(bitmapResId);
        setBitmap(bd.getBitmap());
    }

    public void setBitmap(Bitmap shadow) {
        this.shadow = shadow;
        drawable = null;
        // paint is null after the view has been detached, so this guard lets setters run at any
        // time.
        if (paint != null) {
            // Bitmap mode draws pixels as they are, with no antialiasing, filtering or dithering.
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            paint.setDither(false);
        }
    }

    public void setDrawable(int resId) {
        // Any failure while loading the resource is ignored, and the view keeps its previous
        // content.
        try {
            setDrawable(getContext().getResources().getDrawable(resId));
        } catch (Error | Exception e) {
        }
    }

    public void setDrawable(Drawable drawable) {
        shadow = null;
        this.drawable = drawable;
        if (paint != null) {
            // Drawable mode turns on smoothing, because drawables are usually stretched to the
            // view's bounds.
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops every reference on detach; onDraw then returns early until a setter supplies new
        // content.
        drawable = null;
        shadow = null;
        paint = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (shadow != null) {
            // Scales the bitmap to the display density and adds padding, e.g. a 100 px bitmap with
            // 5 px padding on each side gives 110.
            int bmpW = shadow.getScaledWidth(dm);
            result = getPaddingLeft() + bmpW + getPaddingRight();
        } else if (drawable != null) {
            // A drawable contributes only its minimum width; padding is not added here.
            result = drawable.getMinimumWidth();
        }

        // An exact spec replaces the content size, and an AT_MOST spec clamps it, e.g. 110 under
        // AT_MOST 80 gives 80.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (shadow != null) {
            int bmpH = shadow.getScaledHeight(dm);
            result = getPaddingTop() + bmpH + getPaddingBottom();
        } else if (drawable != null) {
            // Height follows the same rules as width, using vertical padding.
            result = drawable.getMinimumHeight();
        }

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shadow == null && drawable == null) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // 控件可以操作宽高
        int measuredwidth = getWidth() - paddingLeft - paddingRight;
        int measuredheight = getHeight() - paddingTop - paddingBottom;
        // The padded content box; both scaled bitmaps and drawables are fitted to it.
        Rect bound = new Rect(paddingLeft, paddingTop, getWidth() - paddingRight,
                        getHeight() - paddingBottom);

        // Draws without scaling only when the content box matches the bitmap's size at the canvas
        // density, e.g. a 100x50 box for a 100x50 bitmap.
        if (shadow != null && measuredwidth == shadow.getScaledWidth(canvas)
                && measuredheight == shadow.getScaledHeight(canvas)) {
            // A recycled bitmap cannot be drawn, so it is skipped and nothing appears.
            if (shadow.isRecycled() == false)
                canvas.drawBitmap(shadow, getPaddingLeft(), getPaddingTop(), paint);
        } else if (shadow != null) {
            if (shadow.isRecycled() == false)
                canvas.drawBitmap(shadow, null, bound, paint);
        } else {
            // The drawable is resized to the padded box on every draw, so it follows layout
            // changes.
            drawable.setBounds(bound);
            drawable.draw(canvas);
        }
    }
}
