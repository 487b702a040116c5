package com.torsaza.framework.advert;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.KyInstlAdListener;
import com.jalnotra.kyview.KyAdInstlView;
import com.jalnotra.obj.AdSettings;
import com.torsaza.framework.stubs.server.AdAgentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adverts with the stand-ins: the interstitial ad (KyAdInstlView) against the ad agent stand-in on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {
    private AdAgentServer agent;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        agent = AdAgentServer.start(0);
        System.setProperty(AdSettings.ADDRESS_PROPERTY, agent.getAddress());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(AdSettings.ADDRESS_PROPERTY);
        agent.stop();
    }

    /** Records what the interstitial tells its owner. */
    static class Listener implements KyInstlAdListener {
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

        @Override
        public void onAdClicked(KyAdBaseView view) {
        }
    }

    /** Runs the main looper until done says so (requests run on threads of their own). */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void interstitialShowsReportsItsImpressionAndCloses() throws Exception {
        final Listener listener = new Listener();
        final KyAdInstlView instl = new KyAdInstlView(activity, "torsaza-reader", AdSettings.getAdAddress(), 1, 1,
                Color.WHITE, "广告", false);
        instl.setInstlAdListener(listener);
        waitFor(() -> listener.received || listener.failure != null);
        assertTrue(listener.failure, listener.received);
        assertEquals("7001", instl.getAdsBean().getAdId());
        assertEquals("http://" + agent.getAddress() + "/click/7001?from=instl&app=reader", instl.getAdsBean().getClickUrl());

        assertTrue(instl.showInstl(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(20001));
        // showing the ad reports one impression (display 1, no click) to the agent
        waitFor(() -> !agent.getReports().isEmpty());
        List<String> reports = agent.getReports();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("<adid>7001</adid><display>1</display><click>0</click>"));

        View close = dialog.findViewById(20002);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void agentWithoutAnAdIsAFailedConnection() throws Exception {
        // no app id (none given, none in the manifest): the agent answers without an ad
        final Listener listener = new Listener();
        KyAdInstlView instl = new KyAdInstlView(activity, null, AdSettings.getAdAddress(), 1, 1, Color.WHITE, "广告", false);
        instl.setInstlAdListener(listener);
        waitFor(() -> listener.received || listener.failure != null);
        assertFalse(listener.received);
        assertEquals("XMLCP IS NULL", listener.failure);
    }
}
