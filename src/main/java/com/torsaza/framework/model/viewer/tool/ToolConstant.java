package com.torsaza.framework.model.viewer.tool;

/**
 * Touch timing and distance limits shared by the viewer tools. Times are in milliseconds,
 * distances in screen pixels. DENSITY and TOUCH_SLOP are set from the screen by the platform
 * viewer when it starts; the values here serve a screen of density 1.
 */
public final class ToolConstant {
    /** A press held this long without moving is a long press. */
    public static final int LONG_PRESS_TIMEOUT = 500;
    /** A flick shorter than this (plus the time to draw a frame) is a gesture, not a drag. */
    public static final int GESTURE_TIMEOUT = 500;
    /** Shortest run of a drag scroll started by a fling. */
    public static final int MIN_FLING_DURATION = 250;
    /** Largest move that still counts as a click. */
    public static int TOUCH_SLOP = 8;
    /** Screen density, the scale from dp to pixels. */
    public static float DENSITY = 1.0f;

    private ToolConstant() {
    }
}
