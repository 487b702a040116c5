/*
 * Single callback that receives the long-pressed toolbar item view.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * 工具栏条目长按监听：AbsToolbar 把条目的长按转给它，参数是被长按的条目。
 */
public interface OnToolbarItemLongClickListener {
    void onLongClick(View item);
}
