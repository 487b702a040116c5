/*
 * Static helpers for null and blank checks on strings, lists and objects, plus app-level lookups
 * (string resources, version name, manifest channel value) and a check for which server the app
 * points at. Lookups that use ApplicationInfo.appContext depend on it having been set. getString
 * and getPackageName return "" rather than throwing when no context is set or the package is not
 * found.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import java.util.List;

public class ValueUtil {
	/**
	 * Returns true for null, "" or text that trim() reduces to "", so "   " is empty; only when
	 * that first test fails does it also strip spaces and test again.
	 */
	public static boolean isStrEmpty(String msg) {
		boolean isempty = (msg == null || "".equals(msg.trim()));
		if (!isempty) {
			String tempMsg = msg.replaceAll(" ", "").trim();
			isempty = (tempMsg == null || "".equals(tempMsg.trim()));
		}
		return isempty;
	}

	public static boolean isStrNotEmpty(String msg) {
		return !isStrEmpty(msg);
	}

	/**
	 * 集合不为空，表示集合中存在值
	 */
	public static boolean isListNotEmpty(List<?> list) {
		return list != null && list.size() > 0;
	}

	/**
	 * 集合为空，意味着集合中没有值
	 */
	public static boolean isListEmpty(List<?> list) {
		return list == null || list.size() == 0;
	}

	/**
	 * 对象不为空，意味着该定义的变量指向某个对象
	 */
	public static boolean isNotEmpty(Object object) {
		return object != null;
	}

	/**
	 * 对象为空，意味着变量没有指向任何对象
	 */
	public static boolean isEmpty(Object object) {
		return object == null;
	}

	/**
	 * 通过资源id获取strings.xml中的字符串
	 */
	public static String getString(int id) {
		// Returns "" instead of looking up the resource while ApplicationInfo.appContext has not
		// been set.
		return ApplicationInfo.appContext != null ? ApplicationInfo.appContext
				.getString(id) : "";
	}

	/**
	 * get version name of the application
	 */
	public static String getAppVersionName() {
		// Uses the shared application context, so this must run after ApplicationInfo.appContext
		// is assigned.
		Context context = ApplicationInfo.appContext;
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					getPackageName(context), 0);
			// On NameNotFoundException the initial "" is returned, after the stack trace is
			// printed.
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	// 获取应用程序包名
	private static String getPackageName(Context ctx) {
		String packageName = "";
		try {
			// Asks the package manager for the context's own package and returns the name it
			// reports; a failed lookup is swallowed silently and yields "".
			packageName = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageName;
	}

	// 获取渠道ID
	public static String getChannelID(Context ctx) {
		String channelID = "";
		try {
			// The channel comes from the manifest meta-data key UMENG_CHANNEL; "" is returned
			// when the package lookup fails or the application declares no meta-data.
			android.os.Bundle metaData = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(),
							PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares none; Bundle.getString returns null when
			// the key is absent, so the result can be null as well as "".
			if (metaData != null) {
				channelID = metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelID;
	}

	/** 
	 * check whether the app points at the test server
	 */
	public static boolean isTest() {
		String v2TestBase = "http://tapi2.bookapp.example/v1/";

		// Exact string comparison, so a value that differs in any character, including the
		// trailing slash, counts as not test.
		return v2TestBase.equals(NBSConstant.URL_WEBSITE);
	}
}
