/*
 * Integer rectangle with public edges that methods change in place. combine grows it to a bounding
 * box, intersect clips it, offset, scale and multiply move or resize it, and round fills it from a
 * RectF. An all-zero rectangle counts as empty, and combine and offset treat that case specially.
 * Edges are not kept ordered; isValid reports whether left<=right and top<=bottom.
 */
package com.torsaza.framework.model.viewer;

public final class Rect implements Cloneable {
    public int left, top, right, bottom;

    public Rect() {
        setEmpty();
    }

    public Rect(Rect r) {
        left = r.left;
        right = r.right;
        top = r.top;
        bottom = r.bottom;
    }

    public Rect(int left, int top, int right, int bottom) {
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
     * Grows this rect to the bounding box of both and returns this for chaining. An empty rect
     * simply copies r. Example: (10,10,20,20) combined with (5,15,30,25) gives (5,10,30,25).
     */
    public Rect combine(Rect r) {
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
     * Clips in place to the overlap and returns whether the edges are still ordered. With no
     * overlap the edges end up crossed: (0,0,10,10) against (20,0,30,10) becomes (20,0,10,10) and
     * returns false.
     */
    public boolean intersect(Rect r) {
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

    public void init(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void init(Rect r) {
        this.left = r.left;
        this.top = r.top;
        this.right = r.right;
        this.bottom = r.bottom;

    }

    // return cx
    public int centerX() {
        // Integer division truncates toward zero, so edges 0 and 5 give center 2.
        return (right + left) / 2;
    }

    // return cy
    public int centerY() {
        return (top + bottom) / 2;
    }

    // return true if (x,y) is inside of the rect
    public boolean ptInRect(int x, int y) {
        return (left <= x && x <= right && top <= y && y <= bottom);
    }

    /**
     * An empty rect is left unmoved so it still reads as empty.
     */
    public void offset(int dx, int dy) {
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
    public boolean within(Rect r, boolean strict) {
        // Each edge of r must lie between this rect's matching edges, inclusive unless strict. For
        // example, (0,0,10,10) holds (0,2,5,5) only when strict is false.
        boolean b = true;

        if (strict) { // strict
            if (left >= r.left || r.left >= right || left >= r.right
                    || r.right >= right || top >= r.top || r.top >= bottom
                    || top >= r.bottom || r.bottom >= bottom) {
                b = false;
            }
        } else { // non-strict
            if (left > r.left || r.left > right || left > r.right
                    || r.right > right || top > r.top || r.top > bottom
                    || top > r.bottom || r.bottom > bottom) {
                b = false;
            }
        }

        return b;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public void scale(float scaleX, float scaleY) {
        // The half-extents are truncated before re-centering, so an odd result loses one. Width 10
        // scaled by 1.5 gives w=7, and around center 15 the edges are 8 and 22, a width of 14.
        int w = (int) (width() * scaleX / 2);
        int h = (int) (height() * scaleY / 2);
        int cx = centerX();
        int cy = centerY();

        init(cx - w, cy - h, cx + w, cy + h);
    }

    public void multiply(float m) {
        // Adding 0.5 before the cast rounds non-negative products half up; negative ones are
        // truncated toward zero after the shift.
        left = (int) (left * m + 0.5f);
        right = (int) (right * m + 0.5f);
        top = (int) (top * m + 0.5f);
        bottom = (int) (bottom * m + 0.5f);
    }

    // round() will set this rect equal to the passed in RectF, using Math.round
    // to convert
    // each float into its integer equivalent
    public void round(RectF src) {
        // Only the origin is rounded directly. src.right and src.bottom are rewritten as the
        // rounded origin plus src's width and height, so src is changed. Example: left 1.4 and
        // right 3.6 give left 1, src.right 3.2 and right 3.
        left = Math.round(src.left);
        top = Math.round(src.top);
        src.right = left + src.width();
        src.bottom = top + src.height();
        right = Math.round(src.right);
        bottom = Math.round(src.bottom);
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
        return "(" + Integer.toString(left) + "," + Integer.toString(top)
                + ")" + "  " + "(" + Integer.toString(right) + ","
                + Integer.toString(bottom) + ")";
    }

}
