package com.torsaza.framework.os.android.net.util;

import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Opens the HTTP connections of the book-store client and reads their bodies.
 * A request with a post body is a POST of that body; otherwise params go into the query string
 * of a GET. Entries of headers become request headers.
 */
public class URLHelper {
	/** Connect and read timeouts of the connections opened here, in ms. */
	public static int CONNECT_TIMEOUT = 15000;
	public static int READ_TIMEOUT = 30000;

	/** True for addresses on the book-store server (API, new API or store pages). */
	public static boolean isTorsazaRequest(String url) {
		if (url == null)
			return false;
		return url.startsWith(NBSConstant.URL_SERVER) || url.startsWith(NBSConstant.URL_WEBSITE)
				|| url.startsWith(NBSConstant.URL_WEBSITE_V3) || url.startsWith(NBSConstant.URL_BOOK_STORE);
	}

	public static HttpURLConnection openHttpConn(boolean dns, String url, HashMap<String, String> params,
			HashMap<String, String> headers, String post) throws IOException {
		return open(dns, url, params, headers, post);
	}

	/** Same as openHttpConn on the https form of a book-store address (when the server has one). */
	public static HttpURLConnection openHttpsConn(boolean dns, String url, HashMap<String, String> params,
			HashMap<String, String> headers, String post) throws IOException {
		return open(dns, replaceBook2UrlWithHttps(url), params, headers, post);
	}

	/**
	 * With dns true the host is resolved here and the connection goes to its address, with the
	 * name in the Host header (plain http only; https keeps the name for its certificate).
	 */
	private static HttpURLConnection open(boolean dns, String url, HashMap<String, String> params,
			HashMap<String, String> headers, String post) throws IOException {
		String full = appendQuery(url, params);
		URL u = new URL(full);
		String host = null;
		if (dns && "http".equals(u.getProtocol())) {
			host = u.getHost();
			String address = InetAddress.getByName(host).getHostAddress();
			u = new URL(u.getProtocol(), address, u.getPort(), u.getFile());
		}
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("Accept-Encoding", "gzip");
		if (host != null)
			conn.setRequestProperty("Host", host + (u.getPort() > 0 ? ":" + u.getPort() : ""));
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				if (e.getKey() != null && e.getValue() != null)
					conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		if (post != null) {
			byte[] body = post.getBytes("UTF-8");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (headers == null || !headers.containsKey("Content-Type"))
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(body);
				os.close();
			} catch (IOException e) {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ignored) {
					}
				}
				conn.disconnect();
				throw e;
			}
		} else {
			conn.setRequestMethod("GET");
		}
		return conn;
	}

	/** url plus the non-null params, UTF-8 encoded, after "?" (or "&" when url has a query). */
	static String appendQuery(String url, HashMap<String, String> params) throws IOException {
		if (params == null || params.isEmpty())
			return url;
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey() == null || e.getValue() == null)
				continue;
			sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			sep = '&';
		}
		return sb.toString();
	}

	/** The body of a connection, unzipped when the server sent it gzip-encoded. */
	public static InputStream getInputStream(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
			in = new GZIPInputStream(in);
		return in;
	}

	/** The body of an HttpClient entity, unzipped when it is gzip-encoded. */
	public static InputStream getInputStreamNew(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header enc = entity.getContentEncoding();
		if (enc != null && "gzip".equalsIgnoreCase(enc.getValue()))
			in = new GZIPInputStream(in);
		return in;
	}

	/**
	 * A book-store address moved to the server's https root (NBSConstant.URL_SERVER_HTTPS); other
	 * addresses, and all when the server has no https root, are returned unchanged.
	 */
	public static String replaceBook2UrlWithHttps(String url) {
		String https = NBSConstant.URL_SERVER_HTTPS;
		if (url != null && https != null && https.length() > 0 && url.startsWith(NBSConstant.URL_SERVER))
			return https + url.substring(NBSConstant.URL_SERVER.length());
		return url;
	}

	/**
	 * The chapter-file address of a downloadcacheCdn / downloadcprsVolume reply
	 * ({"rs":1,"dt":[{"url":...}]}), or null when the reply carries none.
	 */
	public static String getBookDownloadCdnUrl(NBSApiExecuter.Result result) {
		if (result == null || !result.isOK() || !(result.getResult() instanceof String))
			return null;
		try {
			JSONObject obj = new JSONObject((String) result.getResult());
			if (obj.optInt("rs") != 1)
				return null;
			JSONArray dt = obj.getJSONArray("dt");
			String url = dt.getJSONObject(0).optString("url", null);
			return url == null || url.length() == 0 ? null : url;
		} catch (Exception e) {
			return null;
		}
	}
}
