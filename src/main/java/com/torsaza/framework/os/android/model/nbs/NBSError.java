package com.torsaza.framework.os.android.model.nbs;

/**
 * An error of a book-store request: the server's "rs" code with its "em" text, or a local code
 * (-100 no network, -103 request error, -104 bad data, -105 no response, -106 timeout) with a text
 * or a string resource id. showErr prefers errMsgID when it is not 0.
 */
public class NBSError {
	public int errCode;
	public String errMsg;
	public int errMsgID;

	public NBSError(int errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public NBSError(int errCode, int errMsgID) {
		this.errCode = errCode;
		this.errMsgID = errMsgID;
	}

	@Override
	public String toString() {
		return "NBSError(" + errCode + ", " + (errMsg != null ? errMsg : ("#" + errMsgID)) + ")";
	}
}
