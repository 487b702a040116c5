/*
 * Starts the launcher under Robolectric against the StoreStandIn server and waits for the parts
 * its shelf loads by itself: the welfare dialog, the message strip, several kinds of advert,
 * recommendations, the daily sign-in, cloud update reports and a message notification. setUp and
 * tearDown clear nbsApi and SyncUtil's singleton through reflection, because both are statics that
 * would otherwise carry a client or a sync state into the next test. serveNoAdvertsOf edits the
 * server's advert list before start(), so the shelf's first request already sees only the kinds
 * left. Most checks poll with await, because server replies arrive off the main thread.
 */
package com.torsaza.framework.hd;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.Await;
import com.torsaza.framework.Views;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.service.NotificationUtils;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.view.FuliDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the launcher's shelf hosts (messages, adverts, recommendations, sign-in, cloud updates, the welfare dialog) and
 * the message notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfPartsTest {
    @Rule
    public final StoreStandIn store = new StoreStandIn();

    @Before
    public void setUp() {
        // a fresh client (the shelf signs in with this device's account) and sync state: statics outlive a test
        ApplicationInfo.nbsApi = null;
        // Clears SyncUtil's private static field "instance", so this test does not read an earlier
        // test's sync state.
        ReflectionHelpers.setStaticField(SyncUtil.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        // a sync the shelf started ends, or is dropped, before the stand-in stops
        Await.until(5000, () -> SyncUtil.getInstance().getSyncState() != SyncUtil.SYNC_STATE_RUNNING);
        // The wait above ignores its result, so the singleton is dropped here even if a sync is
        // still running after 5 seconds.
        ReflectionHelpers.setStaticField(SyncUtil.class, "instance", null);
    }

    private static void await(Callable<Boolean> cond) throws Exception {
        // Polls for up to 15 seconds and fails with "timed out" otherwise.
        assertTrue("timed out", Await.until(15000, cond));
    }

    private static Home2Activity start() {
        // Each call builds and sets up a new launcher while the earlier ones stay alive, so later
        // checks use the instance that was returned.
        return Robolectric.buildActivity(Home2Activity.class).setup().get();
    }

    /** The welfare dialog that the shelf shows over it on its first start, while it shows (else null). */
    private static Dialog welfare() {
        // Scans every dialog Robolectric recorded, not just the latest, since other dialogs may
        // have been shown after it. It returns null once the welfare dialog is dismissed or if it
        // was never shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof FuliDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    private static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null both when no toast was shown and when the latest toast has no view.
        // Otherwise it returns the text of the android.R.id.message view.
        return t == null || t.getView() == null ? null
                : ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void welfareDialogOnTheFirstStartLeadsToTheUserCentre() {
        Home2Activity home = start();
        // Tapping the image must dismiss the dialog and open the user centre. A second launcher
        // then shows no welfare dialog, so it appears on the first start only.
        welfare().findViewById(R.id.ivFuli).performClick();
        assertNull(welfare());
        assertEquals(UserOSActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        start();
        assertNull(welfare());
    }

    @Test
    public void messageStripShowsTheStoresMessages() throws Exception {
        Home2Activity home = start();
        // the strip checks for messages shortly after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final View shown = home.findViewById(R.id.llyt_guideLayout);
        // The guide layout becomes visible only once the server's messages have arrived.
        await(() -> shown.getVisibility() == View.VISIBLE);
        TextView strip = home.findViewById(R.id.tv_scroll);
        // Either of the server's two messages is accepted as the strip's current text.
        assertTrue(strip.getText().toString(), Arrays.asList("《山间小镇》连载中，前两章免费阅读", "每日签到可领取奖励书币")
                .contains(strip.getText().toString()));
    }

    @Test
    public void shelfAdvertOpensItsPageWhenTapped() throws Exception {
        Home2Activity home = start();
        final TextView title = home.findViewById(R.id.tv_ad_title);
        // Waits for the served advert's title before tapping, then expects an ACTION_VIEW intent
        // for the listen page.
        await(() -> "听书新体验".contentEquals(title.getText()));
        home.findViewById(R.id.iv_ad_content).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(NBSConstant.URL_SERVER + "store/activity/listen", page.getDataString());
    }

    /** The advert titled title over the shelf, or null. */
    private static View advert(Home2Activity home, String title) {
        // Looks only at the shelf view's direct children for one that holds a tv_title equal to
        // title. A null result means the advert was closed or never shown.
        for (int i = 0; i < home.getShelf().getChildCount(); i++) {
            TextView t = home.getShelf().getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && title.contentEquals(t.getText())) {
                return home.getShelf().getChildAt(i);
            }
        }
        return null;
    }

    /** The stand-in serves no advert of these kinds. */
    private void serveNoAdvertsOf(String... kinds) {
        // Reaches into the server's store by reflection: its "adverts" field holds an object whose
        // own "adverts" field is the JSON list it serves. Every entry whose iAdvType is among
        // kinds is removed, so serveNoAdvertsOf("5") drops all kind-"5" entries.
        Object adverts = ReflectionHelpers.getField(store.server().getStore(), "adverts");
        List<JSONObject> list = ReflectionHelpers.getField(adverts, "adverts");
        list.removeIf(ad -> Arrays.asList(kinds).contains(ad.optString("iAdvType")));
    }

    private static String wapPage(Home2Activity home) {
        // Pops the next started intent, requires it to be WAPActivity, and returns its URL extra.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WAPActivity.class.getName(), page.getComponent().getClassName());
        return page.getStringExtra(WAPActivity.INPUT_PARAM_WAP_URL);
    }

    @Test
    public void splashAndPopUpAdvertsShowAsTheShelfStartsAndOpenTheirPages() throws Exception {
        Home2Activity home = start();
        // Both adverts must show as the shelf starts. Tapping one's layout removes it from the
        // shelf and opens its WAP page: the summer page first, then the vip page.
        await(() -> advert(home, "夏日读书季") != null && advert(home, "会员限时八折") != null);
        advert(home, "夏日读书季").findViewById(R.id.rylyt_adLayout_Y).performClick();
        assertNull(advert(home, "夏日读书季"));
        assertEquals(NBSConstant.URL_SERVER + "store/activity/summer", wapPage(home));
        advert(home, "会员限时八折").findViewById(R.id.rylyt_adLayout_Y).performClick();
        assertNull(advert(home, "会员限时八折"));
        assertEquals(NBSConstant.URL_SERVER + "store/activity/vip", wapPage(home));
    }

    @Test
    public void advertRowAmongTheBooksOpensItsPageAndALongPressDeletesIt() throws Exception {
        serveNoAdvertsOf("5");
        // A read history with one local text file gives the shelf a book, so the advert row that
        // arrives later is not its only item.
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "walden.txt");
        Files.write(book.toPath(), "Walden.\n".getBytes(StandardCharsets.UTF_8));
        ReadHistory history = new ReadHistory();
        history.add(new BookUrl(book.getPath()));
        StorageService.startService(RuntimeEnvironment.getApplication()).saveReadHistory(history);
        Home2Activity home = start();
        await(() -> Views.shelf(home, true).contains("星河旅人"));
        GridView grid = home.findViewById(R.id.grid);
        // The advert row is taken to be the last shelf item, and row > 0 confirms that the book
        // comes before it. Tapping the row opens store/book/1002.
        int row = Views.shelf(home).size() - 1;
        assertTrue(row > 0);
        grid.performItemClick(grid.getChildAt(row), row, row);
        assertEquals(NBSConstant.URL_SERVER + "store/book/1002", wapPage(home));
        // A long press asks for confirmation. The positive button deletes the row, and after the
        // looper idles, Views.shelf(home, true) must be empty.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(row), row, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), Views.shelf(home, true));
    }

    @Test
    public void advertsOfKindsNotServedStayAway() throws Exception {
        serveNoAdvertsOf("1", "3", "4", "5");
        Home2Activity home = start();
        // The recommendation title shows that the server has answered. After another 500 ms, no
        // tv_title advert view may be on the shelf and no data item may have type 98.
        await(() -> "山间小镇".contentEquals(((TextView) home.findViewById(R.id.commend_book_title_txt)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(home.getShelf().findViewById(R.id.tv_title));
        for (ListItem item : home.getShelf().getDataModel()) {
            assertNotEquals(98, item.type);
        }
    }

    @Test
    public void recommendedBooksShowOnTheEmptyShelf() throws Exception {
        Home2Activity home = start();
        final View first = home.findViewById(R.id.book_item1);
        // The first recommended slot becomes visible once the server's list arrives; its text and
        // the recommendation block are checked next.
        await(() -> first.getVisibility() == View.VISIBLE);
        assertEquals("旧书店的秘密", ((TextView) first.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.shelf_recommend).getVisibility());
    }

    @Test
    public void recommendationCardCollectsItsBookThenGivesWayToTheDailySignIn() throws Exception {
        // Collecting runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Home2Activity home = start();
        final TextView book = home.findViewById(R.id.commend_book_title_txt);
        // Collecting needs both the card's book and a signed-in client. The book counts as
        // collected once the user has a stored net mark for 1001.
        await(() -> "山间小镇".contentEquals(book.getText()) && ApplicationInfo.nbsApi.isLogin());
        home.findViewById(R.id.commend_book_btn2).performClick();
        final String user = ApplicationInfo.nbsApi.getUserName();
        await(() -> StorageService.instance().getBookNetMark(user, 1001) != null);

        // with the book on the shelf the card offers the daily sign-in instead, once a day
        for (final String told : new String[]{"签到成功，获得5书币", "今天已经签到过了"}) {
            // Two fresh launchers run in a row. The first sign-in toasts a reward of 5 coins, and
            // the second is told it already signed in today. Each time, the sign card hides after
            // the tap and the recommendation card stays gone.
            Home2Activity next = start();
            final View sign = next.findViewById(R.id.shelf_sign);
            await(() -> sign.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, next.findViewById(R.id.shelf_commend).getVisibility());
            next.findViewById(R.id.btn_sign_to_sign).performClick();
            await(() -> told.equals(lastToast()));
            assertEquals(View.GONE, sign.getVisibility());
        }
    }

    @Test
    public void aBookCollectedWhileASyncRunsStaysOnTheShelf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Home2Activity home = start();
        final TextView book = home.findViewById(R.id.commend_book_title_txt);
        // Also waits for the startup sync to end, so the refresh below starts a sync of its own.
        await(() -> "山间小镇".contentEquals(book.getText()) && ApplicationInfo.nbsApi.isLogin()
                && SyncUtil.getInstance().getSyncState() != SyncUtil.SYNC_STATE_RUNNING);
        final String user = ApplicationInfo.nbsApi.getUserName();
        // collect (it asks for the book's details), then the menu's cloud-shelf refresh; both answers arrive
        // before the screen takes them: the book goes on the shelf while the sync runs, with the server's list
        // of before
        home.findViewById(R.id.commend_book_btn2).performClick();
        // The real-time sleeps let the collect reply, and later the sync reply, arrive while the
        // main looper is not run, so both wait queued. performItemClick(5) taps the sixth menu row
        // by position, and the sync must already be RUNNING. At the end, the mark for 1001 must
        // survive the sync.
        Thread.sleep(1000);
        home.getShelf().showMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu.getListView()).performItemClick(5);
        assertEquals(SyncUtil.SYNC_STATE_RUNNING, SyncUtil.getInstance().getSyncState());
        Thread.sleep(1000);
        await(() -> SyncUtil.getInstance().getSyncState() != SyncUtil.SYNC_STATE_RUNNING && "收藏成功".equals(lastToast()));
        assertNotNull(StorageService.instance().getBookNetMark(user, 1001));
    }

    @Test
    public void cloudBookWithNewChaptersIsReportedAfterTheSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo.loadConfig(app);
        // A fresh account per run, such as "cloud123456" from nanoTime mod 1000000, so
        // registration does not meet an existing name.
        final String user = "cloud" + (System.nanoTime() % 1000000);
        Await.Reply reg = new Await.Reply();
        ApplicationInfo.nbsApi.userReg(app, new NBSUserInfo(user, "secret1", null), reg, null);
        reg.await();
        Await.Reply added = new Await.Reply();
        ApplicationInfo.nbsApi.addCloudBooks(app, "1002", added);
        added.await();
        // this device kept the cloud shelf when the book had two of the three chapters the store has now
        SyncUtil.getInstance().sync(app, user, false, false);
        await(() -> StorageService.instance().getBookNetMark(user, 1002) != null);
        BookNetMark kept = StorageService.instance().getBookNetMark(user, 1002);
        kept.vct = "2";
        StorageService.instance().saveBookNetMark(user, kept);

        start();
        // The welfare dialog is closed with its delete button before the update report, an
        // AlertDialog, is awaited.
        welfare().findViewById(R.id.ivDelete).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.shelf_cloud_updates), shadowOf(report).getTitle().toString());
        // The report's message is the updated book's name, and its title is the updates string.
        assertEquals("星河旅人", shadowOf(report).getMessage().toString());
        assertEquals("3", StorageService.instance().getBookNetMark(user, 1002).vct);
    }

    @Test
    public void systemBroadcastShowsAMessageNotificationThatOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo.loadConfig(app);
        // the network came up
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After the CONNECTIVITY_ACTION broadcast, the app fetches a message and posts it under
        // ID_UNREAD_MENTION_STATUS, which is polled for below.
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(NotificationUtils.ID_UNREAD_MENTION_STATUS) != null);
        Notification n = shadowOf(nm).getNotification(NotificationUtils.ID_UNREAD_MENTION_STATUS);
        assertEquals("新书上架", n.extras.getString(Notification.EXTRA_TITLE));

        // Launching Home2Activity with the intent saved in the notification's PendingIntent makes
        // it go straight on to the store page for book 1001.
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class, shadowOf(n.contentIntent).getSavedIntent())
                .setup().get();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(OnlineBookStoreActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(OnlineBookStoreActivity.INPUT_PARAM_WAP_URL)
                .startsWith(NBSConstant.URL_SERVER + "store/book/1001"));
    }
}
