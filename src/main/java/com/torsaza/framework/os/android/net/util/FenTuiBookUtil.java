package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

/**
 * Opens a recommended ("分推") book of the store in the reader: its details come from the
 * server, the channel marks set here (when given) go with it, and the ChargeCenter tool opens it.
 */
public class FenTuiBookUtil {

    private final Context ctx;
    private ChargeCenter tool;
    private String cv;
    private String coid;
    private String rwy;

    public FenTuiBookUtil(Context ctx) {
        this.ctx = ctx;
    }

    public void setTool(ChargeCenter tool) {
        this.tool = tool;
    }

    /** The channel the book is opened from (null keeps the book's own). */
    public void setChannl(String cv, String coid, String rwy) {
        this.cv = cv;
        this.coid = coid;
        this.rwy = rwy;
    }

    public void openFentuiBook(String bookId) {
        ApplicationInfo.nbsApi.OpenFenTuiBook(ctx, bookId, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                if (!(data instanceof NBSBookInfo) || tool == null) {
                    return;
                }
                NBSBookInfo info = (NBSBookInfo) data;
                if (cv != null) {
                    info.cv = cv;
                }
                if (coid != null) {
                    info.coid = coid;
                }
                if (rwy != null) {
                    info.rwy = rwy;
                }
                tool.OnlineRead(info);
            }

            @Override
            public void onFailed(NBSError error) {
                showErr(ctx, error);
            }
        }, new WaitDialog(ctx, true));
    }
}
