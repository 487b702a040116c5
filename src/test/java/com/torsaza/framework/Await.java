package com.torsaza.framework;

import android.os.Looper;

import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waiting in tests for work on other threads while the main looper runs. */
public final class Await {
    private Await() {
    }

    /** Lets the main looper run until cond holds or timeoutMs have passed; says whether it holds. */
    public static boolean until(long timeoutMs, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.call()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** Collects one answer of the book-store API. */
    public static class Reply extends NBSApiCallback {
        public volatile Object data;
        public volatile NBSError error;
        public volatile boolean done;

        @Override
        public void onFinished(Object d) {
            data = d;
            done = true;
        }

        @Override
        public void onFailed(NBSError e) {
            error = e;
            done = true;
        }

        /** Waits for the answer, 15 s at most. */
        public Reply await() throws Exception {
            assertTrue("no answer from the server", until(15000, () -> done));
            return this;
        }
    }
}
