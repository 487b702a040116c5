package dornebex.example.mylibrary.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The online parameters of the market prompt, fetched from the parameter server (a setting; it
 * points at this machine). The server answers {"rs":1,"dt":[{...}]} with the string parameters
 * dialog ("on" switches the prompt on), dialog_channels (the channels that open it, comma
 * separated, or "all"), detail (the prompt's text), package (the app to open in the market) and
 * create_time ("yyyy-MM-dd HH:mm:ss", when the parameters were set).
 * initRequest blocks, so it runs off the main thread. A failed request leaves the prompt off.
 */
public class OnlineParameterRequest {

    private static String serverUrl = "http://127.0.0.1:8086/v1/app/?op=onlineparams&ak=tkr_android";

    private volatile JSONObject params = new JSONObject();
    private String channel = "";

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public void initRequest() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            JSONObject result = new JSONObject(bos.toString("UTF-8"));
            JSONArray dt = result.optJSONArray("dt");
            if (result.optInt("rs") == 1 && dt != null && dt.length() > 0) {
                params = dt.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void setUmChannel(String channel) {
        this.channel = channel == null ? "" : channel;
    }

    /** Whether the prompt is switched on at all. */
    public boolean isDialog() {
        return "on".equalsIgnoreCase(params.optString("dialog"));
    }

    /** Whether the prompt opens for this app's channel. */
    public boolean isOpenDialog() {
        for (String c : params.optString("dialog_channels").split(",")) {
            c = c.trim();
            if (c.equalsIgnoreCase("all") || (c.length() > 0 && c.equalsIgnoreCase(channel))) {
                return true;
            }
        }
        return false;
    }

    public String getDetial() {
        return params.optString("detail", "");
    }

    public String getAppPackage() {
        return params.optString("package", "");
    }

    public String getCreateTime() {
        return params.optString("create_time", "");
    }
}
