package com.torsaza.framework.os.android.model.data;

import org.json.JSONObject;

/**
 * The answer to a daily sign-in: the days signed in a row (1 to 7, the calendar runs in weeks)
 * and the reward text (e.g. "5书币").
 */
public class SignInfo {
    private int cc;
    private String ms;

    public int getCc() {
        return cc;
    }

    public String getMs() {
        return ms;
    }

    /** From the server's item {cc, ms}. */
    public static SignInfo fromJSON(JSONObject obj) {
        SignInfo info = new SignInfo();
        info.cc = obj.optInt("cc");
        info.ms = obj.optString("ms");
        return info;
    }
}
