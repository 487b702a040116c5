/*
 * Asks the book service for details of cloud books, and either reports which ones have new
 * chapters or adds them to the shelf. setUpdateRequest joins the marks' book ids into one "bids"
 * parameter and sends a getDetailbooklist request, while recording each mark's BookUrl in
 * mBookUrlList. The response callback pairs the returned books with those URLs by numeric id and
 * passes the resulting marks to StorageService to find those needing update.
 * getSimpleBookListDetails sends the same request but adds every returned book through
 * addBookSilent. The instance is a lazily created singleton reached through getInstance().
 */
package com.torsaza.framework.model.file.format.online;

import android.content.Context;
import android.util.Log;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallbackProxy;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.simple.eventbus.EventBus;

public class CloudBookUpdateManager {
	/**
	 * URLs gathered by every setUpdateRequest call; entries accumulate across calls, and the
	 * getBookListDetails callback searches all of them.
	 */
	private List<BookUrl> mBookUrlList = new ArrayList<>();
	public static CloudBookUpdateManager mInstance;

	public static CloudBookUpdateManager getInstance() {
		if (mInstance == null)
			mInstance = new CloudBookUpdateManager();
		return mInstance;
	}

	public void setUpdateRequest(final Context ctx, List<BookNetMark> bookMarkList, final SyncUtil.OnSyscRefresh listener) {
		getBookListDetails(ctx, getAppendBookId(bookMarkList), listener);
		saveBookUrlList(bookMarkList);
	}

	private void saveBookUrlList(List<BookNetMark> bookMarkList) {
		if (!ValueUtil.isListEmpty(bookMarkList)) {
			for (BookNetMark bookMark : bookMarkList) {
				mBookUrlList.add(bookMark.Url);
			}
		}
	}

	/**
	 * Joins the marks' book_identity values with commas and no trailing comma, e.g. ids 12, 34, 56
	 * give "12,34,56"; a list that ValueUtil.isEmpty reports as empty gives "", which still passes
	 * the non-null check in getBookListDetails.
	 */
	private String getAppendBookId(List<BookNetMark> bookMarkList) {
		StringBuilder sbBookId = new StringBuilder();
		String bookids = "";
		if (!ValueUtil.isEmpty(bookMarkList)) {
			int count = bookMarkList.size();
			for (int i = 0; i < count; i++) {
				sbBookId.append(bookMarkList.get(i).book_identity).append(i == count - 1 ? "" : ",");
			}
			bookids = sbBookId.toString();
		}
		return bookids;
	}

	public void getBookListDetails(final android.content.Context ctx, String bookId, final SyncUtil.OnSyscRefresh listener) {
		NBSLoginInfo loginInfo = ApplicationInfo.nbsApi.getLoginUserInfo();
		// Nothing is sent unless the user is logged in and an id string exists.
		if (loginInfo.isLogin() && bookId != null) {
			HashMap<String, String> header = new HashMap<>();
			{
				header.put("User-Agent", "com.torsaza.framework");
				header.put("Cache-Control", "max-age=60");

				// On Wi-Fi the request asks for the connection to be closed after the response.
				if (AndroidHardware.networkIsWifi(ctx)) {
					header.put("Connection", "Close");
				}
			}
			HashMap<String, String> parameter = new HashMap<>();
			{
				parameter.put("vw", "nml");
				parameter.put("vsn", ApplicationInfo.version);
				parameter.put("ak", "tkr_android");
				// The token parameter is added only when the login carries one.
				if (loginInfo.token != null) {
					parameter.put("tk", loginInfo.token);
				}
				parameter.put("op", "getDetailbooklist");
				parameter.put("bids", bookId);
				parameter.put("ak", "tkr_android");

			}

			NBSApiCallbackProxy callback = new NBSApiCallbackProxy(null) {

				@SuppressWarnings("unchecked")
				@Override
				public void onFinished(Object t) {
					List<NBSBookInfo> bookInfos = NBSBookInfo.fromJSONArray((JSONArray) t);
					List<BookNetMark> listbookNetMark = new ArrayList<>();
					String userName = ApplicationInfo.nbsApi.getUserName();
					for (NBSBookInfo bookInfo : bookInfos) {
						for (BookUrl bookUrl : mBookUrlList) {
							// Each returned id is parsed as a long and compared with netBookId,
							// and the first matching BookUrl wins; e.g. book "34" pairs with the
							// URL whose netBookId is 34, and books with no matching URL are
							// dropped.
							if (bookUrl.netBookId == Long.parseLong(bookInfo.id)) {
								BookNetMark bookMark = bookInfo.createBookMarkFromBookInfo(ctx, bookInfo, userName, bookUrl);
								listbookNetMark.add(bookMark);
								break;
							}
						}
					}

					checkNeedUpdateDialg(userName, listbookNetMark, listener);
				}
			};
			NBSApiExecuter executer = new NBSApiExecuter(ctx);
			executer.excuteURL(NBSConstant.URL_WEBSITE_V3 + "book/", parameter, header, callback, null);
		}
	}

	private void checkNeedUpdateDialg(final String userName, List<BookNetMark> listbookNetMark, final SyncUtil.OnSyscRefresh listener) {
		List<BookNetMark> updateNetMarks = StorageService.instance().checkNeedUpdateChapters(userName, listbookNetMark);
		// The dialog is shown only when StorageService finds marks needing update and a listener
		// was given.
		if (ValueUtil.isListNotEmpty(updateNetMarks) && listener != null) {
			listener.showUpdateDialog(updateNetMarks);
		}
	}

	/**
	 * Sends the same getDetailbooklist request as getBookListDetails, but each book in the
	 * response is added to the shelf instead of being checked for updates.
	 */
	public void getSimpleBookListDetails(final Context ctx, String bookId) {
		NBSLoginInfo loginInfo = ApplicationInfo.nbsApi.getLoginUserInfo();
		if (loginInfo.isLogin() && bookId != null) {
			Log.d("kr_dev", "bookid to get is === " + bookId);
			HashMap<String, String> header = new HashMap<>();
			{
				header.put("User-Agent", "com.torsaza.framework");
				header.put("Cache-Control", "max-age=60");

				if (AndroidHardware.networkIsWifi(ctx)) {
					header.put("Connection", "Close");
				}
			}
			HashMap<String, String> parameter = new HashMap<>();
			{
				parameter.put("vw", "nml");
				parameter.put("vsn", ApplicationInfo.version);
				parameter.put("ak", "tkr_android");
				if (loginInfo.token != null) {
					parameter.put("tk", loginInfo.token);
				}
				parameter.put("op", "getDetailbooklist");
				parameter.put("bids", bookId);
				parameter.put("ak", "tkr_android");

			}

			NBSApiCallbackProxy callback = new NBSApiCallbackProxy(null) {

				@SuppressWarnings("unchecked")
				@Override
				public void onFinished(Object t) {
					String userName = ApplicationInfo.nbsApi.getUserName();
					List<BookNetMark> bookNetMarks = new ArrayList<>();
					List<NBSBookInfo> bookInfos = NBSBookInfo.fromJSONArray((JSONArray) t);
					Log.d("kr_dev", "get book info length  is : " + bookInfos.size());
					for (NBSBookInfo info : bookInfos) {
						Log.d("kr_dev", "get book info id is ==:== " + info.id);
						addBookSilent(info, ctx);
					}
					// With a null listener this call shows no dialog.
					checkNeedUpdateDialg(userName, bookNetMarks, null);
				}
			};
			NBSApiExecuter executer = new NBSApiExecuter(ctx);
			executer.excuteURL(NBSConstant.URL_WEBSITE_V3 + "book/", parameter, header, callback, null);
		}
	}

	public void addBookSilent(NBSBookInfo bookInfo, final Context ctx) {
		// Adds nothing without an external storage path or a logged-in user name.
		if (AndroidHardware.getExternalStoragePath() != null) {
			final OnlineResource res = OnlineResourceFactory.getOnlineResource(bookInfo);
			String userName = ApplicationInfo.nbsApi.getUserName();
			if (!StringUtil.isEmpty(userName)) {
				{
					// The cache file path is the online cache dir, then the user, then the book
					// name with ".kot"; e.g. user "u1" and book "Story" give ".../u1/Story.kot",
					// which KJFileUrl.makePath combines with "0".
					String url = StorageService.getOnlineCacheDir() + "/" + userName + "/" + bookInfo.name + ".kot";
					String fileUrl = KJFileUrl.makePath(url, "0");
					BookUrl bookUrl = new BookUrl(fileUrl);
					bookUrl.lastReadBmc = new BookmarkWithContent();
					bookUrl.initTime();
					SyncUtil.addCloudBook("cll", bookUrl, res, ctx, true, new NBSApiCallback() {
						@Override
						public void onFinished(Object t) {
							Log.d("kr_dev", "add boook ids and resule is === " + t.toString());
							// Only the string result "1" posts the refreshBookshelf event carrying
							// 1 and "preloadBooks"; any other result is only logged, and failures
							// are ignored.
							if (t instanceof String && t.equals("1")) {
								EventBus.getDefault().post(
										new BaseEventNew.Builder().withInt(1).withString("preloadBooks").build(), "refreshBookshelf");
							}
						}

						@Override
						public void onFailed(NBSError error) {
						}
					}, bookInfo.cv, bookInfo.coid, bookInfo.rwy);
				}
			}
		}
	}
}
