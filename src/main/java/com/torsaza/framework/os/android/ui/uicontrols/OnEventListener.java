/*
 * Callback that receives a clicked reading-menu view together with its integer command code.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * 阅读菜单条目点击监听：KReaderBottomNew 把条目的点击连同它的命令码（OPENCHARGELIST、SETFONT、
 * STYLE、NIGHTMODE ...）转给它。
 */
public interface OnEventListener {
    void onClickItem(View v, int code);
}
