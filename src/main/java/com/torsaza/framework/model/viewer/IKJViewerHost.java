package com.torsaza.framework.model.viewer;

/**
 * The view that shows a KJViewer (KJViewer.setOwner). The viewer asks it to refresh, gives it the
 * first go at commands and page turns (aniRefresh returns true when the host animates the turn
 * itself), and takes the title for the info area from it.
 */
public interface IKJViewerHost {
    String getTitle();

    boolean aniRefresh(int turnPageType, Object arg);

    void refresh(boolean eraseBackground, Rect rect);

    boolean onViewerCmd(int cmd);

    void onActived(KJViewer viewer, boolean isActive);

    void resetKJViewerEnv();

    void stopFlipAnimation();
}
