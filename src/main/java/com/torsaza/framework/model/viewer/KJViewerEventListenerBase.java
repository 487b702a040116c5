/*
 * Gives an empty body for each IKJViewerEventListener callback, so a subclass overrides only the
 * viewer events it needs and inherits no-ops for the rest. Most callbacks take KJViewerEventArgs,
 * but the open-failure, quick-adjustment and animated-refresh ones take their own argument types.
 */
package com.torsaza.framework.model.viewer;

public class KJViewerEventListenerBase implements IKJViewerEventListener {

    @Override
    public void onChangeFile(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeInnerFile(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeInfo(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeBatteryInfo(KJViewerEventArgs args) {

    }

    @Override
    public void onNavigationFailed(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeRotateMode(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeScreenMode(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeScrollMode(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeTheme(KJViewerEventArgs args) {

    }

    @Override
    public void onChangeWorkAreaSize(KJViewerEventArgs args) {

    }

    @Override
    public void onOpenFileFailed(KJViewerOpenFileFailedEventArgs args) {

    }

    @Override
    public void onEndOfFile(KJViewerEventArgs args) {

    }

    @Override
    public void onBeginOfFile(KJViewerEventArgs args) {

    }

    @Override
    public void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args) {

    }

    @Override
    public void onAniRefresh(KJViewerAniRefreshEventArgs args) {

    }

}
