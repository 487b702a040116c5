/*
 * Reads a bounded block of text from a stream or file path, decoded with the given charset and
 * starting a number of characters in. Lines are appended with "\n" until the buffer reaches
 * READ_STANDARD characters. The stream is closed in every case, and a missing file yields "".
 */
package com.torsaza.framework.os.android.vicereading;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ReadingTxtReader {
	public static final int READ_STANDARD = 1000;

	/**
	 * pos is skipped in decoded characters, not bytes; the length check runs before each append,
	 * so the result can pass the limit by one line (990 chars plus a 50-char line gives 1041).
	 */
	public static String getString(InputStream in, long pos, String charset) {
		InputStreamReader r1 = null;
		try {
			r1 = new InputStreamReader(in, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		BufferedReader br = new BufferedReader(r1);
		StringBuffer sb = new StringBuffer("");
		String line = "";
		try {
			if (pos > 0)
				br.skip(pos);
			while ((line = br.readLine()) != null && sb.length() < READ_STANDARD) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The passed stream is closed here too, so callers cannot reuse it.
			try {
				in.close();
				r1.close();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static String getString(String path, long pos, String charset) {
		File file = new File(path);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file returns "" without reading.
			return "";
		}
		return getString(in, pos, charset);
	}
}
