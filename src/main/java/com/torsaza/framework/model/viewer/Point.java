package com.torsaza.framework.model.viewer;

/**
 * Integer point in screen coordinates, the sibling of Rect. Tools keep touch paths as Points.
 */
public final class Point {
    public int x, y;

    public Point() {
        x = y = 0;
    }

    public Point(int x, int y) {
        init(x, y);
    }

    public Point(Point p) {
        init(p.x, p.y);
    }

    public void init(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void init(Point p) {
        init(p.x, p.y);
    }
}
