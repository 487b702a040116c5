package com.torsaza.framework.os.android.net.wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.torsaza.framework.os.android.net.wifi.service.WifiTransferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

/** WIFI transfer: a browser's requests to 127.0.0.1:9090 list, upload, rename and delete books. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferServerTest {

    static String call(String method, String path, String type, String body) throws Exception {
        return call(method, path, type, body == null ? null : body.getBytes("UTF-8"));
    }

    static String call(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9090" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
        }
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        return bos.toString("UTF-8");
    }

    static String b64(String s) throws Exception {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(s.getBytes("UTF-8")), "UTF-8");
    }

    static String list() throws Exception {
        return call("POST", "/TorsaZa?0.123456789", "text/plain", "");
    }

    static Uri nextShelfChange(Activity act) {
        Intent i = shadowOf(act).getNextStartedActivity();
        return i == null ? null : i.getData();
    }

    @Test
    public void browserListsUploadsRenamesDeletes() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        WifiTransferServer server = new WifiTransferServer(act, 9090, "/TorsaZa");
        assertTrue(server.StartServer());
        try {
            assertTrue(call("GET", "/", null, (byte[]) null).contains("无线传书"));
            assertTrue(call("GET", "/TorsaZa", null, (byte[]) null).contains("enctype=\"multipart/form-data\""));
            assertFalse(list().contains("<file "));

            String boundary = "----b0undary";
            String txt = "第一章\r\nhello\r\n";
            String upload = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"书.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n" + txt + "\r\n--" + boundary + "--\r\n";
            call("POST", "/TorsaZa", "multipart/form-data; boundary=" + boundary, upload);
            File book = new File(Environment.getExternalStorageDirectory(), "TorsaZa/书.txt");
            assertEquals(txt, new String(Files.readAllBytes(book.toPath()), "UTF-8"));
            assertTrue(list().contains("name=\"书.txt\" size=\"" + txt.getBytes("UTF-8").length + "\" type=\"file\""));
            assertEquals("kr://bookshelf:1977/add?id=" + Uri.encode(book.getAbsolutePath()), nextShelfChange(act).toString());
            assertEquals(txt, call("GET", "/TorsaZa/" + URLEncoder.encode("书.txt", "UTF-8"), null, (byte[]) null));

            call("POST", "/TorsaZa", "application/x-www-form-urlencoded", "act=3&filename=" + b64("书.txt") + "&temprenamedata=" + b64("b.txt"));
            assertTrue(list().contains("name=\"b.txt\""));
            java.util.Set<String> changes = new java.util.HashSet<String>();
            changes.add(nextShelfChange(act).getPath());
            changes.add(nextShelfChange(act).getPath());
            assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("/add", "/del")), changes);

            call("POST", "/TorsaZa", "application/x-www-form-urlencoded", "act=1&filename=" + b64("b.txt") + "&temprenamedata=");
            assertFalse(list().contains("<file "));
            assertEquals("/del", nextShelfChange(act).getPath());
        } finally {
            server.finishServer();
        }
    }
}
