/*
 * Shows a header at the full inner width, then places each adapter view in whichever column
 * currently ends highest. populate builds a child for every adapter item, not only the visible
 * ones, and it reruns when the adapter is set, changes or is invalidated, or when the header is
 * replaced. onMeasure sizes the children and adds up the content height. onLayout places the
 * children by the same column rule, and onTouchEvent drag-scrolls within that height.
 * mHeaderViewHeight and mItemTops are package-visible state that measuring, layout and scrolling
 * keep current.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically scrolling grid of an adapter's views of differing heights: an optional header on
 * top, then each item in the column that ends highest. Base of StaggeredGridViewExpand2, which
 * hooks obtainView.
 */
public class StaggeredGridView extends ViewGroup {
    private ListAdapter mAdapter;
    private int mColumnCount = 2;
    private View mHeaderView;
    /** Top of the first item of each column, in view coordinates (the scroll taken off). */
    int[] mItemTops = new int[mColumnCount];
    /** Height of the header view, 0 without one. */
    int mHeaderViewHeight;
    /**
     * Set by onMeasure. It bounds how far onTouchEvent may scroll.
     */
    private int mContentHeight;
    /**
     * The Y of the last touch event, so each move scrolls by the distance the finger moved since
     * then.
     */
    private float mLastY;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregisters the observer from the old adapter, so that adapter's changes no longer
        // rebuild this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setColumnCount(int count) {
        // Clamped to at least 1, so the column width divisions never divide by zero. mItemTops is
        // resized to match and is filled on the next layout.
        mColumnCount = Math.max(1, count);
        mItemTops = new int[mColumnCount];
        requestLayout();
    }

    public void setHeaderView(View header) {
        removeViewInLayout(mHeaderView);
        mHeaderView = header;
        populate();
    }

    /** The view of item position, made from viewToRecycle when the adapter reuses it. */
    View obtainView(int position, View viewToRecycle, boolean shouldShowSelector) {
        View view = mAdapter.getView(position, viewToRecycle, this);
        if (!shouldShowSelector) {
            view.setSelected(false);
        }
        return view;
    }

    /** Rebuilds the children from the adapter, handing the old item views back for reuse. */
    private void populate() {
        List<View> old = new ArrayList<View>();
        // The header is left out so it is re-added first and is never handed to the adapter as an
        // item view.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeaderView) {
                old.add(getChildAt(i));
            }
        }
        removeAllViewsInLayout();
        if (mHeaderView != null) {
            addViewInLayout(mHeaderView, -1, generateDefaultLayoutParams(), true);
        }
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // Reuse is by index: item i gets the view that was the i-th item child before. Any old
            // views past the new count are dropped.
            View child = obtainView(i, i < old.size() ? old.get(i) : null, false);
            LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        // Integer division leaves any remainder unused at the right edge: an inner width of 1001
        // with 2 columns gives two columns of 500.
        int colWidth = inner / mColumnCount;
        int[] bottoms = new int[mColumnCount];
        mHeaderViewHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean header = child == mHeaderView;
            // The header is measured at the full inner width and each item at the column width.
            // Heights are left unconstrained, so each child takes its natural height.
            child.measure(MeasureSpec.makeMeasureSpec(header ? inner : colWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (header) {
                mHeaderViewHeight = child.getMeasuredHeight();
            } else {
                // Columns are assigned in the same order as in onLayout, so the totals match the
                // real placement. For example, items of height 100, 60 and 80 in 2 columns give
                // bottoms of 100 and 60, then 100 and 140, so the content is the header plus 140
                // plus the padding.
                int col = shortest(bottoms);
                bottoms[col] += child.getMeasuredHeight();
            }
        }
        mContentHeight = mHeaderViewHeight + bottoms[tallest(bottoms)] + getPaddingTop() + getPaddingBottom();
        // The content height is used only when the parent leaves the height unspecified. An
        // EXACTLY or AT_MOST spec uses the size it was given.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? mContentHeight : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int colWidth = (r - l - getPaddingLeft() - getPaddingRight()) / mColumnCount;
        int[] bottoms = new int[mColumnCount];
        for (int c = 0; c < mColumnCount; c++) {
            // Every column starts below the header. mItemTops holds the same tops with the current
            // scroll taken off.
            bottoms[c] = getPaddingTop() + mHeaderViewHeight;
            mItemTops[c] = bottoms[c] - getScrollY();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mHeaderView) {
                child.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(),
                        getPaddingTop() + mHeaderViewHeight);
                continue;
            }
            // On a tie the lowest-index column wins, because shortest only switches on a strictly
            // smaller bottom.
            int col = shortest(bottoms);
            int left = getPaddingLeft() + col * colWidth;
            child.layout(left, bottoms[col], left + colWidth, bottoms[col] + child.getMeasuredHeight());
            bottoms[col] += child.getMeasuredHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                // Consuming the down event is what lets the later move events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The scroll is kept between 0 and the content height minus the view height. With
                // content of 1500 and a height of 1000, a 30 px drag upward from a scroll of 490
                // stops at 500.
                int max = Math.max(0, mContentHeight - getHeight());
                int y = Math.max(0, Math.min(max, getScrollY() + (int) (mLastY - ev.getY())));
                mLastY = ev.getY();
                scrollTo(0, y);
                for (int c = 0; c < mColumnCount; c++) {
                    // All columns share one top, since every column starts directly below the
                    // header.
                    mItemTops[c] = getPaddingTop() + mHeaderViewHeight - y;
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private static int shortest(int[] bottoms) {
        int best = 0;
        for (int c = 1; c < bottoms.length; c++) {
            if (bottoms[c] < bottoms[best]) {
                best = c;
            }
        }
        return best;
    }

    private static int tallest(int[] bottoms) {
        int best = 0;
        for (int c = 1; c < bottoms.length; c++) {
            if (bottoms[c] > bottoms[best]) {
                best = c;
            }
        }
        return best;
    }
}
