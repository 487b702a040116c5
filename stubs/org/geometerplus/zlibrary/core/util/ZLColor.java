/*
 * Stand-in for FBReader's ZLColor (org.geometerplus.zlibrary; not served by any registry): a colour
 * as Android's packed ARGB int (a value without alpha bits is taken as opaque). Part of the plain
 * FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.util;

public final class ZLColor {
    private final int myArgb;

    public ZLColor(int color) {
        myArgb = (color & 0xFF000000) == 0 ? (color | 0xFF000000) : color;
    }

    public int intValue() {
        return myArgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZLColor && ((ZLColor) o).myArgb == myArgb;
    }

    @Override
    public int hashCode() {
        return myArgb;
    }
}
