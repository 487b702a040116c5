/*
 * Drives store book 1001 end to end. setUp registers a new user on a local NBSServer, puts the
 * book on that user's cloud shelf and builds the launcher. Each test then opens the book from the
 * shelf in the reading screen and moves between chapters with turn, a volume-key press.
 * priceDialog waits for the purchase dialog that a paid or ordered chapter brings up. waitFor
 * polls a condition through Await.until with a limit of 20000, so the tests wait for the app's
 * network work to finish rather than driving it step by step.
 */
package com.torsaza.framework.os.android.ui.main;

import static com.torsaza.framework.Views.page;
import static com.torsaza.framework.Views.shelf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.Await.Reply;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Store book 1001 (chapters 1 and 2 free, 3 and 4 paid at 4 coins each) on the cloud shelf of a
 * new user, opened from the launcher's shelf in the reading screen, against the book-store
 * stand-in: paid chapters, downloaded chapters read offline, chapter titles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StoreChaptersTest {
    private NBSServer server;
    private Home2Activity home;
    private String user;

    @Before
    public void setUp() throws Exception {
        // The app is pointed at this server's base URL before its API object is set up again, so
        // every call below goes to this server.
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
        // a fresh sync state: a sync an earlier class left running would keep the shelf from syncing
        ReflectionHelpers.setStaticField(SyncUtil.class, "instance", null);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that loadConfig sets up nbsApi afresh, under the URL just set; the calls that
        // follow use the value it leaves.
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(act);
        // A name built from the nanosecond clock, with at most six digits after the prefix, so
        // each test registers a user of its own.
        user = "sc" + (System.nanoTime() % 1000000);
        // Each Reply is awaited before the next step, because the shelf the launcher syncs must
        // already hold book 1001 for this user when Home2Activity is built.
        Reply r = new Reply();
        ApplicationInfo.nbsApi.userReg(act, new NBSUserInfo(user, "secret1", null), r, null);
        r.await();
        Reply added = new Reply();
        ApplicationInfo.nbsApi.addCloudBooks(act, "1001", added);
        added.await();
        home = Robolectric.buildActivity(Home2Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails with "timed out" when Await.until gives false, that is, when the condition did not
     * hold within the 20000 limit.
     */
    private static void waitFor(Callable<Boolean> c) throws Exception {
        assertTrue("timed out", Await.until(20000, c));
    }

    /** Taps the book on the launcher's shelf (once the shelf has synced); the reading screen. */
    private TorsaZaApp openFromShelf() throws Exception {
        GridView grid = home.findViewById(R.id.grid);
        // The grid is clicked only once the synced shelf has more than one entry; position 0 is
        // then the book that gets tapped.
        waitFor(() -> shelf(home).size() > 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Robolectric records the started intent but starts nothing, so the reading screen is
        // built from that intent by hand. It counts as ready once its viewer has a document.
        TorsaZaApp app = Robolectric.buildActivity(TorsaZaApp.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> app.getFrame().viewer.doc != null);
        return app;
    }

    /**
     * Turns the page (each chapter is one page). A chapter turn within 500 ms of the last tap is
     * dropped, and the host's clock stands still (the last tap may come from an earlier test at
     * the same clock time): one tap first, the turn a second later.
     */
    private static void turn(TorsaZaApp app) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Records a tap at the advanced time, one second before the key press below, so the 500 ms
        // check does not drop the turn.
        JSCatch.isJustClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        View v = app.getFrame().getActiveView();
        // A volume-down press and release on the active view is what turns the page.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private static Dialog priceDialog() throws Exception {
        // Both checks are needed: the latest dialog may be an earlier one, or a ChapterDownDialog
        // that is not showing yet.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChapterDownDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Two turns go from chapter one to chapter two (free) and then on to chapter three, whose
     * 4-coin price brings up the dialog. With a balance of 0, the pay button opens
     * RechargeActivity instead of buying, and chapter two stays on the page.
     */
    @Test
    public void paidChapterShowsItsPriceStaysLockedUnpaidAndIsReadOnceBoughtWithTestCoins() throws Exception {
        TorsaZaApp app = openFromShelf();
        turn(app);
        waitFor(() -> page(app).contains("老人说"));
        turn(app);
        Dialog dlg = priceDialog();
        assertEquals("4书币", text(dlg, R.id.dingyue));
        assertEquals("充值书币余额：0书币", text(dlg, R.id.chongzhi_coin));
        dlg.findViewById(R.id.pay_recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page(app).contains("老人说"));

        // with coins only a test gives, chapter 3 chosen in the contents is bought and read
        server.getStore().creditForTest(user, 100);
        // Menu 13 opens the reader menu, whose bottom bar holds the contents button.
        app.getFrame().viewer.showOptionsMenu(13);
        app.getFrame().getReaderMenu().getBottomBar().findViewById(R.id.kr_ll_charge_list).performClick();
        // The contents screen is started for a result. It is built from that intent, and its
        // choice is handed back through receiveResult, as the system would do.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        ListView lv = toc.findViewById(R.id.lv_chapter_list);
        // Item 2 counts from 0, so it is chapter 3.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        shadowOf(app).receiveResult(started.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        dlg = priceDialog();
        assertEquals("充值书币余额：100书币", text(dlg, R.id.chongzhi_coin));
        dlg.findViewById(R.id.pay_recharge).performClick();
        waitFor(() -> page(app).contains("书页里夹着"));
        // The 100 coins credited, less the 4-coin price of chapter 3, leave 96.
        assertEquals(96, server.getStore().balanceOf(user));
    }

    /**
     * Coins are credited before the book opens, and the chapters are ordered for download. The
     * wait ends once chapter 2 can be read offline and the download of 1001 is over. The screen
     * then closes and the server stops, so the reopened book can only come from the downloaded
     * files: chapter one on the first page, then two and three after each turn.
     */
    @Test
    public void downloadedChaptersAreReadInTurnWithTheServerStopped() throws Exception {
        server.getStore().creditForTest(user, 100);
        TorsaZaApp app = openFromShelf();
        app.getFrame().viewer.showOptionsMenu(13);
        app.getFrame().getReaderMenu().getBottomBar().findViewById(R.id.kr_ll_order_down).performClick();
        Dialog dlg = priceDialog();
        ((GridView) dlg.findViewById(R.id.gv_list)).performItemClick(null, 1, 1); // the book's four chapters
        dlg.findViewById(R.id.pay_recharge).performClick();
        waitFor(() -> KOCFileUtil.canOfflineRead(app, user, "山间小镇", "1001", 2) && !ChapterDownloadUtil.bookIsDownloading("1001"));
        app.finish();
        server.stop();

        TorsaZaApp offline = openFromShelf();
        assertTrue(page(offline).contains("雨停的时候"));
        turn(offline);
        waitFor(() -> page(offline).contains("老人说"));
        turn(offline);
        waitFor(() -> page(offline).contains("书页里夹着"));
    }

    @Test
    public void everyChapterTitleShowsOnceOnItsOwnLine() throws Exception {
        TorsaZaApp app = openFromShelf();
        assertTitledOnce(page(app), "第一章 雨后", "雨停的时候");
        turn(app);
        waitFor(() -> page(app).contains("老人说"));
        assertTitledOnce(page(app), "第二章 旧书", "老人说");
    }

    /**
     * In the page text a "|" stands on each side of the title, so the first check asks for the
     * title followed directly by the chapter's first text. Equal first and last indexes show the
     * title appears only once.
     */
    private static void assertTitledOnce(String page, String title, String text) {
        assertTrue(page, page.contains("|" + title + "|" + text));
        assertEquals(page, page.indexOf(title), page.lastIndexOf(title));
    }
}
