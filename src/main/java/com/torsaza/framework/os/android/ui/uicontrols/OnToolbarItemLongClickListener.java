package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * Told of a long click on a toolbar item (the item's view).
 */
public interface OnToolbarItemLongClickListener {
    void onLongClick(View item);
}
