package com.torsaza.framework.os.android.net.nbs;

import com.torsaza.framework.os.android.model.nbs.NBSError;

/**
 * Receiver of one book-store request. NBSApiExecuter hands a text reply to OnParse (NBSApiCallback
 * unwraps the envelope there and calls onFinished with "dt", or onFailed); NBSApi calls onFinished
 * with the bean it built from "dt".
 */
public interface INBSApiCallback {
	void onFinished(Object data);

	void onFailed(NBSError error);

	void onBinaryStream(Object data);

	void onCancel(int nbsid);

	void OnParse(Object data);
}
