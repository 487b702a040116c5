package com.torsaza.framework.os.android.ui.page;

/**
 * A page shown on the home screen: showMenu opens the page's own menu (menu key or menu button),
 * onFocus runs when the page comes to the front.
 */
public interface IHomeScreenPage {
    void showMenu();

    void onFocus();
}
