/*
 * Float counterpart of Rect, with the same in-place operations and the same rule that an all-zero
 * rect is empty, but with no integer truncation. Rect.round reads from a RectF and also writes
 * into its right and bottom.
 */
package com.torsaza.framework.model.viewer;

public final class RectF implements Cloneable {
    public float left, top, right, bottom;

    public RectF() {
        setEmpty();
    }

    public RectF(RectF r) {
        left = r.left;
        right = r.right;
        top = r.top;
        bottom = r.bottom;

    }

    public RectF(float left, float top, float right, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;

    }

    public void setEmpty() {
        left = top = right = bottom = 0;
    }

    public boolean isEmpty() {
        return left == 0 && right == 0 && top == 0 && bottom == 0;
    }

    public boolean isValid() {
        return left <= right && top <= bottom;
    }

    /**
     * Returns this after growing it to the bounding box of both. An empty rect copies r instead,
     * so a rect that really lies at (0,0,0,0) is replaced rather than merged.
     */
    public RectF combine(RectF r) {
        if (isEmpty()) {
            init(r);
        } else {
            if (r.left < left) {
                left = r.left;
            }
            if (r.right > right) {
                right = r.right;
            }
            if (r.top < top) {
                top = r.top;
            }
            if (r.bottom > bottom) {
                bottom = r.bottom;
            }
        }

        return this;
    }

    /**
     * Clips in place to the overlap and reports whether the edges are still ordered. Without
     * overlap they end up crossed: (0,0,1,1) against (2,0,3,1) becomes (2,0,1,1) and returns
     * false.
     */
    public boolean intersect(RectF r) {
        if (r.left > left) {
            left = r.left;
        }
        if (r.right < right) {
            right = r.right;
        }
        if (r.top > top) {
            top = r.top;
        }
        if (r.bottom < bottom) {
            bottom = r.bottom;
        }

        return isValid();
    }

    public void init(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void init(RectF r) {
        this.left = r.left;
        this.top = r.top;
        this.right = r.right;
        this.bottom = r.bottom;

    }

    // return cx
    public float centerX() {
        // Uses float division, so edges 0 and 5 give 2.5, where Rect would give 2.
        return (right + left) / 2;
    }

    // return cy
    public float centerY() {
        return (top + bottom) / 2;
    }

    // return true if (x,y) is inside of the rect
    public boolean ptInRect(float x, float y) {
        return (left <= x && x <= right && top <= y && y <= bottom);
    }

    /**
     * An empty rect is not moved, which keeps it empty.
     */
    public void offset(float dx, float dy) {
        if (isEmpty()) {
            return;
        }
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    // return true if r is the within of rect
    // strict means that the edges of r must strict "<" inside of rect
    public boolean within(RectF r, boolean strict) {
        boolean b = true;

        // Each edge of r must sit between this rect's matching edges, strictly when strict is
        // true. Because the checks are negated comparisons, a NaN edge makes the test fail and the
        // result false.
        if (strict) { // strict
            if (!(left < r.left) || !(r.left < right) || !(left < r.right)
                    || !(r.right < right) || !(top < r.top) || !(r.top < bottom)
                    || !(top < r.bottom) || !(r.bottom < bottom)) {
                b = false;
            }
        } else { // non-strict
            if (!(left <= r.left) || !(r.left <= right) || !(left <= r.right)
                    || !(r.right <= right) || !(top <= r.top) || !(r.top <= bottom)
                    || !(top <= r.bottom) || !(r.bottom <= bottom)) {
                b = false;
            }
        }

        return b;
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }

    public void scale(float scaleX, float scaleY) {
        // No rounding happens here: width 10 scaled by 1.5 around center 15 gives edges 7.5 and
        // 22.5.
        float w = width() * scaleX / 2;
        float h = height() * scaleY / 2;
        float cx = centerX();
        float cy = centerY();

        init(cx - w, cy - h, cx + w, cy + h);
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return obj;
    }

    @Override
    public String toString() {
        return "(" + Float.toString(left) + "," + Float.toString(top) + ")"
                + "  " + "(" + Float.toString(right) + ","
                + Float.toString(bottom) + ")";
    }
}
