package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the error reports of network requests: each report (time, tag, url, message) is logged and
 * appended to the file NETWORK_LOG in the app's files directory, which is cut back to its newer
 * half when it grows past MAX_LOG_SIZE. Tags: neterror, timeout, exception, reponseerror,
 * codeerror, result_null.
 */
public class CrashHandler {
	private static final String TAG = "CrashHandler";
	public static final String NETWORK_LOG = "network_errors.log";
	private static final int MAX_LOG_SIZE = 64 * 1024;

	public static synchronized void dealWithExceptionNew(Context context, String url, String msg, String tag) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\t" + tag
				+ "\t" + url + "\t" + (msg == null ? "" : msg.replace('\n', ' ')) + "\n";
		Log.w(TAG, line.trim());
		if (context == null)
			return;
		File file = new File(context.getFilesDir(), NETWORK_LOG);
		try {
			if (file.length() > MAX_LOG_SIZE)
				trim(file);
			FileOutputStream out = new FileOutputStream(file, true);
			try {
				out.write(line.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot write " + file, e);
		}
	}

	private static void trim(File file) throws IOException {
		byte[] all = new byte[(int) file.length()];
		java.io.FileInputStream in = new java.io.FileInputStream(file);
		try {
			int off = 0, n;
			while (off < all.length && (n = in.read(all, off, all.length - off)) > 0)
				off += n;
		} finally {
			in.close();
		}
		int start = all.length / 2;
		while (start < all.length && all[start] != '\n')
			start++;
		FileOutputStream out = new FileOutputStream(file, false);
		try {
			if (start + 1 < all.length)
				out.write(all, start + 1, all.length - start - 1);
		} finally {
			out.close();
		}
	}
}
