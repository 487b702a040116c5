package com.torsaza.framework.model.viewer;

/**
 * Argument of a viewer event: the viewer that fired it. The fire* methods of KJViewer accept null
 * where an event carries nothing else.
 */
public class KJViewerEventArgs {
    public KJViewer viewer;

    public KJViewerEventArgs(KJViewer viewer) {
        this.viewer = viewer;
    }
}
