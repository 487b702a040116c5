/*
 * Finds the app's distribution channel in two ways: getChannelID returns a value held in the
 * model's ApplicationInfo, while getChannel reads the channel from the name of a marker entry
 * inside the installed APK.
 */
package com.torsaza.framework.os.android.channel;

import android.content.Context;
import android.util.Log;

import com.torsaza.framework.os.android.model.ApplicationInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelID {

	private static HashMap<String, Integer> map = new HashMap<String, Integer>();

	static {
		map.put("m360", 1);
		map.put("wandoujia", 2);
		map.put("baidu", 3);
		map.put("hiapk", 4);
		map.put("m91", 5);
		map.put("xiaomi", 6);
	}

	/**
	 * The context is unused; the stored value is only logged and returned.
	 */
	public static String getChannelID(Context context) {
		String channelID = ApplicationInfo.channelID;
		Log.d("chn", "获取第三方渠道为：" + channelID);
		return channelID;
	}

	/**
	 * Looks for an exact, case-sensitive key match; unknown names and null give 0.
	 */
	private static int getId(String str) {
		int id = 0;
		Iterator<String> kIt = null;
		if (map != null) {
			kIt = map.keySet().iterator();
			while (kIt.hasNext()) {
				String key = kIt.next();
				if (key.equals(str)) {
					id = map.get(key);
					break;
				}
			}
		}
		return id;
	}

	/**
	 * 是否百度手机助手渠道
	 */
	public static boolean isBaidu(Context context) {
		// True only when the stored value is exactly "3".
		return "3".equals(getChannelID(context));
	}

	/**
	 * 获得渠道信息
	 */
	public static String getChannel(Context context) {
		// Stays empty when the APK cannot be read or no entry matches, so the split below ends in
		// "".
		String channelInfo = "";
		ZipFile zipFile = null;
		try {
			// sourceDir 是程序apk文件在设备目录中的路径
			zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
			Enumeration<?> enumeration = zipFile.entries();
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
				String entryName = zipEntry.getName();
				// 渠道信息保存在 META-INF 下的文件名中，第三段为渠道名
				if (entryName.startsWith("META-INF/zssq_channel")) {
					channelInfo = entryName;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// For "META-INF/zssq_channel_abc" the split gives "META-INF/zssq", "channel" and "abc", so
		// "abc" is returned; fewer than three parts give "".
		String[] values = channelInfo.split("_");
		if (null != values && values.length >= 3) {
			channelInfo = values[2];
		} else {
			channelInfo = "";
		}
		return channelInfo;
	}
}
