package com.torsaza.framework.sign;

/**
 * Daily sign-in: the sign center, submitting today's sign-in, the newcomer task, and the flags the
 * screens share about the sign page.
 */
public class SignManager {

    private static SignManager instance;

    /** Set when the sign page must load again (e.g. after the newcomer plan was bought). */
    public boolean isNeedReloadSignPage = false;

    /** Whether the screen now closing was opened from the sign page; it then sets no result. */
    private boolean signPage = false;

    public static synchronized SignManager getInstance() {
        if (instance == null) {
            instance = new SignManager();
        }
        return instance;
    }

    public boolean getSignPage() {
        return signPage;
    }

    public void setSignPage(boolean signPage) {
        this.signPage = signPage;
    }
}
