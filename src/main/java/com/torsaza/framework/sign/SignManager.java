package com.torsaza.framework.sign;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * Daily sign-in: the sign center, submitting today's sign-in, the newcomer task, and the flags the
 * screens share about the sign page.
 */
public class SignManager {

    /** The server's answer code for a second sign-in on the same day. */
    public static final int RS_ALREADY_SIGNED = 40;

    private static SignManager instance;

    /** Set when the sign page must load again (e.g. after the newcomer plan was bought). */
    public boolean isNeedReloadSignPage = false;

    /** Whether the screen now closing was opened from the sign page; it then sets no result. */
    private boolean signPage = false;

    public static synchronized SignManager getInstance() {
        if (instance == null) {
            instance = new SignManager();
        }
        return instance;
    }

    public boolean getSignPage() {
        return signPage;
    }

    public void setSignPage(boolean signPage) {
        this.signPage = signPage;
    }

    private static NBSApi api() {
        if (ApplicationInfo.nbsApi == null) {
            ApplicationInfo.nbsApi = new NBSApi();
        }
        return ApplicationInfo.nbsApi;
    }

    /** Opens the sign center, the store's sign-in activity page. */
    public void openSignCenter(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(api().getActivityUrl(ctx, "signin")));
        if (!(ctx instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * Signs the user in for today. callback.onFinished gets the SignInfo (days in a row, reward);
     * when today is signed already it gets the server's NBSError instead. Other failures (e.g. not
     * logged in) are shown and go to callback.onFailed.
     */
    public void submitSign(final Context ctx, final NBSApiCallback callback) {
        api().submitSign(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                callback.onFinished(data);
            }

            @Override
            public void onFailed(NBSError error) {
                if (error.errCode == RS_ALREADY_SIGNED) {
                    callback.onFinished(error);
                } else {
                    callback.showErr(ctx, error);
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * The state of the newcomer task (an Integer to callback.onFinished): 2 while the 7-day
     * membership for newcomers is on offer, 1 once it is used.
     */
    public void getNewComerTaskState(Context ctx, NBSApiCallback callback) {
        api().getNewComerTaskState(ctx, callback);
    }
}
