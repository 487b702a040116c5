/*
 * Single callback that receives the clicked toolbar item view.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * 工具栏条目点击监听：AbsToolbar 把条目的点击转给它，参数是被点击的条目。
 */
public interface OnToolbarItemClickListener {
    void onClick(View item);
}
