/*
 * Base callback for network requests whose reply is a JSON string. OnParse cannot be overridden
 * and reads the "rs" status: a value of 1 passes the "dt" array to onFinished, and any other value
 * builds an NBSError and calls onFailed. Subclasses override the empty hooks, and showErr turns an
 * NBSError into a toast.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NBSApiCallback implements INBSApiCallback {

    /**
     * 流数据回调
     */
    @Override
    public void onBinaryStream(Object data) {

    }

    /**
     * 请求成功，且服务器返回数据解析成功的回调
     */
    @Override
    public void onFinished(Object data) {

    }

    /**
     * 请求取消回调
     */
    @Override
    public void onCancel(int nbsid) {

    }

    /**
     * 请求失败或服务器返回错误码的回调
     */
    @Override
    public void onFailed(NBSError error) {

    }

    public final void showErr(Context ctx, NBSError error) {
        // A message resource id takes priority over text, and when neither is set a generic
        // failure string is shown.
        if (error.errMsgID != 0) {
            ToastHelper.show(ctx, error.errMsgID);
        } else if (StringUtil.isEmpty(error.errMsg)) {
            ToastHelper.show(ctx, R.string.operation_fail);
        } else {
            ToastHelper.show(ctx, error.errMsg);
        }
    }

    @Override
    public final void OnParse(Object data) {
        int rs = 0;
        String em = null;

        try {
            String result = (String) data;
            JSONObject obj = new JSONObject(result);
            // A missing or non-numeric "rs", non-string data or bad JSON jumps to the catch, which
            // leaves rs at 0 and em null for the error below.
            rs = obj.getInt("rs");

            if (rs == 1) {
                JSONArray dt = null;
                try {
                    // A reply without "dt" still counts as success, and onFinished receives null.
                    dt = obj.getJSONArray("dt");
                } catch (JSONException e) {
                }

                try {
                    onFinished(dt);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error error) {
                }

                // Returning here means an exception thrown by a success handler does not also
                // trigger onFailed.
                return;
            }

            // If "em" is missing, rs has already been read, so onFailed still gets the real code
            // but with a null message.
            em = obj.getString("em");
            System.out.println("接口返回的Code值: " + rs);
        } catch (Exception ex) {
        }

        NBSError error = new NBSError(rs, em);
        onFailed(error);
    }
}
