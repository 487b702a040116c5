package com.torsaza.framework.os.android.net.nbs;

/**
 * Addresses of the book-store server. They are settings: the server root comes from the system
 * property "torsaza.nbs.server" (default http://127.0.0.1:8086/, the stand-in on this machine) and
 * can be changed at run time with setServer. URL_WEBSITE is the API (interface + "/" is appended),
 * URL_WEBSITE_V3 the newer API, URL_BOOK_STORE the store's web pages. URL_SERVER_HTTPS is the
 * https root of the same server (property "torsaza.nbs.server.https"), null when it has none.
 */
public final class NBSConstant {
	public static final String SERVER_PROPERTY = "torsaza.nbs.server";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8086/";
	public static final String SERVER_HTTPS_PROPERTY = "torsaza.nbs.server.https";

	/** Path part of store pages that must keep their token (activities). */
	public static final String OP_ACTIVITY = "activity/";

	public static String URL_SERVER;
	public static String URL_WEBSITE;
	public static String URL_WEBSITE_V3;
	public static String URL_BOOK_STORE;
	public static String URL_SERVER_HTTPS;

	static {
		setServer(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
		URL_SERVER_HTTPS = System.getProperty(SERVER_HTTPS_PROPERTY);
	}

	private NBSConstant() {
	}

	/** Points every address at the server root url (a trailing "/" is added if missing). */
	public static void setServer(String url) {
		if (!url.endsWith("/"))
			url = url + "/";
		URL_SERVER = url;
		URL_WEBSITE = url + "v1/";
		URL_WEBSITE_V3 = url + "v3/";
		URL_BOOK_STORE = url + "store/";
	}
}
