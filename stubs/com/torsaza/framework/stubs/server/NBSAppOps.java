/*
 * STAND-IN (part of the book-store server stand-in, see NBSServer): the app-side ops under
 * /v1/app/ and the downloadable packages under /apk/. It answers the market prompt's online
 * parameters (op onlineparams), the newest app version (op getversion), the daily sign-in
 * (op sign, records the day per user and counts the days in a row), the newcomer task's state
 * (op newcomertask) and the user's feedback thread
 * (ops feedback, feedbacklist). Its data is app.json beside this file. The packages are small zip
 * files made here, standing in for the update APK and the plugin APKs.
 * replyFeedback exists for tests only, to play a reply from the service staff.
 */
package com.torsaza.framework.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NBSAppOps {
	public static final int RS_NOT_LOGGED_IN = -2, RS_BAD_INPUT = 5, RS_ALREADY_SIGNED = 40, RS_UNKNOWN_OP = 99;

	private final JSONObject data;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Per user: the days signed, "yyyy-MM-dd", in order. */
	private final Map<String, List<String>> signDays = new HashMap<String, List<String>>();
	/** The users whose newcomer task is used. */
	private final java.util.Set<String> newcomerDone = new java.util.HashSet<String>();
	/** Per user: the feedback thread, oldest first. */
	private final Map<String, List<JSONObject>> feedback = new HashMap<String, List<JSONObject>>();

	public NBSAppOps() {
		try {
			data = new JSONObject(NBSStore.readResource("app.json"));
			JSONArray names = data.getJSONArray("files");
			for (int i = 0; i < names.length(); i++) {
				files.put(names.getString(i), makePackage(names.getString(i)));
			}
		} catch (Exception e) {
			throw new IllegalStateException("app.json unreadable", e);
		}
	}

	/** One op of /v1/app/; user is the signed-in user's name, or null. */
	public synchronized JSONObject call(String op, String user, Map<String, String> p, String base) throws JSONException {
		if ("onlineparams".equals(op)) {
			return NBSServer.ok(new JSONArray().put(new JSONObject(data.getJSONObject("onlineparams").toString())));
		} else if ("getversion".equals(op)) {
			JSONObject v = data.getJSONObject("version");
			String apk = v.getString("apk");
			JSONObject o = new JSONObject();
			o.put("vc", v.getInt("vc"));
			o.put("vn", v.getString("vn"));
			o.put("date", v.getString("date"));
			o.put("info", v.getString("info"));
			o.put("size", String.format(Locale.US, "%.1fK", files.get(apk).length / 1024f));
			o.put("url", base + "apk/" + apk);
			return NBSServer.ok(new JSONArray().put(o));
		} else if ("sign".equals(op)) {
			if (user == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			return sign(user);
		} else if ("newcomertask".equals(op)) {
			if (user == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			// the task is used by buying the newcomer plan, which the stand-in never sells
			return NBSServer.ok(new JSONArray().put(newcomerDone.contains(user) ? 1 : 2));
		} else if ("feedback".equals(op)) {
			if (user == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			String content = p.get("content");
			if (content == null || content.trim().length() == 0)
				return NBSServer.fail(RS_BAD_INPUT, "反馈内容不能为空");
			JSONObject item = new JSONObject();
			item.put("nvContent", content.trim());
			item.put("nvReply", "");
			item.put("dCreateDate", now());
			item.put("dRepDate", "");
			thread(user).add(item);
			return NBSServer.ok(new JSONArray().put("1"));
		} else if ("feedbacklist".equals(op)) {
			if (user == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			JSONArray dt = new JSONArray();
			for (JSONObject item : thread(user))
				dt.put(new JSONObject(item.toString()));
			return NBSServer.ok(dt);
		}
		return NBSServer.fail(RS_UNKNOWN_OP, "未知操作");
	}

	/** The package under /apk/{name}, or null. */
	public byte[] file(String name) {
		return files.get(name);
	}

	/** The days a user signed, oldest first ("yyyy-MM-dd"). */
	public synchronized List<String> getSignDays(String user) {
		List<String> days = signDays.get(user);
		return days == null ? new ArrayList<String>() : new ArrayList<String>(days);
	}

	/** Test hook: the service staff answers the user's feedback number index (0 = oldest). */
	public synchronized void replyFeedback(String user, int index, String reply) throws JSONException {
		JSONObject item = thread(user).get(index);
		item.put("nvReply", reply);
		item.put("dRepDate", now());
	}

	private JSONObject sign(String user) throws JSONException {
		List<String> days = signDays.get(user);
		if (days == null) {
			days = new ArrayList<String>();
			signDays.put(user, days);
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar c = Calendar.getInstance();
		String today = f.format(c.getTime());
		if (days.contains(today))
			return NBSServer.fail(RS_ALREADY_SIGNED, "今天已经签到过了");
		days.add(today);
		// days in a row, counted back from today; the calendar runs in weeks of 7
		int inRow = 0;
		while (days.contains(f.format(c.getTime()))) {
			inRow++;
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		int cc = (inRow - 1) % 7 + 1;
		JSONArray rewards = data.getJSONArray("signrewards");
		int coins = rewards.getInt(cc - 1);
		JSONObject o = new JSONObject();
		o.put("cc", cc);
		o.put("ms", coins + "书币");
		o.put("day", today);
		return NBSServer.ok(new JSONArray().put(o));
	}

	private List<JSONObject> thread(String user) {
		List<JSONObject> list = feedback.get(user);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			feedback.put(user, list);
		}
		return list;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** A small zip standing in for an APK: one entry naming the package. */
	private static byte[] makePackage(String name) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		zip.putNextEntry(new ZipEntry("stand-in.txt"));
		StringBuilder sb = new StringBuilder("Stand-in package " + name + "\n");
		for (int i = 0; i < 64; i++)
			sb.append("line ").append(i).append(" of the stand-in package ").append(name).append('\n');
		zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bos.toByteArray();
	}
}
