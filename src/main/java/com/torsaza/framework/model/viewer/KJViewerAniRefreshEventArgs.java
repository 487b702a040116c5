package com.torsaza.framework.model.viewer;

/**
 * Fired when a page-turn animation starts (isPlay true) and when it ends (false).
 */
public class KJViewerAniRefreshEventArgs extends KJViewerEventArgs {
    public boolean isPlay;

    public KJViewerAniRefreshEventArgs(KJViewer viewer, boolean isPlay) {
        super(viewer);
        this.isPlay = isPlay;
    }
}
