package com.torsaza.framework.os.android.model.data;

import org.json.JSONObject;

/**
 * One entry of the user's feedback thread: what the user wrote and when, and the service's reply
 * and when (both empty until answered).
 */
public class FeedbackBean {
    private String nvContent;
    private String nvReply;
    private String dCreateDate;
    private String dRepDate;

    public String getNvContent() {
        return nvContent;
    }

    public String getNvReply() {
        return nvReply;
    }

    public String getdCreateDate() {
        return dCreateDate;
    }

    public String getdRepDate() {
        return dRepDate;
    }

    /** From the server's item {nvContent, nvReply, dCreateDate, dRepDate}. */
    public static FeedbackBean fromJSON(JSONObject obj) {
        FeedbackBean bean = new FeedbackBean();
        bean.nvContent = obj.optString("nvContent");
        bean.nvReply = obj.optString("nvReply");
        bean.dCreateDate = obj.optString("dCreateDate");
        bean.dRepDate = obj.optString("dRepDate");
        return bean;
    }
}
