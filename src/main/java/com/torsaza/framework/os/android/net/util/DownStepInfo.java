package com.torsaza.framework.os.android.net.util;

/** The progress of one running chapter download (bookID "apk" for an app download): chapters done of all. */
public class DownStepInfo {
	public String bookID;
	public int maxProgress;
	public int progress;
}
