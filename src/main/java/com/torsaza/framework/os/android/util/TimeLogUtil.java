/*
 * Logs milliseconds elapsed since the last reset() under the devtrace tag. The start time is one
 * static value shared by every caller, and before any reset it is 0 (the epoch).
 */
package com.torsaza.framework.os.android.util;

import android.util.Log;

public class TimeLogUtil {

	private static long time = 0;
	public static void reset(){
		time = System.currentTimeMillis();
	}
	public static void Log(String str){
		Log.v("devtrace", str + "  time=" + (System.currentTimeMillis() - time));
	}
	public static long getSpanedTime(){
		return System.currentTimeMillis() - time;
	}
}
