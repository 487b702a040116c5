package com.torsaza.framework.os.android.listener;

/**
 * Told when a dialog that interrupts reading (the chapter price dialog) is closed.
 */
public interface OnDlgDimissListener {
	/**
	 * @param stopReading true when the user closed the dialog without going on (close or
	 *                    membership button), so reading stops at the locked chapter
	 */
	void onDlgDismiss(boolean stopReading);
}
