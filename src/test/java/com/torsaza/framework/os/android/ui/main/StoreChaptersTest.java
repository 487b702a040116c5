package com.torsaza.framework.os.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.torsaza.framework.Await;
import com.torsaza.framework.Await.Reply;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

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
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(act);
        user = "sc" + (System.nanoTime() % 1000000);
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

    private static void waitFor(Callable<Boolean> c) throws Exception {
        assertTrue("timed out", Await.until(20000, c));
    }

    /** Taps the book on the launcher's shelf (once the shelf has synced); the reading screen. */
    private TorsaZaApp openFromShelf() throws Exception {
        GridView grid = home.findViewById(R.id.grid);
        waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            return grid.getChildCount() > 1;
        });
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        TorsaZaApp app = Robolectric.buildActivity(TorsaZaApp.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> app.getFrame().viewer.doc != null);
        return app;
    }

    private static String page(TorsaZaApp app) {
        StringBuilder sb = new StringBuilder();
        for (TextLine line : ((TextDocument) app.getFrame().viewer.doc).getPage().lines) {
            sb.append(new String(line.text, 0, line.size).trim()).append('|');
        }
        return sb.toString();
    }

    /**
     * Turns the page (each chapter is one page). A chapter turn within 500 ms of the last tap is
     * dropped, and the host's clock stands still (the last tap may come from an earlier test at
     * the same clock time): one tap first, the turn a second later.
     */
    private static void turn(TorsaZaApp app) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        JSCatch.isJustClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        View v = app.getFrame().getActiveView();
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void everyChapterTitleShowsOnceOnItsOwnLine() throws Exception {
        TorsaZaApp app = openFromShelf();
        assertTitledOnce(page(app), "第一章 雨后", "雨停的时候");
        turn(app);
        waitFor(() -> page(app).contains("老人说"));
        assertTitledOnce(page(app), "第二章 旧书", "老人说");
    }

    private static void assertTitledOnce(String page, String title, String text) {
        assertTrue(page, page.contains("|" + title + "|" + text));
        assertEquals(page, page.indexOf(title), page.lastIndexOf(title));
    }
}
