package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * Told of a click on a toolbar item (the item's view).
 */
public interface OnToolbarItemClickListener {
    void onClick(View item);
}
