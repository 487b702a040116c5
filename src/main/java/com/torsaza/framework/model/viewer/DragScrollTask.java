/*
 * Drives a drag scroll of a fixed distance over a time span computed from that distance. start
 * records the start time and asks the viewer to refresh. Each scroll call then advances a virtual
 * clock by one 25 ms frame and moves the document by the change in target position. At full
 * progress the document stops the scroll. stop moves startTime back so that isOver reports true.
 */
package com.torsaza.framework.model.viewer;

import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.torsaza.framework.model.viewer.tool.ToolConstant;

final class DragScrollTask {
    private KJViewer viewer;
    private ITextDocument doc;
    private Interpolator interpolator;
    private float scrollDis;
    private int curScrollDis;
    private long startTime;
    private long duration;
    private long lastTime;
    private int FRAME_SPEED;

    public DragScrollTask(ITextDocument doc, float distance) {
        super();
        this.viewer = null;
        this.doc = null;
        this.interpolator = null;
        this.scrollDis = 0f;
        this.curScrollDis = 0;
        this.startTime = 0;
        this.duration = ((long)ToolConstant.MIN_FLING_DURATION);
        this.lastTime = 0;
        this.FRAME_SPEED = 25;
        this.doc = doc;
        this.viewer = doc.getViewer();
        this.scrollDis = distance;
        float velocity = 160f * ToolConstant.DENSITY * 386.0878f * ViewConfiguration.getScrollFriction();
        // Duration in milliseconds is 1000*|distance| divided by a velocity derived from screen
        // density and the scroll friction. It is never shorter than MIN_FLING_DURATION.
        this.duration = (long)(((int)(1000f * Math.abs(distance) / velocity)));
        if(this.duration < ToolConstant.MIN_FLING_DURATION) {
            this.duration = ToolConstant.MIN_FLING_DURATION;
        }

        // A linear interpolator returns progress unchanged, so the document scrolls at constant
        // speed.
        this.interpolator = new LinearInterpolator();
    }

    public synchronized void start() {
        // Runs only once per task, because a non-zero startTime blocks later calls, and only when
        // the viewer exists and is open.
        if(this.startTime != 0 || this.viewer == null) {
            return;
        }
        else if(!this.viewer.isOpen()) {
            return;
        }

        this.startTime = System.currentTimeMillis();
        this.lastTime = this.startTime;
        this.curScrollDis = 0;
        this.viewer.refresh(false, null);
    }

    public synchronized void stop() {
        if(this.startTime > 0) {
            // Moving startTime back makes startTime + duration equal lastTime - 1, so isOver
            // becomes true at once.
            this.startTime = this.lastTime - this.duration - 1;
            this.curScrollDis = 0;
        }
    }

    public synchronized boolean isOver() {
        if(this.startTime + this.duration >= this.lastTime) {
            return false;
        }

        return true;
    }

    public void scroll() {
        float progress;
        int scrollValue;
        // Time moves by a fixed 25 ms per call, not by the wall clock, so the scroll takes a fixed
        // number of calls.
        this.lastTime += (long)this.FRAME_SPEED;

        progress = (float)(this.lastTime - this.startTime) / ((float)this.duration);
        if(progress > 1f || progress < 0f) {
            progress = 1f;
        }

        progress = this.interpolator.getInterpolation(progress);
        // Sending the difference from the already scrolled amount keeps rounding from adding up.
        // For example, with distance 100 and duration 200, the calls send 13, 12, 13, 12, 13, 12
        // and 13. The eighth call reaches progress 1 and sends the last 12.
        if(progress < 1f) {
            scrollValue = Math.round(this.scrollDis * progress);
            this.doc.autoScroll(scrollValue - this.curScrollDis);
            this.curScrollDis = scrollValue;
            return;
        }

        // At full progress the rest of the distance since the last frame is sent, and the document
        // stops the drag scroll.
        this.doc.autoScroll(Math.round(this.scrollDis) - this.curScrollDis);
        this.doc.stopDragScroll();
    }
}
