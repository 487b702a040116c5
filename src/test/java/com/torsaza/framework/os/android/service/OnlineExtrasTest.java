/*
 * Exercises the online extras against an NBSServer started on a free port for each test: cloud
 * messages turned into notifications, daily sign-in, the feedback thread, the online update
 * screen, the plugin center, and the recommendation page. setUp points NBSConstant at the server
 * and reloads the config so a new nbsApi is built, and tests that need an account call
 * signedInUser first. Server-side state is read and changed through server.getStore().getAppOps(),
 * for example sign-in days and feedback replies. Views are located by depth-first walks over the
 * view tree with findFirst, findButton and clickableImage, and waits fail with the last toast in
 * their message.
 */
package com.torsaza.framework.os.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import android.app.Activity;
import android.widget.LinearLayout;

import com.torsaza.framework.Await;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.activity.FeedbackActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineUpdateActivity;
import com.torsaza.framework.os.android.ui.activity.PluginActivity;
import com.torsaza.framework.os.android.ui.page.RecommandBookPage;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import android.widget.ToggleButton;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import com.torsaza.framework.os.android.util.OnlineUpdateVerionManager;
import android.widget.Button;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.GuideSignView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The online extras against the book-store stand-in on 127.0.0.1: cloud messages, sign-in, feedback, online update, plugins, recommendations. */
@RunWith(RobolectricTestRunner.class)
public class OnlineExtrasTest {
    /**
     * Started in setUp and stopped in tearDown, so every test sees a fresh server.
     */
    private NBSServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The text of the last toast shown (ToastHelper's toasts carry their own TextView). */
    static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown or the toast has no custom view.
        if (t == null || t.getView() == null) return null;
        return ((android.widget.TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until cond holds (at most 15 s). */
    static void await(Callable<Boolean> cond) throws Exception {
        // On timeout, the failure message carries the last toast's text, or null if there was
        // none.
        assertTrue("timed out; last toast " + lastToast(), Await.until(15000, cond));
    }

    @Test
    public void cloudMessageBecomesNotificationThatOpensTheShelf() throws Exception {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calls the receiver directly with CHECK_FREQUENCY set to false, and the notification is
        // posted asynchronously.
        new NotificationReceiver().onReceive(app, new Intent().putExtra("CHECK_FREQUENCY", false));
        await(() -> shadowOf(nm).getAllNotifications().size() > 0);

        // The cloud message is posted under ID_UNREAD_MENTION_STATUS.
        Notification n = shadowOf(nm).getNotification(NotificationUtils.ID_UNREAD_MENTION_STATUS);
        assertEquals("新书上架", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("《山间小镇》连载中，前两章免费阅读", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification opens Home2Activity, and the intent's content tag names the message
        // 501.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Home2Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra(NotificationUtils.EXTRA_CONTENT_TAG).contains("501"));
        // Both messages of the batch are stored, although only one notification is checked.
        assertEquals(2, StorageService.instance().getAllCloudMsg("").size());
    }

    @Test
    public void theSameMessagesFetchedAgainStayStored() throws Exception {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new NotificationReceiver().onReceive(app, new Intent().putExtra("CHECK_FREQUENCY", false));
        await(() -> shadowOf(nm).getAllNotifications().size() > 0);
        assertEquals(2, StorageService.instance().getAllCloudMsg("").size());

        new NotificationReceiver().onReceive(app, new Intent().putExtra("CHECK_FREQUENCY", false));
        // the answer is the batch already kept: nothing changes, so wait a while for a change that must not come
        assertFalse(Await.until(3000, () -> StorageService.instance().getAllCloudMsg("").size() != 2));
    }

    /** Registers (and so signs in) a new user through ApplicationInfo.nbsApi. */
    private String signedInUser() throws Exception {
        final String name = "reader" + (System.nanoTime() % 1000000);
        // A one-element array works as a mutable flag that the anonymous callback can set and the
        // await lambda can read.
        final boolean[] done = {false};
        ApplicationInfo.nbsApi.userReg(app, new NBSUserInfo(name, "secret1", "r@example.org"), new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                done[0] = true;
            }
        }, null);
        await(() -> done[0]);
        return name;
    }

    @Test
    public void dailySignInRecordsTheDayOnce() throws Exception {
        String user = signedInUser();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Set as the activity's content so that its buttons can be found and clicked.
        GuideSignView view = new GuideSignView(act);
        act.setContentView(view);

        view.findViewById(R.id.btn_sign_to_sign).performClick();
        await(() -> "签到成功，获得5书币".equals(lastToast()));
        // Formatted in the default time zone with US digits, to match the day the server records.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals(java.util.Collections.singletonList(today), server.getStore().getAppOps().getSignDays(user));

        // A second click on the same day is refused, and the server still has only one day for the
        // user.
        view.findViewById(R.id.btn_sign_to_sign).performClick();
        await(() -> "今天已经签到过了".equals(lastToast()));
        assertEquals(1, server.getStore().getAppOps().getSignDays(user).size());
    }

    /** The row views of a list (its adapter's views, as the list would show them). */
    private static View row(ListView list, int i) {
        // Passing a null convertView makes the adapter build a new row on each call.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void feedbackThreadShowsMessageAndReply() throws Exception {
        final String user = signedInUser();
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity act = c.get();
        // The first ListView and the first EditText anywhere in the window.
        final ListView list = findFirst(act.getWindow().getDecorView(), ListView.class);
        EditText input = findFirst(act.getWindow().getDecorView(), EditText.class);
        // The adapter appears once the thread has loaded, and a new user's thread is empty.
        await(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        input.setText("夜间模式的字太暗了");
        // The send button is found by its exact label.
        findButton(act.getWindow().getDecorView(), "发送").performClick();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View first = row(list, 0);
        assertEquals("夜间模式的字太暗了", ((TextView) first.findViewById(R.id.tv_mine_feedback)).getText().toString());
        // The reply section stays hidden until the message has an answer.
        assertEquals(View.GONE, first.findViewById(R.id.llyt_torsaza_layout).getVisibility());

        // The server answers the user's first feedback entry (index 0).
        server.getStore().getAppOps().replyFeedback(user, 0, "已调亮，谢谢反馈");
        final android.widget.ListAdapter before = list.getAdapter();
        // Pausing and resuming makes the screen reload the thread, which shows up as a different
        // adapter object.
        c.pause().resume();
        await(() -> list.getAdapter() != before);
        View answered = row(list, 0);
        assertEquals(View.VISIBLE, answered.findViewById(R.id.llyt_torsaza_layout).getVisibility());
        assertEquals("已调亮，谢谢反馈", ((TextView) answered.findViewById(R.id.tv_torsaza_reply)).getText().toString());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findFirst(View v, Class<T> type) {
        // Checks the view itself first, then its children in order, and returns null when nothing
        // matches.
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = findFirst(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static View findButton(View v, String text) {
        // Matches only a Button whose text equals the label exactly.
        if (v instanceof android.widget.Button && text.equals(((android.widget.Button) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = findButton(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void updateScreenShowsNewerVersionAndDownloadsIt() throws Exception {
        final OnlineUpdateActivity act = Robolectric.buildActivity(OnlineUpdateActivity.class).setup().get();
        final TextView name = (TextView) act.findViewById(R.id.update_app_name);
        // The version name is filled in once the server's answer arrives.
        await(() -> name.getText().toString().length() > 0);
        assertEquals("检测到新版本2.0.0", name.getText().toString());
        assertTrue(((TextView) act.findViewById(R.id.update_date)).getText().toString().startsWith("更新日期：2024-06-01"));

        // FileProvider keeps the roots it resolved first, in an earlier test's data folder
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        act.findViewById(R.id.update).performClick();
        // The button is disabled while the download runs.
        assertFalse(act.findViewById(R.id.update).isEnabled());
        // The screen finishes itself after the download.
        await(() -> act.isFinishing());
        java.io.File apk = new java.io.File(OnlineUpdateVerionManager.getInstance().getApkSavePath());
        // The saved APK must equal the server's file byte for byte.
        assertArrayEquals(server.getStore().getAppOps().file("TorsaZa-2.0.0.apk"), java.nio.file.Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent refers to the APK through a content URI, as FileProvider gives.
        assertEquals("content", install.getData().getScheme());
    }

    static View clickableImage(View v) {
        // Matches only an ImageView that has a click listener, searching depth-first.
        if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = clickableImage(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void pluginCenterDownloadsAMissingPluginThroughTheDownloadManager() throws Exception {
        PluginActivity act = Robolectric.buildActivity(PluginActivity.class).setup().get();
        ToggleButton pdf = (ToggleButton) act.findViewById(R.id.plugin_pdf);
        // Starts with PDF off and the third line hidden.
        assertFalse(pdf.isChecked());
        assertEquals(View.GONE, act.findViewById(R.id.third_line3).getVisibility());

        // Clicking the line turns PDF on and, with the plugin missing, shows an offer dialog.
        act.findViewById(R.id.line2).performClick();
        assertTrue(pdf.isChecked());
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The clickable image in the dialog starts the plugin download.
        clickableImage(offer.getWindow().getDecorView()).performClick();

        DownloadTask found = null;
        // Finds the task by its address, and the last match wins if there are several.
        for (DownloadTask t : DownloadService.instance().getAllTask()) {
            if (t.url.equals(server.getBaseUrl() + "apk/KingComic.apk")) found = t;
        }
        assertNotNull("no download task for the plugin", found);
        final DownloadTask task = found;
        await(() -> task.isFinish());
        assertArrayEquals(server.getStore().getAppOps().file("KingComic.apk"),
                java.nio.file.Files.readAllBytes(new java.io.File(task.savePath).toPath()));
        // After the download, the PDF setting stays enabled.
        assertTrue(ApplicationInfo.setting.pluginSetting.pdfIsEnable);
    }

    @Test
    public void recommendationPageShowsTheDaysBooksOpensOneAndPutsThemOnTheCloudShelf() throws Exception {
        String user = signedInUser();
        // External storage is reported as mounted before the page loads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        final RecommandBookPage page = new RecommandBookPage(act);
        act.setContentView(page);
        page.loadingBooks();
        // the first load of a day asks for page 2 of the recommendations (two books a page)
        await(() -> page.findViewById(R.id.book_item2).getVisibility() == View.VISIBLE);
        View first = page.findViewById(R.id.book_item1);
        assertEquals("旧书店的秘密", ((TextView) first.findViewById(R.id.text)).getText().toString());
        assertEquals("江南笔记", ((TextView) page.findViewById(R.id.book_item2).findViewById(R.id.text)).getText().toString());
        // The third slot stays hidden because the page holds two books.
        assertEquals(View.GONE, page.findViewById(R.id.book_item3).getVisibility());

        // Clicking a book opens it in the reader, started from the activity.
        first.performClick();
        await(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertTrue(shadowOf(act).getNextStartedActivity().getStringExtra(Intent.ACTION_VIEW).endsWith("旧书店的秘密.kot|0"));

        final boolean[] added = {false};
        // Puts the shown books on the user's cloud shelf, and both then have a local mark.
        page.addbookshelf(new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                added[0] = true;
            }
        });
        await(() -> added[0]);
        assertNotNull(StorageService.instance().getBookNetMark(user, 1003));
        assertNotNull(StorageService.instance().getBookNetMark(user, 1004));
    }
}
