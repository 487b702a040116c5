/*
 * One Robolectric test of the market prompt: it seeds SharedPreferences as if the prompt had been
 * answered once at an older time, then starts the host with the stub server's online-params URL.
 * The test expects WidgeActivity, then RegulateActivity carrying the server's newer time.
 * Confirming in the prompt must open the market listing, finish the prompt, store the new time and
 * title, and count the confirm event in the UmEvents preferences.
 */
package dornebex.example.mylibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.torsaza.framework.stubs.host.MarketPromptStarter;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dornebex.example.mylibrary.util.SharedPrefUtils;

/** The market prompt: the host starts WidgeActivity, which opens RegulateActivity; the choice is stored. */
@RunWith(RobolectricTestRunner.class)
public class MarketPromptTest {

    @Test
    public void newerServerTimeOpensPromptAndChoiceIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The prompt was answered once, before the server's parameters (2024-06-01 09:00:00) were set.
        SharedPrefUtils.writeIntToSP(app, "CountSet", 1);
        SharedPrefUtils.writeStringToSP(app, "TimeSet", "CurrentTime", "2024-01-01 00:00:00");
        NBSServer server = NBSServer.start(0);
        try {
            MarketPromptStarter.start(app, server.getBaseUrl() + "v1/app/?op=onlineparams&ak=tkr_android");
            Intent widge = shadowOf(app).getNextStartedActivity();
            assertEquals(WidgeActivity.class.getName(), widge.getComponent().getClassName());
            // Only create() is run; the widget activity fetches the parameters from the stub
            // server.
            ActivityController<WidgeActivity> wc = Robolectric.buildActivity(WidgeActivity.class, widge).create();

            Intent prompt = null;
            // Polls with real 100 ms sleeps for up to 20 s, not looper idles, so the fetch has
            // time to finish.
            for (int i = 0; i < 200 && prompt == null; i++) {
                Thread.sleep(100);
                prompt = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull("no prompt opened", prompt);
            assertEquals(RegulateActivity.class.getName(), prompt.getComponent().getClassName());
            // The prompt receives the server's time in its "time" extra.
            assertEquals("2024-06-01 09:00:00", prompt.getStringExtra("time"));

            RegulateActivity ra = Robolectric.buildActivity(RegulateActivity.class, prompt).setup().get();
            assertEquals("新版本已在应用市场上架，去市场看看吧",
                    ((TextView) ra.findViewById(R.id.title_text)).getText().toString());
            ra.findViewById(R.id.confirm_layout).performClick();

            Intent market = shadowOf(app).getNextStartedActivity();
            assertEquals("market://details?id=com.torsaza.framework.hd", market.getDataString());
            assertTrue(ra.isFinishing());
            // The confirm step stores the server time and the prompt title, which a later
            // comparison reads.
            assertEquals("2024-06-01 09:00:00", SharedPrefUtils.readStringFromSP(app, "TimeSet", "CurrentTime"));
            assertEquals("新版本已在应用市场上架，去市场看看吧", SharedPrefUtils.readStringFromSP(app, "TitleSet", "TitleText"));
            SharedPreferences events = app.getSharedPreferences("UmEvents", Context.MODE_PRIVATE);
            // The confirm counter goes up once and the decline counter stays at 0.
            assertEquals(1, events.getInt("sure_go_market", 0));
            assertEquals(0, events.getInt("un_go_market", 0));
        } finally {
            // The stub server is stopped even when an assert fails.
            server.stop();
        }
    }
}
