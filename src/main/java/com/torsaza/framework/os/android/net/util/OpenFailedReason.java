package com.torsaza.framework.os.android.net.util;

/** Why the last online chapter of a book could not be loaded (shown by the reading screen). */
public class OpenFailedReason {
	public long bookId;
	public String reason;

	public OpenFailedReason(long bookId, String reason) {
		this.bookId = bookId;
		this.reason = reason;
	}
}
