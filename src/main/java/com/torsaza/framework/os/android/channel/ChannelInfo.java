/*
 * Holds per-build settings for upgrade, software and ad downloads, which getInstance picks from
 * the package name and a manifest meta-data app ID, with a default when neither matches or the
 * lookup fails. Each URL getter appends one of the stored file names and an extension to a prefix
 * decoded from the same Base64 constant.
 */
package com.torsaza.framework.os.android.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.torsaza.framework.os.android.util.Base64;

public final class ChannelInfo {
	/**
	 * 根据文件名获取升级xml
	 */
	public String onlineUpgradeFileName;
	/**
	 * 根据文件名获取软件xml
	 */
	public String softwareUpgradeFileName;
	/**
	 * 广告的文件
	 */
	public String adFileName;

	/**
	 * 是否显示广告
	 */
	public boolean showAd = false;

	/**
	 * 软件升级页面是否有下载更新按钮
	 */
	public boolean showSoftwarePage = false;

	/**
	 * Uses "update_hd_a" as the ad file name.
	 */
	public ChannelInfo(boolean showAd, boolean showSoftwarePage, String onlinUpgradeFileName, String softwareUpgradeFileName) {
		this(showAd, showSoftwarePage, onlinUpgradeFileName, softwareUpgradeFileName, "update_hd_a");
	}

	public ChannelInfo(boolean showAd, boolean showSoftwarePage, String onlineUpgradeFileName, String softwareUpgradeFileName, String adFileName) {
		this.showAd = showAd;
		this.showSoftwarePage = showSoftwarePage;
		this.onlineUpgradeFileName = onlineUpgradeFileName;
		this.softwareUpgradeFileName = softwareUpgradeFileName;
		this.adFileName = adFileName;
	}

	/**
	 * Each ...1 getter only delegates to its ...2 counterpart.
	 */
	public String getUpgradeUrl1() {
		return getUpgradeUrl2();
	}

	public String getUpgradeUrl2() {
		byte[] bytes = Base64.decode("aHR0cDovL3d3dy5raW5ncmVhZGVyLmNvbS91cGRhdGUv");
		// The decoded bytes become text in the platform default charset, so a file name of
		// "update2" yields the prefix followed by "update2.xml".
		return new String(bytes) + onlineUpgradeFileName + ".xml";
	}

	public String getSoftwareUrl1() {
		return getSoftwareUrl2();
	}

	public String getSoftwareUrl2() {
		byte[] bytes = Base64.decode("aHR0cDovL3d3dy5raW5ncmVhZGVyLmNvbS91cGRhdGUv");
		// Uses the same prefix as the upgrade URL, but software files end in ".inf".
		return new String(bytes) + softwareUpgradeFileName + ".inf";
	}

	public String getAdUrl1() {
		return getAdUrl2();
	}

	public String getAdUrl2() {
		byte[] bytes = Base64.decode("aHR0cDovL3d3dy5raW5ncmVhZGVyLmNvbS91cGRhdGUv");
		return new String(bytes) + adFileName + ".xml";
	}

	/**
	 * 是否是相同的渠道号
	 * 
	 * @param channel
	 *            例如 baidu hiapk 91 360
	 */
	public static boolean isSameChannel(Context context, String channel) {
		boolean result = false;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key throws here and is caught, giving false; the
			// comparison ignores case.
			String value = appInfo.metaData.getString("UMENG_CHANNEL");
			result = value.equalsIgnoreCase(channel);
		} catch (Error | Exception e) {
			result = false;
		}
		return result;
	}

	public static ChannelInfo getInstance(Context context) {
		ChannelInfo channelInfo = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String appID = appInfo.metaData.getString("KR_APPID");

			// 再进行包名判断
			String packageName = context.getPackageName();
			// A matching package takes priority over the app ID, but a missing meta-data bundle
			// has already thrown above and led to the default.
			if (packageName != null && packageName.equalsIgnoreCase("com.torsaza.framework.hd")) {
				channelInfo = new ChannelInfo(true, true, "hd_update", "hd_software", "hd_update_a");
			} else if (appID.equalsIgnoreCase("9C")) {
				channelInfo = new ChannelInfo(true, false, "update_9c", "software_9c");
			}
		} catch (Error | Exception e) {
			channelInfo = null;
		}

		// Reached with null when nothing matched or the lookup threw, for example on a null app
		// ID; the default shows ads and the download button.
		if (channelInfo == null)
			channelInfo = new ChannelInfo(true, true, "update2", "software2");
		return channelInfo;

	}
}
