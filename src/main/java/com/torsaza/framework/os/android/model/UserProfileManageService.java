package com.torsaza.framework.os.android.model;

import android.content.Context;

import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;

/**
 * The profile (NBSUserInfo) of the signed-in user, as the server last sent it. currentUserProfile()
 * is null while no user is signed in; checkStatus says the copy is missing or older than MAX_AGE;
 * updateProfile asks the server again (NBSApi.getUserInfo delivers the answer here).
 */
public class UserProfileManageService {
	public static final long MAX_AGE = 10 * 60 * 1000L;

	private static UserProfileManageService current;

	private final String userName;
	private NBSUserInfo profile;
	private long loadedAt;

	private UserProfileManageService(String userName) {
		this.userName = userName;
	}

	public static synchronized UserProfileManageService currentUserProfile() {
		NBSApi api = ApplicationInfo.nbsApi;
		if (api == null || !api.isLogin())
			return null;
		if (current == null || !current.userName.equals(api.getUserName()))
			current = new UserProfileManageService(api.getUserName());
		return current;
	}

	/** True when the profile should be fetched again (none yet, or older than MAX_AGE). */
	public synchronized boolean checkStatus(Context context) {
		return profile == null || System.currentTimeMillis() - loadedAt > MAX_AGE;
	}

	/** The last profile, or one holding only the user name until the server has answered. */
	public synchronized NBSUserInfo getCurrentProfile() {
		return profile != null ? profile : new NBSUserInfo(userName, null, null);
	}

	/** Fetches the profile when force is set or checkStatus asks for it (needs a session). */
	public static void updateProfile(Context context, boolean force) {
		UserProfileManageService p = currentUserProfile();
		if (p == null || !ApplicationInfo.nbsApi.isAccountLogin())
			return;
		if (force || p.checkStatus(context))
			ApplicationInfo.nbsApi.getUserInfo(context, null, null);
	}

	/** A profile arrived from the server. */
	public static synchronized void onProfile(NBSUserInfo info) {
		UserProfileManageService p = currentUserProfile();
		if (p != null && info != null && p.userName.equals(info.userName)) {
			p.profile = info;
			p.loadedAt = System.currentTimeMillis();
		}
	}

	/** Another user signed in (or none): the kept profile no longer applies. */
	public static synchronized void onLoginChanged(String userName) {
		current = null;
	}
}
