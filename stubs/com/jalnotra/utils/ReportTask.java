/*
 * Stand-in for the ad SDK's ReportTask (com.jalnotra.utils; the SDK is not served by any registry):
 * sends one impression/click report (the XML from KyAdBaseView.getKyBuffer) to the ad agent, on the
 * thread that runs it. With post false the report goes as a GET with the XML as parameter "xml".
 */
package com.jalnotra.utils;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ReportTask implements Runnable {
    private final String content;
    private final String url;
    private final boolean post;
    private volatile boolean sent;

    public ReportTask(String content, String url, boolean post) {
        this.content = content;
        this.url = url;
        this.post = post;
    }

    /** Whether the agent took the report (answered 2xx). */
    public boolean isSent() {
        return sent;
    }

    @Override
    public void run() {
        if (url == null || content == null) {
            return;
        }
        if (post) {
            sent = AdViewUtils.kyPostResponse(url, content) != null;
            return;
        }
        HttpURLConnection conn = null;
        try {
            String sep = url.indexOf('?') < 0 ? "?" : "&";
            conn = (HttpURLConnection) new URL(url + sep + "xml=" + URLEncoder.encode(content, "UTF-8")).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            sent = conn.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            Log.w("ReportTask", "report to " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
