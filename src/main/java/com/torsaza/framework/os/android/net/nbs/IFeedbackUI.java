package com.torsaza.framework.os.android.net.nbs;

/**
 * What the user sees while a request runs (WaitDialog): shown after getDelayTime() ms if the
 * request is still running, hidden when it ends; isCanceled() stops the request before it connects.
 */
public interface IFeedbackUI {
	void show();

	void hide();

	void step(float value);

	boolean isCanceled();

	int getDelayTime();
}
