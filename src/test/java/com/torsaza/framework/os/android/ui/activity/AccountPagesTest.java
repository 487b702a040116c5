/*
 * Robolectric tests that drive the account pages of UserOSActivity through their views against a
 * local NBSServer, which is started for each test and set through NBSConstant. Each test reaches
 * the activity the way a user does: it clicks the password button on MoreOptionSettingActivity and
 * builds the activity from the captured intent. It then types into fields, clicks, and polls with
 * await until a server reply shows its effect, such as a finishing activity, a toast or a login
 * state. Accounts get names from uniqueName. When a test needs a user that already exists,
 * registerByApi creates it directly through ApplicationInfo.nbsApi.
 */
package com.torsaza.framework.os.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.userpage.ChangePasswordPage;
import com.torsaza.framework.os.android.ui.page.userpage.RegesterPage;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The account screen against the book-store stand-in on 127.0.0.1, opened as the app opens it:
 * More options, "Password" (UIFactory.changePassword) starts UserOSActivity, whose pages
 * register, sign in and out and change the password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    /**
     * Each test gets its own server, created in setUp and stopped in tearDown, so accounts from
     * one test live only as long as that test.
     */
    private NBSServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of a free port to the server, and getBaseUrl carries the real
        // port into NBSConstant. The server must be set before loadConfig runs. Clearing nbsApi
        // first drops any client left over from an earlier test, and every test later relies on
        // nbsApi being non-null again after loadConfig.
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the text of the latest toast's message view. It returns null when no toast was shown
     * or the toast has no view. It serves both as a wait condition and as the detail in timeout
     * messages.
     */
    static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) return null;
        return ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Polls cond with a limit of 15000, passed to Await.until. On timeout the failure message
     * includes the last toast, so it shows what the page last reported.
     */
    static void await(Callable<Boolean> cond) throws Exception {
        assertTrue("timed out; last toast " + lastToast(), Await.until(15000, cond));
    }

    /**
     * Depth-first search of the view tree for a Button whose text matches exactly. Children are
     * visited in index order and the first match wins. It returns null when nothing matches, and
     * the caller then dereferences that null directly.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** More options, "Password": the account screen as it is started. */
    private UserOSActivity openAccountScreen() {
        // The activity is built from the intent the button actually sent, after checking its
        // target class, so the page it opens depends on that intent and on the current login
        // state.
        Activity more = Robolectric.buildActivity(MoreOptionSettingActivity.class).setup().get();
        findButton(more.getWindow().getDecorView(), more.getString(R.string.recent_page_password)).performClick();
        Intent intent = shadowOf(more).getNextStartedActivity();
        assertEquals(UserOSActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserOSActivity.class, intent).setup().get();
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    /**
     * Appends the last six decimal digits of System.nanoTime. For example, a nanoTime of
     * 123456789012 gives "page789012". This keeps names from different tests on the same run
     * apart.
     */
    private static String uniqueName(String prefix) {
        return prefix + (System.nanoTime() % 1000000);
    }

    /**
     * Registers through the client and waits for either callback. A refused registration therefore
     * does not fail here, and later assertions catch it. The one-element array is a mutable holder
     * that the anonymous callback and the lambda can both reach.
     */
    private void registerByApi(String name, String pwd, String email) throws Exception {
        final boolean[] done = {false};
        ApplicationInfo.nbsApi.userReg(RuntimeEnvironment.getApplication(), new NBSUserInfo(name, pwd, email),
                new NBSApiCallback() {
                    @Override
                    public void onFinished(Object o) {
                        done[0] = true;
                    }

                    @Override
                    public void onFailed(NBSError e) {
                        done[0] = true;
                    }
                }, null);
        await(() -> done[0]);
    }

    @Test
    public void registrationPageSignsTheNewUserInAndClosesWithCode1000() throws Exception {
        UserOSActivity act = openAccountScreen();
        act.findViewById(R.id.user_goto_regester).performClick();
        // The link switches the current page on the shared ManangerPage singleton rather than
        // starting a new activity.
        assertTrue(ManangerPage.getInstance().currentPage instanceof RegesterPage);

        String name = uniqueName("page");
        type(act, R.id.user_counter, name);
        type(act, R.id.user_pswd1, "secret1");
        act.findViewById(R.id.user_regester).performClick();
        await(act::isFinishing);
        assertEquals(1000, shadowOf(act).getResultCode());
        assertEquals(name, ApplicationInfo.nbsApi.getUserName());
        assertEquals(name, StorageService.instance().loadNBSLoginInfo().userName);
    }

    @Test
    public void registrationFormRulesRefuseBeforeAnythingIsSent() throws Exception {
        UserOSActivity act = openAccountScreen();
        act.findViewById(R.id.user_goto_regester).performClick();
        // Each row holds a name, a password, a confirmation and the expected toast. The rows are a
        // 2-character name, a 17-character name, a 5-character password, and a confirmation that
        // differs from the password.
        String[][] cases = {
                {"ab", "secret1", "secret1", act.getString(R.string.user_center_txt1)},
                {"abcdefghijklmnopq", "secret1", "secret1", act.getString(R.string.user_center_txt2)},
                {"abcdef", "short", "short", act.getString(R.string.user_center_txt3)},
                {"abcdef", "secret1", "secret2", act.getString(R.string.user_center_txt4)},
        };
        // with "show password" off the confirmation is compared
        ((android.widget.CheckBox) act.findViewById(R.id.show_pswd)).setChecked(false);
        // The same three fields are overwritten before every click, so no value from one row
        // carries into the next.
        for (String[] c : cases) {
            type(act, R.id.user_counter, c[0]);
            type(act, R.id.user_pswd1, c[1]);
            type(act, R.id.user_pswd2, c[2]);
            act.findViewById(R.id.user_regester).performClick();
            assertEquals(c[3], lastToast());
        }
        // Running all posted main-thread work first means a refused form cannot finish or sign in
        // later, after the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(act.isFinishing());
        assertFalse(ApplicationInfo.nbsApi.isLogin());
    }

    @Test
    public void quickRegistrationFillsTheProposedAccountWhichThenRegisters() throws Exception {
        UserOSActivity act = openAccountScreen();
        act.findViewById(R.id.user_goto_regester).performClick();
        act.findViewById(R.id.user_fast_regester).performClick();
        EditText name = (EditText) act.findViewById(R.id.user_counter);
        // The proposed account is filled in asynchronously, so the test waits for a non-empty name
        // before reading it.
        await(() -> name.getText().length() > 0);
        String proposed = name.getText().toString();
        // The proposed password is the last six characters of the proposed name. For example,
        // "abc123456" must come with "123456".
        assertEquals(proposed.substring(proposed.length() - 6),
                ((EditText) act.findViewById(R.id.user_pswd1)).getText().toString());

        // The register button uses the filled fields as they stand; nothing is typed.
        act.findViewById(R.id.user_regester).performClick();
        await(act::isFinishing);
        assertEquals(proposed, ApplicationInfo.nbsApi.getUserName());
        assertTrue(ApplicationInfo.nbsApi.isAccountLogin());
    }

    @Test
    public void userCenterRefusesAWrongPasswordSignsInAndLogsOut() throws Exception {
        String name = uniqueName("uc");
        // Registering signs the new user in, so the logout that follows is what makes the screen
        // open in the signed-out state checked below.
        registerByApi(name, "secret2", null);
        ApplicationInfo.nbsApi.logout(RuntimeEnvironment.getApplication(), null);

        UserOSActivity act = openAccountScreen();
        TextView state = (TextView) act.findViewById(R.id.user_state);
        assertEquals(act.getString(R.string.user_center_not_login), state.getText().toString());
        type(act, R.id.user_login_name, name);
        type(act, R.id.user_login_pswd, "wrongpw");
        act.findViewById(R.id.user_login).performClick();
        // Waits for the literal toast text the page shows for the refused login, then confirms
        // nothing was signed in.
        await(() -> "密码错误".equals(lastToast()));
        assertFalse(ApplicationInfo.nbsApi.isLogin());

        type(act, R.id.user_login_pswd, "secret2");
        act.findViewById(R.id.user_login).performClick();
        await(() -> ApplicationInfo.nbsApi.isAccountLogin());
        // The state line is user_center_current formatted with the signed-in name, and the account
        // bar becomes visible.
        assertEquals(act.getString(R.string.user_center_current, name), state.getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.user_account_bar).getVisibility());

        // Logout takes effect synchronously: the assertions follow the click without any wait. It
        // clears the client state, the stored login info and the form's visibility together.
        act.findViewById(R.id.user_logout).performClick();
        assertFalse(ApplicationInfo.nbsApi.isLogin());
        assertNull(StorageService.instance().loadNBSLoginInfo());
        assertEquals(View.VISIBLE, act.findViewById(R.id.user_login_form).getVisibility());
    }

    @Test
    public void changePasswordPageChangesItAndTheNewOneSignsIn() throws Exception {
        String name = uniqueName("cp");
        registerByApi(name, "oldpass", null);

        UserOSActivity act = openAccountScreen();
        assertTrue(ManangerPage.getInstance().currentPage instanceof ChangePasswordPage);
        type(act, R.id.user_pswd_older, "oldpass");
        type(act, R.id.change_pswd1, "newpass");
        act.findViewById(R.id.change_ok).performClick();
        // On success the page finishes itself and leaves user_center_txt13 as the latest toast.
        await(act::isFinishing);
        assertEquals(act.getString(R.string.user_center_txt13), lastToast());

        // Proof of the change: after logout, the API login with the new password must reach
        // onFinished, so err stays null.
        ApplicationInfo.nbsApi.logout(act, null);
        final NBSError[] err = {null};
        final boolean[] done = {false};
        ApplicationInfo.nbsApi.userLogin(act, name, "newpass", new NBSApiCallback() {
            @Override
            public void onFinished(Object o) {
                done[0] = true;
            }

            @Override
            public void onFailed(NBSError e) {
                err[0] = e;
                done[0] = true;
            }
        }, null);
        await(() -> done[0]);
        assertNull(err[0]);
    }

    @Test
    public void forgotPasswordOnThePageAnswersWhetherAMailWasSent() throws Exception {
        registerByApi(uniqueName("fg"), "secret3", null);
        UserOSActivity act = openAccountScreen();
        act.findViewById(R.id.get_pswd).performClick();
        await(() -> "该账号未绑定邮箱，无法找回密码".equals(lastToast()));

        registerByApi(uniqueName("fm"), "secret4", "someone@example.org");
        act.findViewById(R.id.get_pswd).performClick();
        await(() -> act.getString(R.string.user_center_txt17).equals(lastToast()));
    }
}
