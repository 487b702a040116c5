package com.torsaza.framework.model.viewer;

/**
 * Cancel flag shared between the thread that runs a search and the UI that may stop it.
 */
public class SearchCallback {
    private volatile boolean cancel = false;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel() {
        cancel = true;
    }
}
