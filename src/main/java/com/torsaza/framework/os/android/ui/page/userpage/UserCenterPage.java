/*
 * Builds the user centre from page_user_center and switches it between a sign-in form and an
 * account bar, depending on whether ApplicationInfo.nbsApi reports a signed-in account. All
 * buttons go through onClick: sign-in checks the fields and calls nbsApi.userLogin with a wait
 * dialog, register and change password push pages onto ManangerPage, membership starts an
 * activity, and log out calls nbsApi.logout. A successful sign-in and a log out both go through
 * onUserChanged, which clears the cloud history, flags the sync and redraws the page. refresh also
 * runs in onResume, so the page matches the account again when the user comes back to it.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.ApplyMemberActivity;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * The user centre, the first page of UserOSActivity: signs in with name and password, or shows
 * the signed-in account with change password, membership (ApplyMemberActivity) and log out;
 * registration opens RegesterPage. After a sign-in or log out the cloud shelf is the new user's
 * (it syncs again).
 */
public class UserCenterPage extends XBasePage implements View.OnClickListener {
    /**
     * Context used for inflating, strings, toasts and starting activities.
     */
    private Context mContext;
    private TextView stateText;
    private EditText nameText, pswdText;
    /**
     * Only one of the two is visible at a time: loginForm when signed out, accountBar when signed
     * in.
     */
    private View loginForm, accountBar;

    public UserCenterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // mContext must be set before InitalPage, which inflates the layout with it.
        InitalPage();
    }

    public UserCenterPage(Context context, XBasePage root) {
        super(context, root);
        this.mContext = context;
        InitalPage();
    }

    @Override
    public void InitalPage() {
        // Inflated without a parent, so layout params that fill the page are set explicitly below.
        View content = LayoutInflater.from(mContext).inflate(R.layout.page_user_center, null);
        stateText = (TextView) content.findViewById(R.id.user_state);
        nameText = (EditText) content.findViewById(R.id.user_login_name);
        pswdText = (EditText) content.findViewById(R.id.user_login_pswd);
        loginForm = content.findViewById(R.id.user_login_form);
        accountBar = content.findViewById(R.id.user_account_bar);
        content.findViewById(R.id.user_login).setOnClickListener(this);
        content.findViewById(R.id.user_goto_regester).setOnClickListener(this);
        content.findViewById(R.id.user_goto_change_pswd).setOnClickListener(this);
        content.findViewById(R.id.user_goto_member).setOnClickListener(this);
        content.findViewById(R.id.user_logout).setOnClickListener(this);
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        addView(content);
        // Sets the starting state, so the form or the account bar is already right before the
        // first resume.
        refresh();
    }

    /** Shows the signed-in account, or the sign-in form when there is none. */
    private void refresh() {
        // A missing API object counts as signed out.
        boolean login = ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin();
        if (login) {
            // The account name fills the placeholder in user_center_current.
            stateText.setText(mContext.getString(R.string.user_center_current, ApplicationInfo.nbsApi.getUserName()));
        } else {
            stateText.setText(R.string.user_center_not_login);
        }
        loginForm.setVisibility(login ? View.GONE : View.VISIBLE);
        accountBar.setVisibility(login ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        // Redraws on return, so the state matches nbsApi after other pages or activities have been
        // used.
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public String getPageTitle() {
        return mContext.getString(R.string.user_center_title);
    }

    /** The cloud shelf and the shelf belong to the user now signed in (or to nobody). */
    private void onUserChanged() {
        // The previous account's cloud history is dropped, and the sync is flagged to refresh and
        // marked ready for the new account.
        ApplicationInfo.cloudHistory.clear();
        SyncUtil.getInstance().setIsNeedRefresh(true);
        SyncUtil.getInstance().setSyncReady();
        ApplicationInfo.setFlash(true, true, mContext);
        refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.user_login) {
            String name = nameText.getText().toString();
            String pwd = pswdText.getText().toString();
            // The checks run in order and stop at the first failure: a name under 3 characters,
            // then a password under 6, so a name of ab shows only the name message.
            if (name.length() < 3) {
                ToastHelper.show(mContext, R.string.user_center_txt1);
                return;
            }
            if (pwd.length() < 6) {
                ToastHelper.show(mContext, R.string.user_center_txt3);
                return;
            }
            // The dialog gets the signing-in message here and is handed to userLogin; it is not
            // shown here.
            WaitDialog wait = new WaitDialog(mContext, true);
            wait.setMessage(R.string.user_center_logining);
            ApplicationInfo.nbsApi.userLogin(mContext, name, pwd, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    // On success the password field is cleared and the name is kept; onUserChanged
                    // then switches the page to the account view before the toast.
                    pswdText.setText("");
                    onUserChanged();
                    ToastHelper.show(mContext, R.string.user_center_login_ok);
                }

                @Override
                public void onFailed(NBSError error) {
                    // On failure both fields keep what was typed and the error is shown.
                    showErr(mContext, error);
                }
            }, wait);
        } else if (id == R.id.user_goto_regester) {
            // Register and change password open as further pages on ManangerPage, with this page
            // passed to them; membership opens as a separate activity.
            ManangerPage.getInstance().addPage(new RegesterPage(mContext, this));
        } else if (id == R.id.user_goto_change_pswd) {
            ManangerPage.getInstance().addPage(new ChangePasswordPage(mContext, this));
        } else if (id == R.id.user_goto_member) {
            mContext.startActivity(new Intent(mContext, ApplyMemberActivity.class));
        } else if (id == R.id.user_logout) {
            // Log out passes no callback, and the page switches to signed out at once without
            // waiting for it.
            ApplicationInfo.nbsApi.logout(mContext, null);
            onUserChanged();
        }
    }
}
