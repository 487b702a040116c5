/*
 * Reads and writes single boolean, long and string values in a named SharedPreferences file opened
 * with mode 0 (private). Each write commits synchronously before returning. A null context makes
 * writes do nothing and reads return a fixed fallback, noted per method.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {

	public static void inputSP(Context context, String PATH , String Name,
			Boolean isTrue) {

		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(
					PATH, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(Name, isTrue);
			// commit blocks until the value is written to disk.
			editor.commit();
		}

	}

	public static void inputSP(Context context, String PATH , String Name, long value) {
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(
					PATH, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(Name, value);
			editor.commit();
		}
	}

	public static boolean getSP(Context context, String PATH , String Name,
			Boolean the) {
		// With a null context this returns true, whatever default was passed.
		boolean isTrue = true;
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(
					PATH, 0);

			isTrue = preferences.getBoolean(Name, the);
		}
		return isTrue;
	}

	public static void inputSP(Context context, String PATH , String Name,
			String str) {
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(PATH, 0);
			SharedPreferences.Editor editor = preferences.edit();
			// remove and put in the same editor leave str as the stored value.
			editor.remove(Name);
			editor.putString(Name, str);
			editor.commit();
		}
	}

	public static String getSP(Context context, String PATH , String Name,
			String defValue) {
		// With a null context this returns null rather than defValue.
		String value = null;
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(PATH, 0);
			value = preferences.getString(Name, defValue);
		}
		return value;
	}

	public static long getSP(Context context, String PATH , String Name, long defValue) {
		// With a null context defValue is returned unchanged.
		long value = defValue;
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(PATH, 0);
			value = preferences.getLong(Name, defValue);
		}
		return value;
	}
	
}
