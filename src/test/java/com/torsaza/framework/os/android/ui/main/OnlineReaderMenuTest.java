/*
 * Tests the reading screen's menu on store books against NBSServer, which runs on a free local
 * port for each test. setUp points NBSConstant at that server, loads the config and registers a
 * fresh user, who must end up logged in. openInReader fetches a book's details, opens it through
 * ChargeCenter and builds TorsaZaApp from the intent that call started. The tests then click menu
 * items and poll for results through waitFor, because server replies arrive off the test thread.
 */
package com.torsaza.framework.os.android.ui.main;

import static com.torsaza.framework.Views.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.Await.Reply;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The reader's menu on a store (KOT) book, against the book-store stand-in on 127.0.0.1: the
 * contents list the server's chapters and open the one chosen; the download item downloads
 * chapters to the book's .koc cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OnlineReaderMenuTest {
    private NBSServer server;
    private Activity act;
    private String user;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getBaseUrl reports the real address.
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // The static api is cleared so that the one used below is the api loadConfig sets up in
        // this test.
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(act);
        // Takes the nanoTime remainder, for example "om123456", so each run registers a different
        // name on the server.
        user = "om" + (System.nanoTime() % 1000000);
        Reply r = new Reply();
        ApplicationInfo.nbsApi.userReg(act, new NBSUserInfo(user, "secret1", null), r, null);
        // The callback sets r.done; the result of registration is then checked through isLogin.
        waitFor(() -> r.done);
        assertTrue(ApplicationInfo.nbsApi.isLogin());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls c until it returns true or 20000 ms pass, failing with "timed out" on expiry.
     */
    private static void waitFor(Callable<Boolean> c) throws Exception {
        assertTrue("timed out", Await.until(20000, c));
    }

    /** The store book bid opened in the reading screen, its menu shown. */
    private TorsaZaApp openInReader(String bid) throws Exception {
        Reply r = new Reply();
        ApplicationInfo.nbsApi.getBookDetails(act, bid, r, null);
        waitFor(() -> r.done);
        // OnlineRead must succeed and start an activity; its intent is read back on the next line.
        assertTrue(new ChargeCenter(act).OnlineRead((NBSBookInfo) r.data));
        // The started intent is copied and retargeted to TorsaZaApp so Robolectric can build that
        // screen with the same extras.
        Intent intent = new Intent(shadowOf(act).getNextStartedActivity()).setClassName(act, TorsaZaApp.class.getName());
        final TorsaZaApp app = Robolectric.buildActivity(TorsaZaApp.class, intent).setup().get();
        // The document loads asynchronously; the menu can only be shown after doc is set.
        waitFor(() -> app.getFrame().viewer.doc != null);
        app.getFrame().viewer.showOptionsMenu(13);
        return app;
    }

    /** Opens the contents from the menu; the screen and the reader's request. */
    private static ShadowActivity.IntentForResult openContents(TorsaZaApp app) {
        app.getFrame().getReaderMenu().getBottomBar().findViewById(R.id.kr_ll_charge_list).performClick();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // The contents must be opened for a result with REQUEST_CHAPTER, which choose relies on to
        // route the reply back.
        assertEquals(AndroidKJFileViewFrame.REQUEST_CHAPTER, started.requestCode);
        return started;
    }

    /** Chooses row i of the contents; the reader gets the result as from the system. */
    private static void choose(TorsaZaApp app, ShadowActivity.IntentForResult started, ChapterAcitvity toc, int i) {
        ListView lv = toc.findViewById(R.id.lv_chapter_list);
        // Clicks row i with its own view, position i and id i, as a real tap would.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        assertTrue(toc.isFinishing());
        // Forwards the contents screen's result code and intent to the reader as the answer to the
        // original request.
        shadowOf(app).receiveResult(started.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
    }

    @Test
    public void contentsListTheServersChaptersAndTheChosenOneOpens() throws Exception {
        TorsaZaApp app = openInReader("1001");
        ShadowActivity.IntentForResult started = openContents(app);
        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        ListView lv = toc.findViewById(R.id.lv_chapter_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_chapter_name)).getText().toString());
        }
        // All four server chapters must be listed in server order.
        assertEquals("[第一章 雨后, 第二章 旧书, 第三章 信, 第四章 山顶]", rows.toString());

        choose(app, started, toc, 1);
        waitFor(() -> page(app).contains("老人说"));
        // Row 1 is the second chapter, so the open inner file index must be the zero-based 1.
        assertEquals(1, app.getFrame().viewer.doc.getCurOpenInnerFileIndex());
    }

    /** A chapter past the part of the server's list loaded so far (30 a page) is listed by number and opens. */
    @Test
    public void aChapterNotYetInTheLoadedListOpens() throws Exception {
        TorsaZaApp app = openInReader("1002");
        OnlineResource res = ((KJTextFileKot) ((TextDocument) app.getFrame().viewer.doc).getITextFile()).getOnlineResource();
        // Clears the third entry, so the reader must fetch that chapter by its number.
        res.setItem(2, null);
        ShadowActivity.IntentForResult started = openContents(app);
        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        choose(app, started, toc, 2);
        waitFor(() -> page(app).contains("灯塔"));
    }

    @Test
    public void downloadInTheMenuDownloadsTheChaptersToTheKocCache() throws Exception {
        TorsaZaApp app = openInReader("1002");
        View down = app.getFrame().getReaderMenu().getBottomBar().findViewById(R.id.kr_ll_order_down);
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChapterDownDialog);
        Dialog dlg = ShadowDialog.getLatestDialog();
        // from the chapter being read: one chapter, or the three the book has
        GridView counts = dlg.findViewById(R.id.gv_list);
        counts.performItemClick(null, 1, 1);
        dlg.findViewById(R.id.pay_recharge).performClick();
        // Both conditions are needed: chapter 2 must be readable offline for this user, and no
        // download of the book may still be running.
        waitFor(() -> KOCFileUtil.canOfflineRead(act, user, "星河旅人", "1002", 2)
                && !ChapterDownloadUtil.bookIsDownloading("1002"));
    }
}
