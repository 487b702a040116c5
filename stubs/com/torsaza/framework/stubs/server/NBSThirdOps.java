/*
 * STAND-IN (part of the book-store server stand-in, see NBSServer): the third-party sources of
 * the books with cprs 3 ("he" books have a heid, "wo" books a woid in catalogue.json), which the
 * app reaches through the store's interface /v1/third/ (the real sources are outside the app).
 * Ops: hechapterlist (heid, order asc|desc, pi, ps) and wochapterlist (woid, pi, ps): a page of the
 * book's chapter list, answered as dt [{"num": chapters, "vols": [{vid, vn, oid, isc}]}];
 * hecontent (heid) and wocontent (woid), with cid (the chapter id) or oid: the chapter's text as
 * dt [{"cid", "ctx"}]. A paid chapter is sold only by the source itself, so its text is refused.
 * The store's own chapter ops (SOURCE_OPS) refuse these books: their chapters come from the source.
 */
package com.torsaza.framework.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class NBSThirdOps {
	/** The store's chapter ops that a third-party book does not have at the store. */
	static final Set<String> SOURCE_OPS = new HashSet<String>(Arrays.asList("getbookvolumelist", "downloadcacheCdn",
			"downloadcprsVolume", "checkNeedKey", "checkbookcharge", "downbatchchapter"));

	private final Map<String, NBSStore.Book> books;

	NBSThirdOps(Map<String, NBSStore.Book> books) {
		this.books = books;
	}

	JSONObject call(String op, Map<String, String> p) throws JSONException {
		if ("hechapterlist".equals(op) || "hecontent".equals(op)) {
			NBSStore.Book b = find(p.get("heid"), true);
			if (b == null)
				return NBSServer.fail(NBSStore.RS_NO_BOOK, "合作方没有这本书");
			return "hechapterlist".equals(op) ? chapterList(b, "desc".equals(p.get("order")), p) : content(b, p);
		}
		if ("wochapterlist".equals(op) || "wocontent".equals(op)) {
			NBSStore.Book b = find(p.get("woid"), false);
			if (b == null)
				return NBSServer.fail(NBSStore.RS_NO_BOOK, "合作方没有这本书");
			return "wochapterlist".equals(op) ? chapterList(b, false, p) : content(b, p);
		}
		return NBSServer.fail(NBSStore.RS_UNKNOWN_OP, "未知操作");
	}

	private NBSStore.Book find(String id, boolean he) {
		if (id == null)
			return null;
		for (NBSStore.Book b : books.values()) {
			if (b.cprs == 3 && id.equals(he ? b.heid : b.woid))
				return b;
		}
		return null;
	}

	private static JSONObject chapterList(NBSStore.Book b, boolean desc, Map<String, String> p) throws JSONException {
		int size = Math.max(1, parseInt(p.get("ps"), 200));
		int first = (Math.max(1, parseInt(p.get("pi"), 1)) - 1) * size;
		int count = b.chapters.size();
		JSONArray vols = new JSONArray();
		for (int k = first; k < first + size && k < count; k++) {
			NBSStore.Chapter ch = b.chapters.get(desc ? count - 1 - k : k);
			vols.put(new JSONObject().put("vid", ch.vid).put("vn", ch.name).put("oid", ch.oid).put("isc", ch.paid ? 1 : 0));
		}
		JSONObject page = new JSONObject().put("num", count).put("vols", vols);
		return NBSServer.ok(new JSONArray().put(page));
	}

	private static JSONObject content(NBSStore.Book b, Map<String, String> p) throws JSONException {
		NBSStore.Chapter ch = null;
		int oid = parseInt(p.get("oid"), 0);
		for (NBSStore.Chapter c : b.chapters) {
			if (c.vid.equals(p.get("cid")) || (p.get("cid") == null && c.oid == oid))
				ch = c;
		}
		if (ch == null)
			return NBSServer.fail(NBSStore.RS_NO_CHAPTER, "章节不存在");
		if (ch.paid)
			return NBSServer.fail(NBSStore.RS_NEED_PAY, "该章节需在合作方订购后阅读");
		JSONObject o = new JSONObject().put("cid", ch.vid).put("ctx", ch.name + "\n" + ch.text + "\n");
		return NBSServer.ok(new JSONArray().put(o));
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}
}
