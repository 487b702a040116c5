/*
 * Event arguments for a press in the viewer, carrying its coordinates and the object hit;
 * pressAnnotation reports whether that object is an Annotation.
 */
package com.torsaza.framework.model.viewer;

public class KJViewerContextInfo extends KJViewerEventArgs {
    public int x = -1;
    public int y = -1;
    public Object target;

    public KJViewerContextInfo(KJViewer viewer, int x, int y, Object target) {
        super(viewer);
        this.x = x;
        this.y = y;
        this.target = target;
    }

    public boolean pressAnnotation() {
        return this.target != null && this.target instanceof Annotation;
    }
}
