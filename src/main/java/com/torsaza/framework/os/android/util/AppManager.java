package com.torsaza.framework.os.android.util;

import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;

/**
 * App-wide flags that screens pass to each other.
 */
public final class AppManager {
    private static final AppManager INSTANCE = new AppManager();

    /** The user is editing account data; closing screens must not report a result. */
    public boolean isUserEdit;
    /** Set when the reading screen has released its book. */
    public boolean isNeedFinishBookView;
    /** The account data must be fetched again (after a purchase). */
    public boolean isNeedReloadUserInfo;
    /** The book being opened came from the store's search page. */
    public boolean isFromSearchWapActivity;
    /** Network checks: host names resolve, https works. */
    public boolean isDnsAvailable = true;
    public boolean isHttpsAvailable = true;

    private boolean paperMode;
    private boolean chapterDlgShow;
    /** The signed-in user's profile as the book store last sent it (null until then). */
    private NBSUserInfo userInfo;

    private AppManager() {
    }

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public NBSUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(NBSUserInfo info) {
        userInfo = info;
    }

    /** Paper mode: text pages are dragged by the finger (tool "Text.DragTool"). */
    public boolean getPaperMode() {
        return paperMode;
    }

    public void setPaperMode(boolean paperMode) {
        this.paperMode = paperMode;
    }

    /** A chapter dialog is on screen over the reader. */
    public boolean isChapterDlgShow() {
        return chapterDlgShow;
    }

    public void setChapterDlgShow(boolean show) {
        chapterDlgShow = show;
    }

    /** The user whose cloud shelf was last brought up to date (checkNeedRefresh). */
    private String refreshedUser;

    /**
     * True once for each change of the signed-in user: that user's cloud shelf must be synced
     * again. The user is remembered as refreshed.
     */
    public boolean checkNeedRefresh(android.content.Context ctx) {
        com.torsaza.framework.os.android.net.nbs.NBSApi api =
                com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi;
        String user = api != null && api.isLogin() ? api.getUserName() : null;
        if (user == null || user.equals(refreshedUser)) {
            return false;
        }
        refreshedUser = user;
        return true;
    }
}
