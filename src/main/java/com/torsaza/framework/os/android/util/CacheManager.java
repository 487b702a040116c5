/*
 * Keeps one shared CacheManager that holds the current OnlineResource and a lazily created
 * CacheFileUtil, and downloads a single chapter of that resource by index. setOnlineResouce must
 * come first, since startCache does nothing while no resource is set. Results reach the caller
 * through a listener that forwards onFinished and onFailed to the given callback.
 */
package com.torsaza.framework.os.android.util;

import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.CacheFileUtil;

import java.util.ArrayList;

public class CacheManager {
	public static CacheManager mINSTANCE = null;
	public CacheFileUtil mCacheUtil;
	public OnlineResource mOnlineRes;
	
	public static CacheManager getInstance(){
		if(mINSTANCE == null){
			mINSTANCE = new CacheManager();
		}
		return mINSTANCE;
	}
	public void setOnlineResouce(OnlineResource online){
		mOnlineRes = online;
	}
	
	/** 向后缓存
	 * @param index
	 */
	public void startCache(int index,NBSApiCallback callback){
		if(mCacheUtil == null){
			mCacheUtil = new CacheFileUtil();
		}
		if(mOnlineRes != null){
			downloadChapterWithIndex(index,callback);
		}
	}

	/**
	 * Needs mCacheUtil, which startCache creates, so call it through startCache; an empty resource
	 * returns without notifying the callback.
	 */
	public void downloadChapterWithIndex(int index,final NBSApiCallback callback) {
		if(mOnlineRes.getItemCount() == 0){
			return;
		}
		mCacheUtil.setCompleteListener(new NBSApiCallback() {
			@Override
			public void onFinished(Object t) {
				super.onFinished(t);
				if(callback != null)
					callback.onFinished(t);
			}
			@Override
			public void onFailed(NBSError error) {
				super.onFailed(error);
				if(callback != null)
					callback.onFailed(error);
			}
		});
		ArrayList<OnlineResourceItem> items = new ArrayList<OnlineResourceItem>();
		// Only the one item at index is queued for download.
		items.add(mOnlineRes.getItem(index));
		String userName = ApplicationInfo.nbsApi.getUserName();
		mCacheUtil.setInital(userName, mOnlineRes.id, mOnlineRes.name, items);
		mCacheUtil.start();
	}

}
