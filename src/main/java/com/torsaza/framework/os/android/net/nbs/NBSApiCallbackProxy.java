/*
 * Forwards each of the four callback hooks to a wrapped INBSApiCallback and does nothing when it
 * is null. Parsing is inherited from NBSApiCallback, so the wrapped object receives only the
 * parsed outcome.
 */
package com.torsaza.framework.os.android.net.nbs;

import com.torsaza.framework.os.android.model.nbs.NBSError;

public class NBSApiCallbackProxy extends NBSApiCallback {

    INBSApiCallback realImpl;

    public NBSApiCallbackProxy(INBSApiCallback i) {
        realImpl = i;
    }

    public void onFinished(Object data) {
        if (realImpl != null) {
            realImpl.onFinished(data);
        }
    }

    public void onBinaryStream(Object data) {
        if (realImpl != null) {
            realImpl.onBinaryStream(data);
        }
    }

    public void onFailed(NBSError error) {
        if (realImpl != null) {
            realImpl.onFailed(error);
        }
    }

    public void onCancel(int nbsid) {
        if (realImpl != null) {
            realImpl.onCancel(nbsid);
        }
    }
}
