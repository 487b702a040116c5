/*
 * Robolectric test of the read-aloud lock screen against a local NBSServer stub: it registers a
 * fresh user, fetches a store book's details, opens it online through ChargeCenter, and builds the
 * reader from the intent that produces. ReadAloudHost then starts the lock screen, asks it to
 * refresh and closes it, while the test checks the screen's text and the reader's chapter. setUp
 * points NBSConstant at the stub and clears ApplicationInfo.nbsApi before loadConfig, which the
 * test then relies on for the API it uses. await polls each condition through Await.until for up
 * to 15000 ms and fails with "timed out".
 */
package com.torsaza.framework.os.android.vicereading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.stubs.host.ReadAloudHost;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The read-aloud lock screen over a store book open in the reader; ReadAloudHost does the part of
 * the voice plugin (starts the screen, sends MY_BROADCAST).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    private NBSServer server;
    private Activity act;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick any free port; getBaseUrl reports the one it took.
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
        act = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(act);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void await(Callable<Boolean> cond) throws Exception {
        assertTrue("timed out", Await.until(15000, cond));
    }

    /** Signs a new user in and opens store book bid in the reader. */
    private TorsaZaApp openStoreBook(String bid) throws Exception {
        // Slot 0 marks that registration finished and slot 1 holds the book details; the callbacks
        // write them and await polls them.
        final Object[] got = {null, null};
        // The user name takes the last six digits of nanoTime, so users from earlier runs on the
        // same server are unlikely to clash.
        ApplicationInfo.nbsApi.userReg(act, new NBSUserInfo("lk" + (System.nanoTime() % 1000000), "secret1", null),
                new NBSApiCallback() {
                    @Override
                    public void onFinished(Object data) {
                        got[0] = Boolean.TRUE;
                    }
                }, null);
        await(() -> got[0] != null);
        ApplicationInfo.nbsApi.getBookDetails(act, bid, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                got[1] = data;
            }
        }, null);
        await(() -> got[1] != null);
        NBSBookInfo info = (NBSBookInfo) got[1];
        // OnlineRead must return true and start the reader; its intent is read from the activity's
        // started activities.
        assertTrue(new ChargeCenter(act).OnlineRead(info));
        Intent open = shadowOf(act).getNextStartedActivity();
        final TorsaZaApp reader = Robolectric.buildActivity(TorsaZaApp.class, open).setup().get();
        // Opening a store book is asynchronous, so the test waits until the viewer reports it
        // open.
        await(() -> reader.getFrame().getKJViewer().isOpen());
        return reader;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the reader shows a chapter whose title starts with prefix. */
    private static void awaitChapter(final KJViewer viewer, final String prefix) throws Exception {
        // The chapter title in the info area is the signal that a turn has finished.
        await(() -> viewer.setting.infoArea.getBookTitle().startsWith(prefix));
    }

    @Test
    public void lockScreenShowsProgressAndTurnsTheReadersChapters() throws Exception {
        TorsaZaApp reader = openStoreBook("1001");
        KJViewer viewer = reader.getFrame().getKJViewer();
        InfoArea info = viewer.setting.infoArea;

        ReadAloudHost.showLockScreen(reader);
        Intent start = shadowOf(reader).getNextStartedActivity();
        // The lock screen is built from the intent showLockScreen started, so it receives the same
        // extras.
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class, start).setup().get();
        assertEquals("正在播放：第一章 雨后", text(lock, R.id.reading_bookname));
        assertEquals(info.getPercentString(), text(lock, R.id.reading_progress));
        assertEquals(info.getTimeString(), text(lock, R.id.reading_time));
        // The date line is the month and day through getBigNum, followed by the month and day
        // characters and a space.
        assertTrue(text(lock, R.id.reading_date).startsWith(
                StringUtil.getBigNum(info.getMouth()) + "月" + StringUtil.getBigNum(info.getDay()) + "日 "));

        lock.findViewById(R.id.next_chapter).performClick();
        awaitChapter(viewer, "第二章");
        // the plugin tells the screen to refresh after the turn
        ReadAloudHost.refreshLockScreen(reader);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在播放：第二章 旧书", text(lock, R.id.reading_bookname));

        // a second tap within the click interval is dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        lock.findViewById(R.id.last_chapter).performClick();
        awaitChapter(viewer, "第一章");

        ReadAloudHost.closeLockScreen(reader);
        shadowOf(Looper.getMainLooper()).idle();
        // The close broadcast must make the lock screen finish itself.
        assertTrue(lock.isFinishing());
    }
}
