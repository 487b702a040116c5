package com.torsaza.framework.os.android.ui.uicontrols.widget;

/**
 * One entry of a pop-up menu: its text (or the string resource it comes from) and whether it
 * carries the "new" mark.
 */
public class AbsMenuData {
    public CharSequence name;
    public int nameId;
    public boolean isShowNew;
}
