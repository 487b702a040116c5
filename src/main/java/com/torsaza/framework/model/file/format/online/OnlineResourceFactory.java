package com.torsaza.framework.model.file.format.online;

import android.content.Context;

import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes and keeps the online books (OnlineResource) of the signed-in user in this run: one per book id, shared by the
 * book loader (BookInfoManager), the chapter downloads and the reader (KJTextFileKot). Each book
 * has a descriptor file "<online cache>/<user>/<book name>.kot" (the Base64 "KOT" format that
 * OnlineResourceSerializer reads), so that a book on the shelf opens again after a restart.
 */
public final class OnlineResourceFactory {
	private static final Map<String, OnlineResource> resources = new HashMap<String, OnlineResource>();
	/** The signed-in user whose books are kept: the chapters' keys are that user's. */
	private static String owner;

	private OnlineResourceFactory() {
	}

	/** The kept books (under their lock), dropped when another user has signed in since they were kept. */
	private static Map<String, OnlineResource> kept() {
		String user = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
		if (user != null && !user.equals(owner)) {
			resources.clear();
			owner = user;
		}
		return resources;
	}

	/** The book for the store data: the one already known for its id (brought up to date) or a new one. */
	public static OnlineResource getOnlineResource(NBSBookInfo info) {
		if (info == null || info.id == null)
			return null;
		OnlineResource res;
		synchronized (resources) {
			res = kept().get(info.id);
			if (res == null) {
				res = new OnlineResource();
				res.id = info.id;
				resources.put(info.id, res);
			}
		}
		if (!StringUtil.isEmpty(info.name))
			res.name = info.name;
		res.cprs = info.cprs;
		res.heid = info.heid;
		res.supportEntireDownload = info.supportEntireDownload;
		if (!StringUtil.isEmpty(info.coverUrl))
			res.coverUrl = info.coverUrl;
		if (info.volumeCount > res.getItemCount())
			res.setItemCount(info.volumeCount);
		if (info.vols != null) {
			for (NBSBookVolume v : info.vols) {
				putVolume(res, v);
			}
		}
		return res;
	}

	/**
	 * Puts a chapter of the chapter list into its slot, keeping what is known of the one there (a
	 * chapter without a purchase type, e.g. the one a cloud-shelf entry keeps, keeps the known one).
	 */
	public static void putVolume(OnlineResource res, NBSBookVolume v) {
		if (v == null || v.index < 0)
			return;
		OnlineResourceItem item = res.getItem(v.index);
		if (item == null)
			item = new OnlineResourceItem();
		item.init(v.id, v.index, v.purchaseType != 0 ? v.purchaseType : item.purchaseType, v.name);
		if (!StringUtil.isEmpty(v.extName))
			item.extName = v.extName;
		if (v.iscp == 1 && !item.hasKey())
			item.setKey("key" + v.id);
		res.setItem(v.index, item);
	}

	/** The book known for this id in this run, or null. */
	public static OnlineResource findOnlineResource(String bookId) {
		synchronized (resources) {
			return bookId == null ? null : kept().get(bookId);
		}
	}

	/** A book name as a file name: characters a file name cannot hold become '_'. */
	public static String checkBookName(String bookName) {
		if (bookName == null)
			return "";
		return bookName.trim().replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
	}

	/** The descriptor path of a user's online book. */
	public static String getKotPath(Context ctx, String user, String bookName) {
		return StorageService.getOnlineCacheDir() + "/" + user + "/" + checkBookName(bookName) + ".kot";
	}

	/**
	 * The book a .kot path names: the one known in this run, else the one its descriptor file
	 * holds (its chapters then come from the chapter cache file or the server).
	 */
	public static OnlineResource openKot(String kotPath) {
		if (kotPath == null)
			return null;
		File f = new File(kotPath);
		String user = f.getParentFile() != null ? f.getParentFile().getName() : null;
		synchronized (resources) {
			for (OnlineResource res : kept().values()) {
				if (res.name != null && user != null && new File(getKotPath(null, user, res.name)).equals(f)
						&& (res.user == null || res.user.equals(user))) {
					res.user = user;
					return res;
				}
			}
		}
		if (!f.isFile())
			return null;
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			OnlineResource read = new OnlineResourceSerializer().read(in);
			if (read == null || StringUtil.isEmpty(read.id))
				return null;
			read.user = user;
			synchronized (resources) {
				OnlineResource known = kept().get(read.id);
				if (known != null)
					return known;
				resources.put(read.id, read);
			}
			if (read.getItemCount() == 0)
				loadVolumes(read, 0);
			return read;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes the book's descriptor (name, author, source, id, flags, addresses, chapter count, pay
	 * type) as the "KOT" stream OnlineResourceSerializer reads, Base64 encoded.
	 */
	public static boolean saveKot(OnlineResource res, String kotPath) {
		if (res == null || kotPath == null)
			return false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b4 = new byte[4];
		out.write('K');
		out.write('O');
		out.write('T');
		out.write(0);
		out.write(TextEncoding.int2bytes(res.type, b4), 0, 4);
		writeString(out, OnlineResourceSerializer.FLAG_NAME, res.name);
		writeString(out, OnlineResourceSerializer.FLAG_AUTHOR, res.author);
		writeString(out, OnlineResourceSerializer.FLAG_SOURCE, res.source);
		writeString(out, OnlineResourceSerializer.FLAG_ID, res.id);
		writeBoolean(out, OnlineResourceSerializer.FLAG_END, res.isEnd);
		writeBoolean(out, OnlineResourceSerializer.FLAG_ONLINEREADING, res.supportOnlineReading);
		writeBoolean(out, OnlineResourceSerializer.FLAG_ENTIREDOWNLOAD, res.supportEntireDownload);
		writeString(out, OnlineResourceSerializer.FLAG_COVER_URL, res.coverUrl);
		writeString(out, OnlineResourceSerializer.FLAG_COMMENT_URL, res.commentUrl);
		writeString(out, OnlineResourceSerializer.FLAG_DETAIL_URL, res.detailUrl);
		byte[] count = TextEncoding.int2bytes(res.getItemCount(), new byte[4]);
		byte[] stamp = stringBytes(res.itemTimestamp);
		section(out, OnlineResourceSerializer.FLG_RES_ITEMS, concat(count, stamp));
		writeString(out, OnlineResourceSerializer.FLG_RES_PAY, res.UnitAmountType);
		writeString(out, OnlineResourceSerializer.FLG_RES_WRVD, res.wrvd);
		File f = new File(kotPath);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			fos.write(new String(Base64.encode(out.toByteArray())).getBytes("US-ASCII"));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}

	private static void writeString(ByteArrayOutputStream out, int id, String value) {
		section(out, id, stringBytes(value));
	}

	private static void writeBoolean(ByteArrayOutputStream out, int id, boolean value) {
		section(out, id, new byte[] { (byte) (value ? 1 : 0) });
	}

	/** '#', the id and the length of the section (its 9 header bytes included), then the data. */
	private static void section(ByteArrayOutputStream out, int id, byte[] data) {
		byte[] b4 = new byte[4];
		out.write('#');
		out.write(TextEncoding.int2bytes(id, b4), 0, 4);
		out.write(TextEncoding.int2bytes(data.length + 9, b4), 0, 4);
		out.write(data, 0, data.length);
	}

	/** A string as its byte count (two bytes a char) and its chars, low byte first. */
	private static byte[] stringBytes(String value) {
		if (value == null)
			value = "";
		byte[] buf = new byte[4 + value.length() * 2];
		TextEncoding.int2bytes(value.length() * 2, buf);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			buf[4 + i * 2] = (byte) (ch & 0xFF);
			buf[5 + i * 2] = (byte) ((ch >> 8) & 0xFF);
		}
		return buf;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Chapters per page of the server's chapter list. */
	public static final int VOLUME_PAGE_SIZE = 30;

	/**
	 * Fills the chapter slots around index that are still empty: from the server's chapter list
	 * (the page of VOLUME_PAGE_SIZE that holds index) and, without a server, from the chapter
	 * cache file (chapters downloaded before).
	 */
	public static void loadVolumes(OnlineResource res, int index) {
		if (res == null || index < 0)
			return;
		if (loadVolumesFromServer(res, index))
			return;
		KOCResource koc = KOCFileUtil.readKoc(res.user, res.name, res.id);
		if (koc != null) {
			List<OnlineResourceItem> list = koc.list;
			for (OnlineResourceItem cached : list) {
				if (cached.index >= 0 && res.getItem(cached.index) == null) {
					cached.content = null;
					res.setItem(cached.index, cached);
				}
			}
		}
	}

	/**
	 * The text of a chapter: in memory, else from the chapter cache file (.koc) of its book.
	 * Returns null when it is in neither.
	 */
	public static byte[] loadChapter(OnlineResource res, OnlineResourceItem item) {
		if (item.hasFull())
			return (byte[]) item.content;
		OnlineResourceItem cached = KOCFileUtil.readChapter(null, res.user, res.name, res.id, item.index);
		if (cached != null && cached.hasFull()) {
			if (!item.hasKey() && cached.hasKey())
				item.setKey(cached.key);
			if (cached.flag != 0) {
				item.flag = cached.flag;
				item.dateTime = cached.dateTime;
			}
			return (byte[]) cached.content;
		}
		if (!item.isInvalid() && (item.isFree() || item.hasKey())) {
			byte[] data = loadChapterFromServer(res, item);
			if (data != null && data.length > 0) {
				item.content = data;
				return data;
			}
		}
		return null;
	}

	private static HashMap<String, String> requestParams(String op) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("vw", "nml");
		params.put("vsn", ApplicationInfo.version);
		if (ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.getToken() != null)
			params.put("tk", ApplicationInfo.nbsApi.getToken());
		params.put("ak", "tkr_android");
		params.put("op", op);
		return params;
	}

	private static HashMap<String, String> requestHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", "com.torsaza.framework");
		headers.put("Cache-Control", "max-age=60");
		return headers;
	}

	/** The page of the server's chapter list that holds index, put into the book; false when none came. */
	private static boolean loadVolumesFromServer(OnlineResource res, int index) {
		if (ApplicationInfo.appContext == null || StringUtil.isEmpty(res.id))
			return false;
		HashMap<String, String> params = requestParams("getbookvolumelist");
		params.put("bid", res.id);
		params.put("pi", Integer.toString(index / VOLUME_PAGE_SIZE + 1));
		params.put("ps", Integer.toString(VOLUME_PAGE_SIZE));
		params.put("iscp", "true");
		NBSApiExecuter.Result result = new NBSApiExecuter(ApplicationInfo.appContext, true).executeSync("book", params,
				requestHeaders());
		if (result == null || !result.isOK() || !(result.getResult() instanceof String))
			return false;
		try {
			JSONObject obj = new JSONObject((String) result.getResult());
			if (obj.optInt("rs") != 1)
				return false;
			NBSBookVolumeSet set = NBSBookVolumeSet.fromJSONArray(obj.optJSONArray("dt"));
			for (NBSBookVolume v : set) {
				if (v.index >= res.getItemCount())
					res.setItemCount(v.index + 1);
				putVolume(res, v);
			}
			return set.size() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** The chapter's text from the server: the chapter file address (downloadcacheCdn), then the file. */
	private static byte[] loadChapterFromServer(OnlineResource res, OnlineResourceItem item) {
		if (ApplicationInfo.appContext == null)
			return null;
		HashMap<String, String> params = requestParams("downloadcacheCdn");
		params.put("vid", item.id);
		params.put("oid", Integer.toString(item.index + 1));
		params.put("bid", res.id);
		NBSApiExecuter executer = new NBSApiExecuter(ApplicationInfo.appContext, true);
		String url = URLHelper.getBookDownloadCdnUrl(executer.executeSync("book", params, requestHeaders()));
		if (url == null)
			return null;
		NBSApiExecuter.Result file = executer.getSynResultNew(url, null, null);
		return file != null && file.isOK() && file.getResult() instanceof byte[] ? (byte[]) file.getResult() : null;
	}
}
