/*
 * Describes the rectangle the viewer draws into, four page gaps that inset it, and the full-screen
 * flag. realWorkArea turns the rectangle and gaps into the inner text area using one scratch Rect
 * that it reuses. hitTestH and hitTestV split the rectangle into bands at 35% and 65% of its size,
 * and gestureTest compares the bands of a stroke's start and end points to name its direction.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Rect;

public final class WorkArea implements Cloneable {
    public static final int NONE = 0;
    public static final int TOP = 1;
    public static final int CENTER = 2;
    public static final int BOTTOM = 3;

    /**
     * LEFT and RIGHT share values with TOP and BOTTOM, and CENTER lies between them, so a smaller
     * band value always means further left or higher.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 3;

    public static final int GT_UNKNOWN = 0;
    public static final int GT_L2R = 1; // lhs to rhs
    public static final int GT_R2L = 2; // rhs to lhs
    public static final int GT_T2B = 3;
    public static final int GT_B2T = 4;
    /**
     * gestureTest only produces GT_UNKNOWN and the four straight directions; the diagonal and zoom
     * codes are not returned by it.
     */
    public static final int GT_R2L_B2T = 5; // \
    public static final int GT_L2R_B2T = 6; // /
    public static final int GT_ZOOM_IN = 7;
    public static final int GT_ZOOM_OUT = 8;
    public Rect area = new Rect(); // position left, top, right bottom
    public int pageVGap0,
            pageVGap1; // gap between text view area(up/bottom) and page(up/bottom)
    public int pageHGap0,
            pageHGap1; // gap between text view area(left/right) and page(left/right)
    boolean isFullScreen;     // full screen mode
    private Rect realArea = new Rect();

    public WorkArea() {
        setDefault();
    }

    /**
     * Defaults are applied first, then each field is copied; area gets its own Rect and realArea
     * stays a fresh instance.
     */
    public WorkArea(WorkArea src) {
        setDefault();

        this.area.init(src.area.left, src.area.top, src.area.right, src.area.bottom);
        this.pageVGap0 = src.pageVGap0;
        this.pageVGap1 = src.pageVGap1;
        this.pageHGap0 = src.pageHGap0;
        this.pageHGap1 = src.pageHGap1;
        this.isFullScreen = src.isFullScreen;
    }

    public void setDefault() {
        // Default is a 320 by 480 area at the origin, a 1-pixel gap on every side, and full-screen
        // mode on.
        area.init(0, 0, 320, 480);
        pageHGap0 = pageHGap1 = pageVGap0 = pageVGap1 = 1;
        isFullScreen = true;
    }

    public int width() {
        return area.width();
    }

    public int height() {
        return area.height();
    }

    public Rect realWorkArea() {
        // With area (0, 0, 320, 480) and all gaps 1 this yields (1, 1, 319, 479); the same
        // instance is returned each time, so the next call overwrites it.
        realArea.init(area.left + pageHGap0, area.top + pageVGap0, area.right - pageHGap1, area.bottom - pageVGap1);
        return realArea;
    }

    public int totalPageVGap() {
        return pageVGap0 + pageVGap1;
    }

    public int totalPageHGap() {
        return pageHGap0 + pageHGap1;
    }

    public boolean needRecalcPage(WorkArea awa) {
        return pageVGap0 != awa.pageVGap0 || pageVGap1 != awa.pageVGap1 || pageHGap0 != awa.pageHGap0 || pageHGap1 != awa.pageHGap1 || this.area.left != awa.area.left || this.area.right != awa.area.right || this.area.top != awa.area.top || this.area.bottom != awa.area.bottom;
    }

    public int hitTestH(int x) {
        int res = NONE;

        // The left edge itself counts as outside. For left 0 and width 320: x up to 112 is LEFT,
        // up to 208 CENTER, up to 320 RIGHT, and x = 0 or x > 320 is NONE.
        if (x > area.left) {
            if (x <= area.left + width() * 0.35f) {
                res = LEFT;
            } else if (x <= area.left + width() * 0.65f) {
                res = CENTER;
            } else if (x <= area.right) {
                res = RIGHT;
            }
        }

        return res;
    }

    public int hitTestV(int y) {
        int res = NONE;

        if (y > area.top) {
            if (y <= area.top + height() * 0.35f) {
                res = TOP;
            } else if (y <= area.top + height() * 0.65f) {
                res = CENTER;
            } else if (y <= area.bottom) {
                res = BOTTOM;
            }
        }

        return res;
    }

    public boolean hitTest(int x, int y) {
        return hitTestH(x) != NONE && hitTestV(y) != NONE;
    }

    public int gestureTest(int x0, int y0, int x1, int y1) {
        int res = GT_UNKNOWN;

        int xs = hitTestH(x0);
        int xe = hitTestH(x1);
        int ys = hitTestV(y0);
        int ye = hitTestV(y1);

        // Both points must lie inside the area. A stroke counts as horizontal only if it stays in
        // one vertical band and as vertical only if it stays in one horizontal band; a stroke that
        // changes both bands is GT_UNKNOWN. In a 320 by 480 area, (50, 200) to (300, 220) goes
        // from LEFT to RIGHT within CENTER and gives GT_L2R.
        if (xs != NONE && xe != NONE && ys != NONE && ye != NONE) {
            if (xs != xe) // maybe left to right or right to left
            {
                if (ys == ye) // same line
                {
                    res = xs < xe ? GT_L2R : GT_R2L;
                }
            } else if (ys != ye) {
                res = ys < ye ? GT_T2B : GT_B2T;
            }
        }

        return res;
    }

    @Override
    public Object clone() {
        WorkArea o = null;

        try {
            o = (WorkArea) super.clone();
            // area gets its own copy, and realArea its own instance.
            o.area = (Rect) area.clone();
            o.realArea = new Rect();
        } catch (CloneNotSupportedException e) {
            o = null;
        }
        return o;
    }
}
