/*
 * A plain data holder for one entry of a drop-down menu; it has only fields.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

/**
 * 下拉菜单的一项：显示的文字，以及是否带“新”标记（点过之后清除）。
 */
public class AbsMenuData {
    public CharSequence name;
    public boolean isShowNew;
    /** 文字的资源 id（ActionBarPopMenuButton.setItems 由它填 name） */
    public int nameId;
}
