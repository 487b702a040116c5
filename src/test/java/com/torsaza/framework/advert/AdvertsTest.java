/*
 * Exercises the advert paths end to end under Robolectric: an interstitial ad loaded through
 * InterstitialAdHost from a local ad agent server, and book-store adverts fetched from a local
 * NBSServer that startStore points the app at. setUp and tearDown own the agent and the system
 * property that carries its address, for every test. Each store test starts its own NBSServer and
 * stops it in a finally block. Requests run on threads of their own, so every test ends its waits
 * through waitFor, which keeps the main looper running until a callback or the server's state
 * shows the result.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.os.Looper;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.KyInstlAdListener;
import com.jalnotra.kyview.KyAdInstlView;
import com.jalnotra.obj.AdSettings;
import com.torsaza.framework.Await;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.GuideView;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.GuideViewNew;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.stubs.host.InterstitialAdHost;
import com.torsaza.framework.stubs.server.AdAgentServer;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adverts with the stand-ins: the interstitial ad (KyAdInstlView, created as a host app does it:
 * InterstitialAdHost) against the ad agent stand-in on 127.0.0.1, and the reader's advert pages
 * from the book-store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {
    private AdAgentServer agent;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getAddress then gives the real host and port,
        // which the expected click URLs are built from.
        agent = AdAgentServer.start(0);
        // Set before any test loads an ad, so the ad settings reach this test's agent; tearDown
        // clears it so it cannot carry over into the next test.
        System.setProperty(AdSettings.ADDRESS_PROPERTY, agent.getAddress());
        // A bare Activity taken through setup (created, started, resumed) serves as the Context
        // and dialog owner for every load and click.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(AdSettings.ADDRESS_PROPERTY);
        agent.stop();
    }

    /** Records what the interstitial tells its owner. */
    static class Listener implements KyInstlAdListener {
        /**
         * Set once an ad arrives; failure keeps the reason of a failed load. The waits treat
         * either one as the end of a load.
         */
        boolean received;
        String failure;

        @Override
        public void onReceivedAd(KyAdBaseView view) {
            received = true;
        }

        @Override
        public void onConnectFailed(KyAdBaseView view, String reason) {
            failure = reason;
        }

        /**
         * Clicks are not checked by these tests, so nothing is recorded.
         */
        @Override
        public void onAdClicked(KyAdBaseView view) {
        }
    }

    /** Runs the main looper until done says so (requests run on threads of their own). */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Ten seconds at most. Await.until idles the main looper between checks, so callbacks
        // posted to the main thread run while the test waits.
        assertTrue("timed out", Await.until(10000, done));
    }

    @Test
    public void interstitialShowsReportsItsImpressionAndCloses() throws Exception {
        final Listener listener = new Listener();
        final KyAdInstlView instl = InterstitialAdHost.load(activity, "torsaza-reader", listener);
        // Waiting for either outcome ends the wait as soon as a load fails, and the next assert
        // then shows the failure reason as its message.
        waitFor(() -> listener.received || listener.failure != null);
        assertTrue(listener.failure, listener.received);
        assertEquals("7001", instl.getAdsBean().getAdId());
        // The click URL embeds the agent's own address and port, so a match shows the answer came
        // from this test's agent.
        assertEquals("http://" + agent.getAddress() + "/click/7001?from=instl&app=reader", instl.getAdsBean().getClickUrl());

        assertTrue(instl.showInstl(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content is checked only by the presence of the view with id 20001.
        assertNotNull(dialog.findViewById(20001));
        // showing the ad reports one impression (display 1, no click) to the agent
        waitFor(() -> !agent.getReports().isEmpty());
        List<String> reports = agent.getReports();
        // Exactly one report is expected. A second report would mean the impression was counted
        // twice.
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("<adid>7001</adid><display>1</display><click>0</click>"));

        View close = dialog.findViewById(20002);
        close.performClick();
        // Idling lets the dismissal the click queued on the main looper run before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void agentWithoutAnAdIsAFailedConnection() throws Exception {
        // no app id (none given, none in the manifest): the agent answers without an ad
        final Listener listener = new Listener();
        InterstitialAdHost.load(activity, null, listener);
        waitFor(() -> listener.received || listener.failure != null);
        assertFalse(listener.received);
        // A null app id makes the agent answer without an ad, and the listener gets this reason
        // rather than onReceivedAd.
        assertEquals("XMLCP IS NULL", listener.failure);
    }

    /** Starts the book-store stand-in and points the app at it (the caller stops it). */
    private NBSServer startStore() throws Exception {
        NBSServer server = NBSServer.start(0);
        // Port 0 again gives a free port; the app's server base URL is switched to it before the
        // configuration is loaded.
        NBSConstant.setServer(server.getBaseUrl());
        // nbsApi is reset so that loadConfig sets it up again against this server, instead of
        // reusing one left from an earlier test.
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(activity);
        return server;
    }

    /** Loads the shelf's adverts of one kind from the stand-in. */
    private AdverInfoManager preload(int type) throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals. If the load fails, onFinished is never called and waitFor fails after ten
        // seconds.
        final boolean[] loaded = {false};
        AdverInfoManager.getInstance().preLoadAdvert(activity, type, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                loaded[0] = true;
            }
        });
        waitFor(() -> loaded[0]);
        return AdverInfoManager.getInstance();
    }

    /** Turns one page forward the way the reader does (no turn animation). */
    private static void nextPage(KJViewer viewer) {
        viewer.aniRefresh(116, null);
        // Idling runs the redraw the page turn queued, so the viewer's page state is settled when
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View page, float x) {
        // Down at time 0 and up at 50 ms at the same point make a short tap, neither a long press
        // nor a swipe.
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 200, 0));
    }

    @Test
    public void readerShowsTheServersAdvertPagesByItsDisplayRule() throws Exception {
        NBSServer server = startStore();
        try {
            File book = new File(activity.getFilesDir(), "walden.txt");
            StringBuilder text = new StringBuilder();
            // Four hundred numbered paragraphs give the book enough pages to reach the second
            // advert on page 8.
            for (int i = 0; i < 400; i++) {
                text.append("第").append(i).append("段 湖水很静，树林在风里摇。\n");
            }
            Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            // The reader takes the book path from an extra whose key is Intent.ACTION_VIEW.
            Intent open = new Intent(Intent.ACTION_VIEW).setClassName(activity, TorsaZaApp.class.getName())
                    .putExtra(Intent.ACTION_VIEW, book.getAbsolutePath());
            TorsaZaApp reader = Robolectric.buildActivity(TorsaZaApp.class, open).setup().get();
            final AdvertDisplayManager ads = AdvertDisplayManager.getInstance();
            // the two reader adverts (kind 8) of the stand-in: first on page 3, then every 5th page
            waitFor(() -> ads.mAdNumber == 2);
            AndroidKJViewer viewer = (AndroidKJViewer) reader.getFrame().getKJViewer();
            // With no turn animation, each nextPage finishes within its single idle.
            viewer.setting.mediaSetting.aniFXTxtNextPage.fxType = AnimationFX.FX_NONE;

            nextPage(viewer);
            nextPage(viewer);
            assertFalse(ads.isAdvertPage(viewer));
            // The percent is taken on page 2, so it can be compared with the one the advert page
            // shows.
            String before = viewer.setting.infoArea.getPercentString();
            nextPage(viewer);
            assertTrue(ads.isAdvertPage(viewer));
            assertEquals(AdvertDisplayManager.DISPLAY_TYPE_TITLE, ads.getDisplayType());
            View adView = ads.mBaseView.getView();
            assertEquals("旧书店的秘密", ((TextView) adView.findViewById(R.id.tv_title)).getText().toString());
            assertNotNull(((ImageView) adView.findViewById(R.id.iv_image_Y)).getDrawable());
            // the advert page keeps the reading position
            assertEquals(before, viewer.setting.infoArea.getPercentString());

            // a tap on the advert opens its page (isGo 2: the browser)
            View page = viewer.getActiveView();
            tap(page, page.getWidth() / 2f);
            // getNextStartedActivity removes the intent it returns, so a later check starts from
            // an empty queue.
            Intent go = shadowOf(reader).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, go.getAction());
            assertEquals(server.getBaseUrl() + "store/book/1003", go.getDataString());

            // Pages 4 to 7 carry no advert; the next turn reaches page 8, which is 3 + 5 by the
            // rule, and shows the second advert with no title.
            for (int i = 4; i <= 7; i++) {
                nextPage(viewer);
                assertFalse(ads.isAdvertPage(viewer));
            }
            nextPage(viewer);
            assertTrue(ads.isAdvertPage(viewer));
            assertEquals(AdvertDisplayManager.DISPLAY_TYPE_NO_TITLE, ads.getDisplayType());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shelfCardShowsTheServersRecommendationAndItsBannerOpensItsPage() throws Exception {
        NBSServer server = startStore();
        try {
            // "ad" plus up to six digits taken from the nano clock, so the name differs between
            // runs.
            final String user = "ad" + (System.nanoTime() % 1000000);
            final List<Object> got = new java.util.ArrayList<Object>();
            ApplicationInfo.nbsApi.userReg(activity, new NBSUserInfo(user, "secret1", null), new NBSApiCallback() {
                @Override
                public void onFinished(Object data) {
                    got.add(data);
                }
            }, null);
            // The advert request below is sent only after registration has answered, so got.get(1)
            // is always the advert list.
            waitFor(() -> got.size() == 1);
            // the shelf's adverts: kinds 11 (a book), 12 (a book list), 13 (a banner)
            AdverInfoManager.getInstance().preLoadAdvert(activity, AdverInfoManager.ADVERT_TYPE_SHELF, new NBSApiCallback() {
                @Override
                public void onFinished(Object data) {
                    got.add(data);
                }
            });
            waitFor(() -> got.size() == 2);
            @SuppressWarnings("unchecked")
            List<AdvertInfo> adverts = (List<AdvertInfo>) got.get(1);
            assertEquals(2, adverts.size());

            GuideViewNew card = new GuideViewNew(activity);
            activity.setContentView(card);
            // With the full list, the card shows the recommended book and hides the banner image.
            card.refreshData(adverts);
            assertEquals("山间小镇", ((TextView) card.findViewById(R.id.commend_book_title_txt)).getText().toString());
            assertEquals(View.GONE, card.findViewById(R.id.ad_img).getVisibility());
            // collect puts the recommended book on the cloud shelf
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            card.findViewById(R.id.commend_book_btn2).performClick();
            // The collect click completes off the main thread, so the test waits until the store
            // holds a net mark of book 1001 for this user.
            waitFor(() -> StorageService.instance().getBookNetMark(user, 1001) != null);

            // With only the second advert, the card shows the banner image instead, and its click
            // opens WAPActivity on the advert's URL.
            card.refreshData(adverts.subList(1, 2));
            assertEquals(View.VISIBLE, card.findViewById(R.id.ad_img).getVisibility());
            card.findViewById(R.id.ad_img).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WAPActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(server.getBaseUrl() + "store/activity/signin", page.getStringExtra(WAPActivity.INPUT_PARAM_WAP_URL));
        } finally {
            server.stop();
        }
    }

    @Test
    public void shelfStripShowsTheGdtAdvertAndItsClickOpensItsPage() throws Exception {
        NBSServer server = startStore();
        try {
            AdverInfoManager ads = preload(AdverInfoManager.ADVERT_TYPE_BOOKSHELF_GDT);
            AdvertInfo gdt = ads.getAdvertInfoByType(AdverInfoManager.ADVERT_TYPE_BOOKSHELF_GDT);
            GuideView strip = new GuideView(activity);
            activity.setContentView(strip);
            strip.setAdvert(gdt);
            assertEquals("听书新体验", ((TextView) strip.findViewById(R.id.tv_ad_title)).getText().toString());

            // The click is sent straight to the manager with the content view of the strip, as the
            // strip's own handler would do.
            ads.doAdvertClick(activity, strip.findViewById(R.id.iv_ad_content), AdverInfoManager.ADVERT_TYPE_BOOKSHELF_GDT, null);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(server.getBaseUrl() + "store/activity/listen", page.getDataString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void advertOfAnAppDownloadsItAndOpensTheInstallerFromTheClickingScreen() throws Exception {
        NBSServer server = startStore();
        try {
            AdverInfoManager ads = preload(AdverInfoManager.ADVERT_TYPE_BOOKSHELF_POP);

            // clicked on another screen than the one that loaded the adverts
            final Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            // FileProvider keeps the roots it resolved first, in an earlier test's data folder
            ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();

            // the stand-in's second pop-up advert offers an app
            AdvertInfo app = null;
            // Picks the advert with id "603"; if the server sent no such advert, app stays null.
            for (AdvertInfo a : ads.getmAdvertInfoData()) {
                if ("603".equals(a.id)) app = a;
            }
            // The prompt is shown on the second screen, so the installer intent is expected on
            // that screen and not on the one that loaded the adverts.
            ads.openWAP(shelf, app);
            Dialog prompt = ShadowDialog.getLatestDialog();
            prompt.findViewById(R.id.tvConfirm).performClick();
            // peekNextStartedActivity leaves the intent queued, so the next line can still take it
            // with getNextStartedActivity.
            waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
            assertEquals("application/vnd.android.package-archive", shadowOf(shelf).getNextStartedActivity().getType());
            File apk = new File(StorageService.getAppDownloadDir(), "KingComic.apk");
            // The downloaded file must equal, byte for byte, the file the server offers.
            assertArrayEquals(server.getStore().getAppOps().file("KingComic.apk"), Files.readAllBytes(apk.toPath()));
        } finally {
            server.stop();
        }
    }
}
