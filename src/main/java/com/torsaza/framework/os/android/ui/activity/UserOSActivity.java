/*
 * Binds the shared ManangerPage singleton to this screen when the content is built, and unbinds it
 * on destroy. It relays the screen's resume and activity results to whichever page is current.
 * Pages report back through setPageCode, and setResult hands that value out as the screen's
 * result.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.page.userpage.ChangePasswordPage;
import com.torsaza.framework.os.android.ui.page.userpage.RegesterPage;
import com.torsaza.framework.os.android.ui.page.userpage.UserCenterPage;

/**
 * The account screen: hosts the user pages through ManangerPage (the user centre, registration,
 * change password). The page to show first comes in the extra INPUT_PARAM_PAGE; back goes to the
 * page's blackPage before it closes the screen. The page code a page sets (RegesterPage: 1000) is
 * the screen's result code.
 */
public class UserOSActivity extends BaseActivity {
    public static final String INPUT_PARAM_PAGE = "IP_USER_PAGE";
    public static final int PAGE_USER_CENTER = 0;
    public static final int PAGE_REGESTER = 1;
    public static final int PAGE_CHANGE_PASSWORD = 2;

    /**
     * Starts as RESULT_CANCELED, so closing before any page calls setPageCode reports a cancel.
     */
    private int pageCode = Activity.RESULT_CANCELED;

    /** Opens the account screen at page (PAGE_*). */
    public static void open(Activity act, int page) {
        Intent intent = new Intent(act, UserOSActivity.class);
        intent.putExtra(INPUT_PARAM_PAGE, page);
        act.startActivity(intent);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle(R.string.user_center_title);
        ManangerPage.getInstance().setActivity(this);
        // The user centre is always built, with no parent page, and is passed as the parent of the
        // registration and change-password pages.
        UserCenterPage center = new UserCenterPage(this, (XBasePage) null);
        XBasePage page = center;
        // A missing extra or an unknown value takes the default branch and shows the user centre.
        // For example, 2 (PAGE_CHANGE_PASSWORD) shows ChangePasswordPage.
        switch (getIntent().getIntExtra(INPUT_PARAM_PAGE, PAGE_USER_CENTER)) {
            case PAGE_REGESTER:
                page = new RegesterPage(this, center);
                break;
            case PAGE_CHANGE_PASSWORD:
                page = new ChangePasswordPage(this, center);
                break;
            default:
                break;
        }
        ManangerPage.getInstance().addPage(page);
    }

    public void setPageCode(int code) {
        pageCode = code;
    }

    @Override
    protected int setResult(Bundle b) {
        return pageCode;
    }

    @Override
    public void onResume() {
        super.onResume();
        XBasePage page = ManangerPage.getInstance().currentPage;
        if (page != null) {
            page.onResume();
        }
    }

    @Override
    protected void onBackward() {
        // A false return from returnBlackPage means no page took the back step, so super closes
        // the screen.
        if (!ManangerPage.getInstance().returnBlackPage()) {
            super.onBackward();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XBasePage page = ManangerPage.getInstance().currentPage;
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The singleton is cleared only while it is still bound to this instance. A newer
        // UserOSActivity that has since called setActivity keeps its pages.
        if (ManangerPage.getInstance().getActivity() == this) {
            ManangerPage.getInstance().ClearMananger();
        }
        super.onDestroy();
    }
}
