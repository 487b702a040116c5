/*
 * Receives viewer events; KJViewerEventSwitch calls the matching method directly inside its fire
 * loop, so each method runs on whatever thread fired the event.
 */
package com.torsaza.framework.model.viewer;

/**
 * Receives the events a KJViewer fires (see KJViewerEventSwitch). KJViewerEventListenerBase
 * implements every method as a no-op.
 */
public interface IKJViewerEventListener {
    void onChangeFile(KJViewerEventArgs args);

    void onChangeInnerFile(KJViewerEventArgs args);

    void onChangeInfo(KJViewerEventArgs args);

    void onChangeBatteryInfo(KJViewerEventArgs args);

    void onNavigationFailed(KJViewerEventArgs args);

    void onChangeRotateMode(KJViewerEventArgs args);

    void onChangeScreenMode(KJViewerEventArgs args);

    void onChangeScrollMode(KJViewerEventArgs args);

    void onChangeTheme(KJViewerEventArgs args);

    void onChangeWorkAreaSize(KJViewerEventArgs args);

    /**
     * args.filePath carries the path that was asked for.
     */
    void onOpenFileFailed(KJViewerOpenFileFailedEventArgs args);

    void onEndOfFile(KJViewerEventArgs args);

    void onBeginOfFile(KJViewerEventArgs args);

    void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args);

    /**
     * Called twice per page-turn animation, once at its start and once at its end.
     */
    void onAniRefresh(KJViewerAniRefreshEventArgs args);
}
