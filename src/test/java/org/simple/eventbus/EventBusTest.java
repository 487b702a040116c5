package org.simple.eventbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EventBus replacement (stubs/) delivers a post by event type and tag, on the main thread for MAIN. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    static class Receiver {
        final List<Object> got = new ArrayList<Object>();
        final List<Thread> threads = new ArrayList<Thread>();

        @Subscriber(mode = ThreadMode.MAIN, tag = "refreshBookshelf")
        void onRefresh(CharSequence event) {
            got.add(event);
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void postReachesSubscriberByTypeAndTagOnMainThread() throws Exception {
        Receiver r = new Receiver();
        EventBus bus = EventBus.getDefault();
        bus.register(r);
        try {
            bus.post("now", "refreshBookshelf");
            bus.post("wrong tag", "showDailyShareDialog");
            bus.post(Integer.valueOf(1), "refreshBookshelf");
            Thread worker = new Thread(() -> bus.post("from worker", "refreshBookshelf"));
            worker.start();
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            bus.unregister(r);
        }
        bus.post("after unregister", "refreshBookshelf");
        assertEquals(Arrays.asList("now", "from worker"), r.got);
        assertEquals(Looper.getMainLooper().getThread(), r.threads.get(1));
    }
}
