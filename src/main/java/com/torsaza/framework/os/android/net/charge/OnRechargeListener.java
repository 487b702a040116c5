package com.torsaza.framework.os.android.net.charge;

/**
 * Told when a recharge (or a membership bought through a pay channel) has been paid and confirmed
 * by the server.
 */
public interface OnRechargeListener {
	void onRechargeComplete();
}
