package com.torsaza.framework.os.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torsaza.framework.hd.Home2Activity;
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

import java.util.concurrent.Callable;

/** The online extras against the book-store stand-in on 127.0.0.1: cloud messages, ... */
@RunWith(RobolectricTestRunner.class)
public class OnlineExtrasTest {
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

    /** Runs the main looper until cond holds (at most 15 s). */
    static void await(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.call());
    }

    @Test
    public void cloudMessageBecomesNotificationThatOpensTheShelf() throws Exception {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new NotificationReceiver().onReceive(app, new Intent().putExtra("CHECK_FREQUENCY", false));
        await(() -> shadowOf(nm).getAllNotifications().size() > 0);

        Notification n = shadowOf(nm).getNotification(NotificationUtils.ID_UNREAD_MENTION_STATUS);
        assertEquals("新书上架", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("《山间小镇》连载中，前两章免费阅读", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Home2Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra(NotificationUtils.EXTRA_CONTENT_TAG).contains("501"));
        assertEquals(2, StorageService.instance().getAllCloudMsg("").size());
    }
}
