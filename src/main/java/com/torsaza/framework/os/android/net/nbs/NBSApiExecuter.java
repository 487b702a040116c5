/*
 * Runs HTTP requests either on a worker thread or on the caller's thread, and wraps each outcome
 * in a Result. A Result holds a state (error, ok or cancel), a format, and either an NBSError, a
 * String body or a byte array. The asynchronous path starts a Thread that calls getResult and
 * posts the Result back through handler; onHandleMsg then hides any IFeedbackUI and dispatches to
 * the INBSApiCallback stored by the last execute call. getResult chooses between HttpURLConnection
 * (getHttpResult) and Apache HttpClient (getHttpClient), and both decode the body as a String for
 * NBS API calls or as bytes otherwise. Failures are reported through CrashHandler and turned into
 * negative NBSError codes.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.CrashHandler;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class NBSApiExecuter {
	private static final String TAG = "NBSApiExecuter";
	private Context context;
	private Handler handler;
	/**
	 * Replaced on each execute call and read by onHandleMsg when a reply arrives, so overlapping
	 * requests on one instance all report to the most recently stored callback.
	 */
	private INBSApiCallback callback;
	/**
	 * Cleared by the URL-only execute but left untouched by executeSync, so a feedback UI from an
	 * earlier call is still hidden and polled for cancel there.
	 */
	private IFeedbackUI uiFeedback;
	/**
	 * Set false when a request starts through excuteURL and true in onHandleMsg; the delayed
	 * runnable reads it to skip the wait screen once a reply has come. Both run on handler's
	 * looper.
	 */
	private boolean isOver = false;

	/**
	 * With isSync true no handler is created, so only executeSync and the getSyn* methods, which
	 * never touch handler, can be used on such an instance.
	 */
	public NBSApiExecuter(Context context, boolean isSync) {
		this.context = context;

		if (!isSync) {
			// Bound to the constructing thread's looper, so onHandleMsg runs on that thread and
			// not on the worker. A thread without a looper (a plain background thread) would never
			// loop one, so its replies go to the main looper.
			handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					onHandleMsg(msg);
				}
			};
		}
	}

	public NBSApiExecuter(Context context) {
		this(context, false);
	}

	/**
	 * GET of a full URL with no query parameters and no feedback UI: params and postContent are
	 * passed as null, and uiFeedback is cleared so no cancel check or wait screen applies. Returns
	 * false only for a null url or callback; otherwise it returns true once a thread start was
	 * attempted, even if the start threw.
	 */
	public boolean execute(final String url, final HashMap<String, String> connectionParams,
						   INBSApiCallback callback) {
		if (url == null || callback == null)
			return false;
		this.callback = callback;
		this.uiFeedback = null;

		try {
			new Thread() {
				public void run() {
					Result res = getResult(url, null, connectionParams, null);
					// onHandleMsg does not read what; the Result travels in obj and is null when
					// getResult threw.
					handler.sendMessage(handler.obtainMessage(1, res));
				}
			}.start();
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public boolean execute(final String interfaceName, final HashMap<String, String> params,
						   final HashMap<String, String> connectionParams,
						   INBSApiCallback callback) {
		return execute(interfaceName, params, connectionParams, callback, null);
	}

	/**
	 * Builds the URL from NBSConstant.URL_WEBSITE, the interface name and a trailing slash; e.g.
	 * the name "user/list" gives URL_WEBSITE + "user/list/". A null callback is rejected later, in
	 * excuteURL.
	 */
	public boolean execute(final String interfaceName, final HashMap<String, String> params,
						   final HashMap<String, String> connectionParams,
						   INBSApiCallback callback, IFeedbackUI ui) {
		if (interfaceName == null) return false;

		final String url = NBSConstant.URL_WEBSITE + interfaceName + "/";
		return excuteURL(url, params, connectionParams, callback, ui);
	}

	public boolean excuteURL(final String url, final HashMap<String, String> params,
							 final HashMap<String, String> connectionParams,
							 INBSApiCallback callback, IFeedbackUI ui) {
		return excuteURL(url, params, connectionParams, callback, ui, null);
	}

	/**
	 * Main asynchronous entry. It stores callback and ui, schedules the delayed wait screen, then
	 * runs getResult on a new thread with the optional postContent body, and the Result reaches
	 * onHandleMsg on handler's looper.
	 */
	public boolean excuteURL(final String url, final HashMap<String, String> params,
							 final HashMap<String, String> connectionParams,
							 INBSApiCallback callback, IFeedbackUI ui,
							 final String postContent) {
		if (url == null || callback == null) return false;
		this.callback = callback;
		this.uiFeedback = ui;

		int delayTime = 0;

		// Without a feedback UI the delay stays 0, and the posted runnable then does nothing.
		if (uiFeedback != null)
			delayTime = uiFeedback.getDelayTime();

		// Reset before posting; otherwise a previous request's true value would suppress the wait
		// screen for this one.
		isOver = false;

		// 请求未结束时延迟显示等待界面
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after delayTime ms on the handler thread. If onHandleMsg already ran there,
				// isOver is true and show is skipped, so a fast reply never flashes the UI.
				if (!isOver && uiFeedback != null) {
					uiFeedback.show();
				}
			}
		}, delayTime);

		try {
			new Thread() {
				public void run() {
					Result res = getResult(url, params, connectionParams,
							postContent);
					handler.sendMessage(handler.obtainMessage(1, res));
				}
			}.start();
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public Result executeSync(String interfaceName,
							  HashMap<String, String> params, HashMap<String, String> connectionParams) {
		final String url = NBSConstant.URL_WEBSITE + interfaceName + "/";
		return getSynResult(url, params, connectionParams);
	}

	/**
	 * Blocking variant that runs getResult on the calling thread and feeds a hand-built Message
	 * straight to onHandleMsg, so the callback fires on this thread before the method returns. It
	 * uses neither handler nor the wait-screen delay.
	 */
	public void executeSync(String interfaceName,
							HashMap<String, String> params, HashMap<String, String> connectionParams,
							INBSApiCallback callback) {
		if (interfaceName == null || callback == null) {
			return;
		}
		this.callback = callback;

		final String url = NBSConstant.URL_WEBSITE + interfaceName + "/";
		Message msg = new Message();
		msg.what = 1;
		msg.obj = getResult(url, params, connectionParams, null);

		onHandleMsg(msg);
	}

	/**
	 * Runs on the worker thread or on the caller's thread from executeSync. The DNS and HTTPS
	 * flags are read from AppManager at call time. Any exception escaping the chosen path yields
	 * null, which onHandleMsg treats as no Result, so no callback method is called.
	 */
	private final Result getResult(String url, HashMap<String, String> params,
								   HashMap<String, String> connectionParams, String postContent) {
		Result res = null;
		try {
			boolean isDnsAvailable = AppManager.getInstance().isDnsAvailable;
			boolean isHttpsAvailable = AppManager.getInstance().isHttpsAvailable;

			// 低版本系统且存在代理时改用HttpClient请求
			if (Build.VERSION.SDK_INT < 19) {
				// The HttpClient branch also requires isHttpsAvailable and always sends a GET, so
				// postContent is dropped there.
				if (ApplicationInfo.detectIfProxyExist(context) && isHttpsAvailable) {
					res = getHttpClient(url, params, connectionParams, true);
				} else {
					res = getHttpResult(url, params, connectionParams, postContent,
							isDnsAvailable, isHttpsAvailable, true);
				}
			} else {
				res = getHttpResult(url, params, connectionParams, postContent,
						isDnsAvailable, isHttpsAvailable, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * State is tested before format because error and cancel Results also carry FORMAT_NULL, which
	 * equals FORMAT_STREAM; an error Result would otherwise look like a stream. onBinaryStream
	 * always receives null here, and a null Result or a null callback leads to no callback call.
	 */
	protected void onHandleMsg(Message msg) {
		isOver = true;
		if (uiFeedback != null) {
			uiFeedback.hide();
		}

		if (callback != null) {
			Result res = (Result) msg.obj;
			if (res != null) {
				if (res.isError()) {
					callback.onFailed(res.error);
				} else if (res.isCancel()) {
					callback.onCancel(0);
				} else if (res.isOK()) {
					if (res.isStreamFormat()) {
						callback.onBinaryStream(null);
					} else if (res.isStringFormat()) {
						callback.OnParse(res.getResult());
					}
				}
			}
		}
	}

	/**
	 * Synchronous download path for non-NBS URLs. The part after "file/" is percent-encoded, and
	 * the URL may then be rewritten by URLHelper.replaceBook2UrlWithHttps; with isNbsApi false, a
	 * 2xx body comes back as a byte-array Result. Returns null if an exception escapes.
	 */
	public final Result getSynResultNew(String url,
									  HashMap<String, String> params, HashMap<String, String> connectionParams) {
		Result res = null;
		try {
			boolean isDnsAvailable = AppManager.getInstance().isDnsAvailable;
			boolean isHttpsAvailable = AppManager.getInstance().isHttpsAvailable;

			url = encodeUrl(url);
			// encodeUrl runs first, so the HTTPS rewrite sees the already encoded form.
			if (isHttpsAvailable) {
				url = URLHelper.replaceBook2UrlWithHttps(url);
			}

			if (Build.VERSION.SDK_INT < 19) {
				if (ApplicationInfo.detectIfProxyExist(context) && isHttpsAvailable) {
					res = getHttpClient(url, params, connectionParams, false);
				} else {
					res = getHttpResult(url, params, connectionParams, null,
							isDnsAvailable, isHttpsAvailable, false);
				}
			} else {
				res = getHttpResult(url, params, connectionParams, null,
						isDnsAvailable, isHttpsAvailable, false);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Synchronous NBS variant with no URL rewriting; the body is decoded as a UTF-8 String. Here
	 * the HttpClient route for SDK below 19 with a proxy is gated on isDnsAvailable.
	 */
	public final Result getSynResult(String url,
									 HashMap<String, String> params, HashMap<String, String> connectionParams) {
		Result res = null;
		try {
			boolean isDnsAvailable = AppManager.getInstance().isDnsAvailable;
			boolean isHttpsAvailable = AppManager.getInstance().isHttpsAvailable;

			if (Build.VERSION.SDK_INT < 19) {
				if (ApplicationInfo.detectIfProxyExist(context) && isDnsAvailable) {
					res = getHttpClient(url, params, connectionParams, true);
				} else {
					res = getHttpResult(url, params, connectionParams, null,
							isDnsAvailable, isHttpsAvailable, true);
				}
			} else {
				res = getHttpResult(url, params, connectionParams, null,
						isDnsAvailable, isHttpsAvailable, true);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Percent-encodes only the segment between the first "file/" and the following "?" (or the
	 * end), then turns every "+" into "%20". Example: "h/file/a b.txt?x=1" splits into "h/file/",
	 * "a b.txt" and "?x=1"; URLEncoder gives "a+b.txt", and the replace yields
	 * "h/file/a%20b.txt?x=1". URLs without "file/" come back unchanged, and a null or empty URL
	 * becomes "".
	 */
	public String encodeUrl(String url) {
		if (StringUtil.isEmpty(url)) {
			return "";
		}
		String subBook = "file/";
		int bookIndex = url.indexOf(subBook);
		int endIndex = url.indexOf("?");
		int startBook = bookIndex + subBook.length();
		// A "?" that comes before "file/" does not end the segment, so the segment then runs to
		// the end of the URL.
		int endBook = endIndex >= startBook ? endIndex : url.length();
		// The indexes above are computed before this check but are only used once "file/" is known
		// to be present.
		if (bookIndex < 0) return url;
		String sub1 = url.substring(0, startBook);
		String sub2 = url.substring(startBook, endBook);
		String sub3 = url.substring(endBook, url.length());
		//对file后面的部分进行URLEncode
		try {
			sub2 = URLEncoder.encode(sub2, "UTF-8");
			url = sub1 + sub2 + sub3;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Applied to the whole URL, so a "+" in the host or query part is replaced as well.
		// URLEncoder writes spaces as "+", which a path would read as a literal plus.
		url = url.replaceAll("\\+", "%20");
		return url;
	}

	/**
	 * Builds error Results for network loss (-100), HTTP status errors, timeouts (-106) and read
	 * failures, and a cancel Result.
	 */
	private final Result getHttpResult(String url, HashMap<String, String> params,
								 HashMap<String, String> connectionParams, String postContent,
								 boolean isDnsAvailable, boolean isHttpsAvailable, boolean isNbsApi) {
		HttpURLConnection httpcon = null;
		Result httpResult = null;
		try {
			// Checked first so no connection is attempted offline; -100 is the only error on this
			// path built from a string resource.
			if (!AndroidHardware.networkIsAvailable(context)) {
				httpResult = Result.createErrorResult(new NBSError(-100, R.string.error_100));
				return httpResult;
			}

			// A cancel on the feedback UI before connecting yields a cancel Result; no later
			// cancel check happens on this path.
			if (uiFeedback != null && uiFeedback.isCanceled()) {
				return Result.createCancelResult();
			}

			String currentUrl = "";

			// Only URLs accepted by isTorsazaRequest use the DNS and HTTPS flags. Other hosts
			// always go through openHttpConn with DNS off.
			if (URLHelper.isTorsazaRequest(url)) {
				if (isHttpsAvailable) {
					httpcon = URLHelper.openHttpsConn(isDnsAvailable, url, params, connectionParams, postContent);
				} else {
					httpcon = URLHelper.openHttpConn(isDnsAvailable, url, params, connectionParams, postContent);
				}
			} else {
				httpcon = URLHelper.openHttpConn(false, url, params, connectionParams, postContent);
			}

			// getResponseCode sends the request and reads the status; currentUrl is only used in
			// the error reports below.
			int code = httpcon.getResponseCode();
			if (httpcon.getURL() != null) {
				currentUrl = httpcon.getURL().toString();
			}

			// Only one redirect is followed, and only for 302. The Location target is opened with
			// openHttpConn, not the HTTPS opener, and with no post body. Without a Location value
			// the code stays 302 and falls into the -103 branch below.
			if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
				String reConnectUrl = getReConnectUrl(httpcon);
				if (!StringUtil.isEmpty(reConnectUrl)) {
					httpcon.disconnect();
					httpcon = URLHelper.openHttpConn(isDnsAvailable, reConnectUrl, params, connectionParams, null);
					code = httpcon.getResponseCode();
				}
			}

			// 400 maps to -104; any other status outside 200..299 maps to -103.
			if (code < 200 || code >= 300) {
				if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
					httpResult = createIllegalCharExceptionResult(isNbsApi, currentUrl, code);
				} else {
					httpResult = createNull200ExceptionResult(isNbsApi, currentUrl, code);
				}
				return httpResult;

			} else {
				// An octet-stream reply is not read: the connection is dropped and a stream Result
				// with no data is returned, which onHandleMsg turns into onBinaryStream(null).
				String civcont = httpcon.getHeaderField("Content-Type");
				if (civcont != null && civcont.equalsIgnoreCase("application/octet-stream")) {
					httpResult = Result.createStreamResult();
					httpcon.disconnect();
				} else {
					// Reached for any other content type, including when the header is absent.
					if (isNbsApi) {
						httpResult = dealWithResponseAsString(URLHelper.getInputStream(httpcon));
					} else {
						httpResult = dealWithResponseAsBytes(URLHelper.getInputStream(httpcon), url);
					}

					//只对NBSapi请求错误的做异常收集
					if (isNbsApi)
					{
						// The NBS branch yields a String or a null result, so the cast holds.
						// This call only reports an "rs" other than 1 and leaves httpResult
						// unchanged.
						createAPi2ErrrorCodeExceptionResult(url, (String)httpResult.getResult());
					}
				}
			}

		} catch (SocketTimeoutException ex) {
			// Caught ahead of IOException, its superclass, so a timeout reports -106 instead of
			// the generic -103.
			String ss = ex.getMessage();
			createSocketTimeOutExceptionResult(isNbsApi, url, ss);
			httpResult = Result.createErrorResult(new NBSError(-106, "请求超时"));
		} catch (ClientProtocolException ex) {
			// Also an IOException subclass, caught first so it is reported under its own name.
			String ss = ex.getMessage();
			createClientProtocolExceptionResult(isNbsApi, url, ss);
			httpResult = Result.createErrorResult(new NBSError(-103, "请求错误"));
		} catch (IOException ex) {
			String ss = ex.getMessage();
			httpResult = createIOExceptionResult(isNbsApi, url, ss);
		} catch (Exception ex) {
			// Any non-I/O failure, such as a runtime exception from the cast above, ends here and
			// becomes -103.
			String ss = ex.getMessage();
			httpResult = createExceptionResult(isNbsApi, url, ss);
		}

		return httpResult;
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks and returns a stream Result whose
	 * result is the byte array. A body that isDataEmpty rejects (null, empty or under 10 bytes)
	 * becomes -104; a read failure becomes -103 and is reported as non-NBS.
	 */
	private Result dealWithResponseAsBytes(InputStream in, String url) {
		Result res = null;
		InputStream inptStream = null;
		ByteArrayOutputStream bOutPtStream = null;

		try {
			inptStream = new BufferedInputStream(in, 2048);
			bOutPtStream = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int length = -1;
			while ((length = inptStream.read(bytes)) > -1) {
				bOutPtStream.write(bytes, 0, length);
			}
			//判断byte文件大小
			byte[] byteDatas = bOutPtStream.toByteArray();
			if (isDataEmpty(byteDatas, url)) {
				res = Result.createErrorResult(new NBSError(-104, "接口返回数据为空"));
				return res;
			}
			res = Result.createStreamResult();
			// createStreamResult leaves result null, so initResult is what attaches the bytes.
			res.initResult(Result.FORMAT_STREAM, byteDatas);
		} catch (IOException ex) {
			String ss = ex.getMessage();
			res = createIOExceptionResult(false, url, "读取数据IO例外:" + ss);
		} catch (Exception ex) {
			String ss = ex.getMessage();
			res = createExceptionResult(false, url, "读取response例外发生:" + ss);
		} finally {
			// Closing the buffered stream in the next block also closes the input stream it wraps.
			if (bOutPtStream != null) {
				try {
					bOutPtStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inptStream != null) {
				try {
					inptStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * readLine strips line breaks, so a multi-line body is joined with no separators. A read
	 * failure yields error -103.
	 */
	private Result dealWithResponseAsString(InputStream in) {
		Result res = null;

		BufferedInputStream buInputStream = null;
		BufferedReader bReader = null;

		String readTxt = null;

		try {
			buInputStream = new BufferedInputStream(in, 2048);
			// Decoded as UTF-8 regardless of any charset named in the Content-Type header.
			bReader = new BufferedReader(new InputStreamReader(buInputStream, "UTF-8"));

			StringBuilder builder = new StringBuilder();

			String line = null;
			while ((line = bReader.readLine()) != null) {
				builder.append(line);
			}

			// 去掉开头的BOM
			if (builder.length() > 0 && builder.charAt(0) == '\uFEFF') {
				readTxt = builder.substring(1);
			}
			else {
				readTxt = builder.toString();
			}

		}  catch (Exception e11) {
			e11.printStackTrace();
			return Result.createErrorResult(new NBSError(-103, "读取数据IO例外"));
		} finally {
			try {
				// Closing the reader also closes the buffered stream and the input beneath it; a
				// close failure is ignored because the text has already been read.
				if (bReader != null) {
					bReader.close();
				}
			} catch (IOException e) {
			}
		}

		// The body is returned as is. Unlike readAsString, no "rs" check happens here; on NBS
		// calls, createAPi2ErrrorCodeExceptionResult only reports it.
		res = Result.createStringResult(readTxt);
		return res;
	}

	/**
	 * Apache HttpClient route. It builds a client per call, appends params as a query string,
	 * issues a GET and decodes the reply as getHttpResult does. Any status from 200 to 399 counts
	 * as success. A null response from getHttpResponse, whether from no network, a timeout or
	 * another exception, becomes -105. The connection manager is shut down only after the body is
	 * fully read.
	 */
	public final Result getHttpClient(String url, HashMap<String, String> params,
									  HashMap<String, String> connectionParams, boolean isNbsApi) {
		HttpClient httpClient = initHttpClient(url, connectionParams);
		String fullUrl = setQueryParamter(url, params);
		HttpGet httpGet = new HttpGet(fullUrl);
		HttpResponse httpResponse = getHttpResponse(fullUrl, httpClient, httpGet, isNbsApi);
		Result res;
		if (httpResponse == null) {
			if (httpGet != null) {
				httpGet.abort();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			CrashHandler.dealWithExceptionNew(context, fullUrl, "httpResponse is null",
					"result_null");
			res = Result.createErrorResult(new NBSError(-105, "httpResponse is null"));
		} else {
			try {
				int respCode = httpResponse.getStatusLine().getStatusCode();
				// Example: 304 is read as a body here, while 400 gives -104 and 404 or 500 give
				// -103.
				if (respCode < 200 || respCode >= 400) {
					res = respCode == HttpStatus.SC_BAD_REQUEST
							? createIllegalCharExceptionResult(isNbsApi, fullUrl, respCode)
							: createNull200ExceptionResult(isNbsApi, fullUrl, respCode);
				} else if (isNbsApi) {
					res = dealWithResponseAsString(URLHelper.getInputStreamNew(httpResponse.getEntity()));
				} else {
					res = dealWithResponseAsBytes(URLHelper.getInputStreamNew(httpResponse.getEntity()), fullUrl);
				}
			} catch (IOException ex) {
				res = createIOExceptionResult(isNbsApi, fullUrl, ex.getMessage());
			}
			if (httpClient != null) {
				if (httpGet != null) {
					httpGet.abort();
				}
				httpClient.getConnectionManager().shutdown();
			}
		}
		return res;
	}

	/**
	 * Builds "?k=v&k=v" from params, URL-encoding values but not keys, using URLEncoder's
	 * platform-default charset. Example: {"q":"a b"} gives url + "?q=a+b". Entries with a null
	 * value are skipped.
	 */
	private String setQueryParamter(String url, HashMap<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		int size = params.size();
		StringBuffer buffer = new StringBuffer("?");
		int index = 1;
		for (Map.Entry<String, String> kvEntry : params.entrySet()) {
			if (kvEntry.getValue() != null) {
				buffer.append(kvEntry.getKey());
				buffer.append("=");
				buffer.append(URLEncoder.encode(kvEntry.getValue()));
				// index counts every entry, including skipped ones, so "&" is written after each
				// entry except the last one iterated.
				if (index < size) {
					buffer.append("&");
				}
			}
			index++;
		}
		return url + buffer.toString();
	}

	/**
	 * Returns null when offline or when execute throws. Each exception is reported through a
	 * create*Result helper, but any Result those helpers return is dropped, so the caller only
	 * sees null.
	 */
	private HttpResponse getHttpResponse(String url, HttpClient httpClient,
			HttpGet httpGet, boolean isNbsApi) {
		HttpResponse httpResponse = null;
		if (!AndroidHardware.networkIsAvailable(context)) {
			MLog.e(TAG, "Network unavailable" + url);
			return httpResponse;
		}

		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (SocketTimeoutException ex) {
			String ss = ex.getMessage();
			createSocketTimeOutExceptionResult(isNbsApi, url, ss);
		} catch (ClientProtocolException ex) {
			String ss = ex.getMessage();
			createClientProtocolExceptionResult(isNbsApi, url, ss);
		} catch (IOException ex) {
			String ss = ex.getMessage();
			createIOExceptionResult(isNbsApi, url, ss);
		} catch (Exception ex) {
			String ss = ex.getMessage();
			createExceptionResult(isNbsApi, url, ss);
		}
		return httpResponse;
	}

	/**
	 * Maps an HttpClient response. A status of 200 to 399 with an entity is read as a String (NBS)
	 * or as bytes; 400 becomes -104 and anything else -103, both reported as "codeerror". A
	 * failure inside readAsString or readAsByte leaves the result null.
	 */
	private Result getHttpResponseData(HttpResponse response, String url, boolean isNbsApi, boolean isHttpsAvailable) {
		Result httpResult = null;
		HttpEntity entity = response.getEntity();

		int respCode = response.getStatusLine().getStatusCode();
		if ((respCode >= 200) && (respCode < 400) && (entity != null)) {
			if (isNbsApi) {
				httpResult = readAsString(url, response, isHttpsAvailable);
			} else {
				httpResult = readAsByte(url, response, isHttpsAvailable);
			}
		} else if (respCode == HttpStatus.SC_BAD_REQUEST) {
			httpResult = Result.createErrorResult(new NBSError(-104, "包含特殊字符"));
			String exString = "接口返回code非200= "
					+ respCode;
			CrashHandler.dealWithExceptionNew(context, url, exString,
					"codeerror");
		} else {
			httpResult = Result.createErrorResult(new NBSError(-103, "请求错误"));
			String exString = "接口返回code非200= "
					+ respCode;
			CrashHandler.dealWithExceptionNew(context, url, exString,
					"codeerror");
		}

		return httpResult;
	}

	/**
	 * Like dealWithResponseAsBytes, but reads from the entity and assigns result directly, relying
	 * on the stream format already set by createStreamResult. Any exception is swallowed and null
	 * is returned.
	 */
	private Result readAsByte(String url, HttpResponse response, boolean isHttpsAvailable) {
		Result result = null;
		InputStream inptStream = null;
		ByteArrayOutputStream bOutPtStream = null;
		try {
			inptStream  = new BufferedInputStream(response.getEntity().getContent(), 2048);
			byte[] bytes = new byte[1024];
			bOutPtStream = new ByteArrayOutputStream();
			int length = -1;
			while ((length = inptStream.read(bytes)) > -1) {
				bOutPtStream.write(bytes, 0, length);
			}
			//判断byte文件大小
			byte[] byteDatas = bOutPtStream.toByteArray();
			if (isDataEmpty(byteDatas, url)) {
				result = Result.createErrorResult(new NBSError(-104, "接口返回数据为空"));
				return result;
			}
			result = Result.createStreamResult();
			result.result = byteDatas;
			return result;
		} catch (IOException ex) {
		} catch (Exception ex) {
		} finally {
			if (bOutPtStream != null) {
				try {
					bOutPtStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inptStream != null) {
				try {
					inptStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Reads the body as UTF-8, checking the feedback UI's cancel flag before each line is
	 * appended, strips a leading BOM, and requires the JSON field "rs" to be 1, else -103. Text
	 * that is not JSON, or that lacks "rs", throws into the empty catch and yields null.
	 */
	private Result readAsString(String url, HttpResponse response, boolean isHttpsAvailable) {
		Result result = null;
		BufferedInputStream bufInput = null;
		BufferedReader bReader = null;
		try {
			bufInput = new BufferedInputStream(URLHelper.getInputStreamNew(response.getEntity()), 2048);
			bReader = new BufferedReader(new InputStreamReader(bufInput,"UTF-8"));
			StringBuilder builder = new StringBuilder();

			String line = null;

			while ((line = bReader.readLine()) != null) {
				if (uiFeedback != null && uiFeedback.isCanceled()) {
					return Result.createCancelResult();
				}
				builder.append(line);
			}

			String txtResult = null;
			if (builder.length() > 0 && builder.charAt(0) == '\uFEFF') {
				txtResult = builder.substring(1);
			} else {
				txtResult = builder.toString();
			}

			JSONObject json = new JSONObject(txtResult);
			int rs = json.getInt("rs");
			if (rs != 1) {
				String exString = ""
						+ null;
				CrashHandler.dealWithExceptionNew(context, url, exString,
						"neterror");
				result = Result.createErrorResult(new NBSError(-103, "请求返回失败"));
				return result;
			}

			result = Result.createStringResult(txtResult);
		} catch (IOException ex) {
		} catch (Exception ex) {
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufInput != null) {
				try {
					bufInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * The 30 s timeouts set here replace the 10 s values from createHttpClient. connectionParams
	 * are applied afterwards, so a caller entry with the same parameter name wins.
	 */
	private HttpClient initHttpClient(String url, HashMap<String, String> connectionParams) {
		HttpClient httpClient = createHttpClient();
		httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		return setConnectionPararmter(connectionParams, httpClient);
	}

	/**
	 * Each entry is set as a raw HttpClient parameter with a String value; a null or empty map
	 * leaves the client as built.
	 */
	private HttpClient setConnectionPararmter(HashMap<String, String> connectionParams, HttpClient httpClient) {
		if ((connectionParams == null) || (connectionParams.isEmpty())) {
			return httpClient;
		}
		for (Map.Entry<String, String> kvEntry: connectionParams.entrySet()) {
			String key = kvEntry.getKey();
			String itemValue = kvEntry.getValue();
			httpClient.getParams().setParameter(key,  itemValue);
		}
		return httpClient;
	}

	/**
	 * Only reports and returns nothing. It applies to URLs containing one of the three NBSConstant
	 * bases and reports when the JSON "rs" is anything but 1. A body that is not JSON, or lacks
	 * "rs", throws inside and is only printed.
	 */
	private void createAPi2ErrrorCodeExceptionResult(String url, String inputStr) {
		try {
			MLog.e(TAG, inputStr);
			if (url.contains(NBSConstant.URL_WEBSITE) || url.contains(NBSConstant.URL_WEBSITE_V3) || url.contains(NBSConstant.URL_BOOK_STORE)) {
				JSONObject json = new JSONObject(inputStr);
				int rs = json.getInt("rs");

				if (rs != 1) {
					String exString =  "  返回数据:"
							+ inputStr;
					CrashHandler.dealWithExceptionNew(context, url, exString,
							"neterror");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The flag prefix separates NBS calls from other requests in the report. No Result is built
	 * here; callers make their own.
	 */
	private void createClientProtocolExceptionResult(boolean isNbsApi, String url, String ss) {
		String errorFlag = "bookGetHttpResponse";
		if (isNbsApi) {
			errorFlag = "nbsGetHttpResponse";
		}

		String exString = errorFlag + " " + "ClientProtocolException"
				+ ss;
		CrashHandler.dealWithExceptionNew(context, url, exString,
				"exception");
	}

	/**
	 * Reported under "timeout"; on the HttpURLConnection path the caller builds -106 itself.
	 */
	private void createSocketTimeOutExceptionResult(boolean isNbsApi, String url, String ss) {
		String errorFlag = "bookGetHttpResponse";
		if (isNbsApi) {
			errorFlag = "nbsGetHttpResponse";
		}

		String exString = errorFlag + " " + "SocketTimeoutException"
				+ ss;
		CrashHandler.dealWithExceptionNew(context, url, exString,
				"timeout");
	}

	/**
	 * Reports under "reponseerror" and returns -103 with a fixed read-failure message, whatever ss
	 * holds.
	 */
	private Result createIOExceptionResult(boolean isNbsApi, String url, String ss) {
		String errorFlag = "bookGetHttpResponse";
		if (isNbsApi) {
			errorFlag = "nbsGetHttpResponse";
		}

		String exString = errorFlag + " " + "IOException"
				+ ss;
		MLog.e(TAG, exString);
		CrashHandler.dealWithExceptionNew(context, url, exString,
				"reponseerror");
		return Result.createErrorResult(new NBSError(-103, "读取数据IO例外"));
	}

	/**
	 * Used on both paths for every failing status except 400; it always reports and always returns
	 * -103.
	 */
	private Result createNull200ExceptionResult(boolean isNbsApi, String url, int code) {
		String exString;
		String errorFlag = "BOOk接口返回code非200";
		if (isNbsApi) {
			errorFlag = "NBS接口返回code非200=";
		}

		exString = errorFlag
				+ code;
		MLog.e(TAG, exString);
		CrashHandler.dealWithExceptionNew(context, url, exString,
				"neterror");

		return Result.createErrorResult(new NBSError(-103, "请求错误"));
	}

	/**
	 * A 400 gives -104; only non-NBS calls reach CrashHandler, while NBS calls are just logged.
	 */
	private Result createIllegalCharExceptionResult(boolean isNbsApi, String url, int code) {
		String exString;
		String errorFlag = "BOOk接口返回code非200";
		if (isNbsApi) {
			errorFlag = "NBS接口返回code非200=";
		}

		exString = errorFlag
				+ code;
		MLog.e(TAG, exString);
		if (!isNbsApi) {
			CrashHandler.dealWithExceptionNew(context, url, exString,
					"neterror");
		}

		return Result.createErrorResult(new NBSError(-104, "包含特殊字符"));
	}

	/**
	 * Catch-all counterpart of createIOExceptionResult with its own message text; it also returns
	 * -103.
	 */
	private Result createExceptionResult(boolean isNbsApi, String url, String ss) {
		String errorFlag = "bookGetHttpResponse";
		if (isNbsApi) {
			errorFlag = "nbsGetHttpResponse";
		}

		String exString = errorFlag + " " + "Exception"
				+ ss;
		MLog.e(TAG, exString);
		CrashHandler.dealWithExceptionNew(context, url, exString,
				"reponseerror");
		return Result.createErrorResult(new NBSError(-103, "读取数据response例外"));
	}

	/**
	 * Builds a DefaultHttpClient with a thread-safe connection manager, 10 s timeouts, plain
	 * sockets on port 80, and MySSLSocketFactory for https on port 443. The key store is loaded
	 * empty only to satisfy the superclass constructor. If any step throws, a default client
	 * without this registry or these timeouts is returned instead.
	 */
	public static HttpClient createHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());

			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			// MySSLSocketFactory.createSocket runs this verifier itself on the host name after it
			// layers a socket.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
			HttpConnectionParams.setSoTimeout(params, 10 * 1000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * SSLSocketFactory subclass that makes its sockets from its own SSLContext, initialized with
	 * the platform's default trust managers, rather than from the empty trust store passed to
	 * super.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * The field initializer runs after super returns and before the constructor body, so the
		 * context exists when init is called below.
		 */
		SSLContext sslContext = SSLContext.getInstance("SSL");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);

			// No key managers are given, so no client certificate is offered; a null SecureRandom
			// selects the default source.
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, e.g. a proxy tunnel. The hostname
			// verifier then throws IOException on a mismatch, so the socket is not returned.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same context; the caller connects it later.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Outcome of one request. state decides success, error or cancel, and format and result matter
	 * only for STATE_OK. Because FORMAT_NULL equals FORMAT_STREAM, error, cancel and data-less
	 * stream Results all report isStreamFormat true, so callers must test state first.
	 */
	public static class Result {

		public static final int STATE_ERROR = 1;
		public static final int STATE_OK = 2;
		public static final int STATE_CANCEL = 3;

		public static final int FORMAT_STRING = 1;
		public static final int FORMAT_STREAM = 2;
		public static final int FORMAT_NULL = FORMAT_STREAM;

		/**
		 * A bare new Result() counts as an error with no NBSError until one of the init methods
		 * runs.
		 */
		public int state = STATE_ERROR;
		public int format = FORMAT_NULL;

		public NBSError error;
		/**
		 * A String for FORMAT_STRING; for stream Results, a byte array or null.
		 */
		public Object result;

		public static Result createErrorResult(NBSError error) {
			return new Result(error);
		}

		public static Result createCancelResult() {
			return new Result().initCancel();
		}

		public static Result createStreamResult() {
			return new Result().initStreamResult();
		}

		public static Result createStringResult(String result) {
			return new Result(result);
		}

		public Result() {
		}

		public Result(int format, Object result) {
			initResult(format, result);
		}

		public Result(NBSError error) {
			initError(error);
		}

		public Result(String result) {
			initResult(result);
		}

		public Result initCancel() {
			this.state = STATE_CANCEL;
			this.format = FORMAT_NULL;
			this.error = null;
			this.result = null;
			return this;
		}

		public Result initError(NBSError error) {
			this.state = STATE_ERROR;
			this.format = FORMAT_NULL;
			this.error = error;
			this.result = null;
			return this;
		}

		public Result initResult(int format, Object result) {
			this.state = STATE_OK;
			this.format = format;
			this.error = null;
			this.result = result;
			return this;
		}

		public Result initResult(String result) {
			return initResult(FORMAT_STRING, result);
		}

		/**
		 * Marks success with no payload; dealWithResponseAsBytes follows with initResult to attach
		 * the bytes.
		 */
		public Result initStreamResult() {
			this.state = STATE_OK;
			this.format = FORMAT_NULL;
			this.error = null;
			this.result = null;
			return this;
		}

		public int getState() {
			return state;
		}

		public int getFormat() {
			return format;
		}

		public Object getResult() {
			return result;
		}

		public boolean isOK() {
			return state == STATE_OK;
		}

		public boolean isError() {
			return state == STATE_ERROR;
		}

		public boolean isCancel() {
			return state == STATE_CANCEL;
		}

		public boolean isStringFormat() {
			return format == FORMAT_STRING;
		}

		public boolean isStreamFormat() {
			return format == FORMAT_STREAM;
		}
	}

	/**
	 * 判断 Data 数据是否为空或无效
	 *
	 * @param data       需要判断的数据
	 * @param url        记录异常信息使用的数据
	 * @return true ， 接口返回数据为空或者无效。 false , 接口返回数据不为空，且有效
	 */
	private boolean isDataEmpty(byte[] data, String url) {
		// ValueUtil.isNotEmpty decides null or empty; each rejection is reported under
		// "reponseerror" with the url.
		if (!ValueUtil.isNotEmpty(data)) {
			String ss = "接口返回数据为空";
			CrashHandler.dealWithExceptionNew(context, url, ss,
					"reponseerror");

			return true;
		}

		// Bodies of 1 to 9 bytes also count as invalid; e.g. a 9-byte reply yields -104 in the
		// callers.
		if (data.length < 10) {
			String ss = "接口返回数据异常" + data.toString();
			CrashHandler.dealWithExceptionNew(context, url, ss,
					"reponseerror");

			return true;
		}

		return false;
	}

	/**
	 * 获取正确的302 重连地址
	 *
	 * @param httpcon
	 * @return
	 */
	private String getReConnectUrl(HttpURLConnection httpcon) {
		// Takes only the first Location value. A null header map or no Location entry gives null,
		// and the caller then keeps the 302 status.
		Map<String, List<String>> headerFields = httpcon.getHeaderFields();
		if (headerFields != null) {
			List<String> stringList = headerFields.get("Location");
			if (stringList != null) {
				String reconnectUrl = headerFields.get("Location").get(0);
				return reconnectUrl;
			}
		}

		return null;
	}
}
