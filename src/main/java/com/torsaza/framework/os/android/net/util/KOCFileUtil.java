package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResource;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.TreeMap;

/**
 * The chapter cache file of an online book (StorageService.getFullChapterKocFilePath: the
 * chapters a user downloaded, KOCResourceSerializer's format): which chapters it holds for whom,
 * and reading one of them for offline reading.
 */
public final class KOCFileUtil {
	private KOCFileUtil() {
	}

	/** Where a chapter download writes its chapters before the file gets its header. */
	public static String getKocTempPath(Context ctx, String user, String bookName) {
		return StorageService.getFullChapterKocFilePath(user, bookName) + ".tmp";
	}

	/** The header of the book's cache file when it belongs to this book; else null. */
	public static KOCHeader readKocHeader(String user, String bookName, String bookId) {
		InputStream in = open(user, bookName);
		if (in == null)
			return null;
		try {
			KOCHeader head = new KOCResourceSerializer().readHead(in);
			return head != null && bookId != null && bookId.equals(head.bid) ? head : null;
		} finally {
			close(in);
		}
	}

	/** The whole cache file of the book (header and chapters) when it is the user's; else null. */
	public static KOCResource readKoc(String user, String bookName, String bookId) {
		InputStream in = open(user, bookName);
		if (in == null)
			return null;
		try {
			KOCResource res = new KOCResourceSerializer().read(in);
			if (res == null || !isOwn(res.head, user, bookId))
				return null;
			return res;
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** The chapter (index) is in the user's cache file of the book. */
	public static boolean canOfflineRead(Context ctx, String user, String bookName, String bookId, int index) {
		KOCHeader head = readKocHeader(user, bookName, bookId);
		return isOwn(head, user, bookId) && head.isRange(bookId, index);
	}

	/**
	 * The current chapter (index) can be read offline, the one the reader goes to (nextIndex)
	 * cannot: reading on needs the server.
	 */
	public static boolean isLastOfflineRead(Context ctx, String user, String bookName, String bookId, int index, int nextIndex) {
		KOCHeader head = readKocHeader(user, bookName, bookId);
		return isOwn(head, user, bookId) && head.isRange(bookId, index) && !head.isRange(bookId, nextIndex);
	}

	/** The chapter (index) with its text from the user's cache file of the book; null if not there. */
	public static OnlineResourceItem readChapter(Context ctx, String user, String bookName, String bookId, int index) {
		InputStream in = open(user, bookName);
		if (in == null)
			return null;
		try {
			OnlineResourceItem item = new KOCResourceSerializer().readResourceItem(in, bookId, index);
			if (item != null)
				item.innerFilePath = Integer.toString(item.index);
			return item;
		} finally {
			close(in);
		}
	}

	/**
	 * Writes chapters into the user's cache file of the book, keeping the chapters it already
	 * holds (a chapter given again replaces its old copy). Chapters without text are left out.
	 */
	public static synchronized boolean saveChapters(String user, String bookId, String bookName, List<OnlineResourceItem> items) {
		if (StringUtil.isEmpty(user) || bookId == null || items == null)
			return false;
		TreeMap<Integer, OnlineResourceItem> all = new TreeMap<Integer, OnlineResourceItem>();
		KOCResource old = readKoc(user, bookName, bookId);
		if (old != null) {
			for (OnlineResourceItem item : old.list)
				all.put(item.index, item);
		}
		for (OnlineResourceItem item : items) {
			if (item != null && item.hasFull())
				all.put(item.index, item);
		}
		if (all.isEmpty())
			return false;
		StringBuilder chapters = new StringBuilder();
		for (Integer index : all.keySet()) {
			if (chapters.length() > 0)
				chapters.append(',');
			chapters.append(index);
		}
		String path = StorageService.getFullChapterKocFilePath(user, bookName);
		File tmp = new File(getKocTempPath(null, user, bookName));
		KOCResourceSerializer koc = new KOCResourceSerializer();
		OutputStream out = null;
		boolean ok;
		try {
			out = new BufferedOutputStream(new FileOutputStream(tmp));
			ok = koc.writeHeader(out, user, bookId, chapters.toString());
			for (OnlineResourceItem item : all.values())
				ok = ok && koc.writeItem(out, item);
			out.close();
			out = null;
		} catch (IOException e) {
			ok = false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
		File target = new File(path);
		if (ok && (!target.exists() || target.delete()) && tmp.renameTo(target))
			return true;
		tmp.delete();
		return false;
	}

	private static boolean isOwn(KOCHeader head, String user, String bookId) {
		return head != null && head.user != null && !StringUtil.isEmpty(user) && head.isAuthority(user)
				&& bookId != null && bookId.equals(head.bid);
	}

	private static InputStream open(String user, String bookName) {
		if (StringUtil.isEmpty(user) || bookName == null)
			return null;
		File f = new File(StorageService.getFullChapterKocFilePath(user, bookName));
		if (!f.isFile())
			return null;
		try {
			return new BufferedInputStream(new FileInputStream(f));
		} catch (IOException e) {
			return null;
		}
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
