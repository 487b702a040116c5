package com.torsaza.framework.os.android.listener;

/**
 * Told when the user has made a choice in a dialog or the UI is to be brought up to date; args
 * say what (for option dialogs, args[0] is the id of the option tapped).
 */
public interface UIListener {
    void notifyUI(Object... args);
}
