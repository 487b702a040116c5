/*
 * Decides from a chapter's flag whether it may be cached offline: flag 2 needs a user with
 * positive vipday or a passing DateUtils.judgeDateCache, flag 3 needs that date check, other flags
 * always pass, and an empty item never does.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;

public class BookCacheUtil {
	public static boolean isOffChapter(Context context,
			OnlineResourceItem item) {
		if (ValueUtil.isEmpty(item)) {
			return false;
		}
		return BookCacheUtil.getCacheFlag(item);
	}

	public static boolean getCacheFlag(OnlineResourceItem chapter) {
		boolean flag = false;
		switch (chapter.flag) {
			case 2:// 月票章节
				// && binds before ||, so the date check alone is enough even when there is no
				// user.
				if (AppManager.getInstance().getUserInfo() != null
						&& AppManager.getInstance().getUserInfo().vipday > 0
						|| DateUtils.judgeDateCache(chapter.dateTime)) {
					flag = true;
				}
				break;
			case 3:// 定时
				if (DateUtils.judgeDateCache(chapter.dateTime)) {
					flag = true;
				}
				break;
			default:
				flag = true;
				break;
		}
		return flag;

	}
}
