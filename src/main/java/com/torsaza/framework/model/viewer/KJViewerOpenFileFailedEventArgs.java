package com.torsaza.framework.model.viewer;

/**
 * Fired when a book could not be opened; filePath is the path that was asked for.
 */
public class KJViewerOpenFileFailedEventArgs extends KJViewerEventArgs {
    public String filePath;

    public KJViewerOpenFileFailedEventArgs(String filePath, KJViewer viewer) {
        super(viewer);
        this.filePath = filePath;
    }
}
