package com.torsaza.framework.model.viewer;

/**
 * Callback for a timer task made by KJViewer.createTimerTask.
 */
public interface IKJViewerTimerTaskCallback {
}
