package com.torsaza.framework.os.android.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** WIFI transfer: the page starts the server; a browser on 127.0.0.1:9090 lists, uploads, renames, deletes; the shelf follows. */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    /**
     * Set by the test before any helper reads it; deliverShelfLinks takes the activity from here.
     */
    private ActivityController<WifiActivity> controller;

    /**
     * Sends one request to the fixed port and returns the whole response body decoded as UTF-8. A
     * non-null body is written as UTF-8 with a fixed length equal to its byte count, not its char
     * count. Any status other than 200 fails the test before the body is read.
     */
    static String call(String method, String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9090" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            byte[] b = body.getBytes("UTF-8");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.setFixedLengthStreamingMode(b.length);
            OutputStream os = c.getOutputStream();
            os.write(b);
            os.close();
        }
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }

    /**
     * Base64 output can hold '+', '/' and '=', which a form body would alter, so the encoded text
     * is URL-encoded again.
     */
    static String b64(String s) throws Exception {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(s.getBytes("UTF-8")), "UTF-8");
    }

    static String list() throws Exception {
        return call("POST", "/TorsaZa?0.123456789", "text/plain", "");
    }

    /** The system's part: the server's shelf links go to the singleTop screen on top. */
    private void deliverShelfLinks() {
        Activity act = controller.get();
        List<Intent> links = new ArrayList<Intent>();
        Intent i;
        while ((i = shadowOf(act).getNextStartedActivity()) != null) links.add(0, i);
        for (Intent link : links) {
            // Every activity the screen started must be a link with this scheme; any other kind
            // fails here.
            assertEquals("kr", link.getData().getScheme());
            // Redelivers the link to the same activity instance, as the system would for a
            // singleTop screen.
            controller.newIntent(link);
        }
    }

    private static List<String> shelf() {
        // Reads the read history back through StorageService and keeps only the book paths, in
        // record order.
        ReadHistory rh = StorageService.startService(RuntimeEnvironment.getApplication()).loadReadHistory();
        List<String> urls = new ArrayList<String>();
        for (BookUrl bu : rh.records) urls.add(bu.url);
        return urls;
    }

    @Test
    public void browserTransfersBooksToTheShelf() throws Exception {
        // The network is marked as connected Wi-Fi before setup, which the later asserts rely on
        // for the title and the visible address.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller = Robolectric.buildActivity(WifiActivity.class).setup();
        // Runs the work the screen posted to the main looper while starting.
        shadowOf(Looper.getMainLooper()).idle();
        WifiActivity act = controller.get();
        assertEquals(act.getString(R.string.wifi_ui_txt4), ((TextView) act.findViewById(R.id.wifi_title)).getText().toString());
        TextView ip = (TextView) act.findViewById(R.id.wifi_ip);
        assertEquals(View.VISIBLE, ip.getVisibility());
        // The shown address must end with the same port that call uses.
        assertTrue(ip.getText().toString().endsWith(":9090"));
        try {
            assertTrue(call("GET", "/", null, null).contains("无线传书"));
            assertTrue(call("GET", "/TorsaZa", null, null).contains("multipart/form-data"));
            assertFalse(list().contains("<file "));

            // A multipart body: each part opens with "--" plus the boundary, lines end in CRLF,
            // and the closing boundary adds a trailing "--".
            String boundary = "----b0undary";
            String txt = "第一章\r\n山间小镇\r\n";
            call("POST", "/TorsaZa", "multipart/form-data; boundary=" + boundary,
                    "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"小镇.txt\"\r\n"
                            + "Content-Type: text/plain\r\n\r\n" + txt + "\r\n--" + boundary + "--\r\n");
            File book = new File(Environment.getExternalStorageDirectory(), "TorsaZa/小镇.txt");
            // The upload must be stored byte for byte under the external storage directory, CRLFs
            // included.
            assertEquals(txt, new String(Files.readAllBytes(book.toPath()), "UTF-8"));
            // The listed size is the UTF-8 byte count. Three CJK chars take 9 bytes, CRLF 2, four
            // CJK chars 12 and CRLF 2, giving 25 bytes.
            assertTrue(list().contains("name=\"小镇.txt\" size=\"" + txt.getBytes("UTF-8").length + "\" type=\"file\""));
            // The non-ASCII name must be URL-encoded in the path; the body must come back
            // unchanged.
            assertEquals(txt, call("GET", "/TorsaZa/" + URLEncoder.encode("小镇.txt", "UTF-8"), null, null));
            deliverShelfLinks();
            assertEquals(java.util.Arrays.asList(book.getAbsolutePath()), shelf());

            // A form carrying the old name in filename and the new name in temprenamedata, both
            // passed through b64. The asserts below expect it to rename the file.
            call("POST", "/TorsaZa", "application/x-www-form-urlencoded",
                    "act=3&filename=" + b64("小镇.txt") + "&temprenamedata=" + b64("山间小镇.txt"));
            assertTrue(list().contains("name=\"山间小镇.txt\""));
            deliverShelfLinks();
            File renamed = new File(book.getParentFile(), "山间小镇.txt");
            assertEquals(java.util.Arrays.asList(renamed.getAbsolutePath()), shelf());

            // The same form with an empty temprenamedata; the asserts below expect the file to be
            // removed and the listing to be empty.
            call("POST", "/TorsaZa", "application/x-www-form-urlencoded",
                    "act=1&filename=" + b64("山间小镇.txt") + "&temprenamedata=");
            assertFalse(renamed.exists());
            assertFalse(list().contains("<file "));
            deliverShelfLinks();
            assertTrue(shelf().isEmpty());

            act.finish();
            // Finishing the screen must set RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        } finally {
            // Runs even when an assert fails, so the server is shut down before the next test.
            controller.pause().stop().destroy();
        }
        // Once the screen is destroyed, a connection to the port must be refused. A response, or
        // any other exception, fails the test.
        try {
            list();
            fail("the server still runs after the screen closed");
        } catch (ConnectException expected) {
        }
    }
}
