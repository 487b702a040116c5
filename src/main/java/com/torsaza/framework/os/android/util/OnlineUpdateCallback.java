package com.torsaza.framework.os.android.util;

import com.torsaza.framework.os.android.ui.activity.OnlineUpdateVersionInfo;

/**
 * The update screen, as OnlineUpdateVerionManager reports a version check to it. Both may be
 * called from any thread.
 */
public interface OnlineUpdateCallback {

    /** The check is still running. */
    void waiting();

    /** A newer version was found. */
    void updateView(OnlineUpdateVersionInfo info);
}
