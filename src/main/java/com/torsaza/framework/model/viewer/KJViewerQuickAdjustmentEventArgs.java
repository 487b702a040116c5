package com.torsaza.framework.model.viewer;

import android.view.Gravity;

/**
 * A quick adjustment from a gesture or a setting page. type: 1 brightness, 2 font size, 3 picture
 * zoom (percent), 4 reading progress. value is the new value; -1 (the two-argument
 * constructor, sent when the finger lifts) ends the adjustment. tipGravity places the tip that shows the value.
 */
public class KJViewerQuickAdjustmentEventArgs extends KJViewerEventArgs {
    public int type;
    public int value;
    public int tipGravity = Gravity.CENTER;

    public KJViewerQuickAdjustmentEventArgs(KJViewer viewer, int type) {
        this(viewer, type, -1);
    }

    public KJViewerQuickAdjustmentEventArgs(KJViewer viewer, int type, int value) {
        super(viewer);
        this.type = type;
        this.value = value;
    }
}
