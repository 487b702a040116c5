package com.torsaza.framework.model.viewer;

/**
 * Float counterpart of Point, used for image offsets in picture coordinates.
 */
public final class PointF {
    public float x, y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
