/*
 * STAND-IN (part of the book-store server stand-in, see NBSServer): the catalogue read from
 * catalogue.json and the server's state (users, tokens, device accounts, each user's cloud shelf,
 * uploaded reading lists, sent password mails, pay orders). Every answer is computed from these;
 * sign-in is a plain in-memory stand-in and nothing can be paid: orders are made but never paid, so
 * balances stay 0 (unless a test credits coins) and paid chapters stay locked. A confirmed chapter
 * purchase (downbatchchapter, cf=confirmed) is taken from the coin balance when it covers the price.
 * grantChapter and creditForTest exist for tests only, to play a bought chapter or coins a payment
 * would have given.
 */
package com.torsaza.framework.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NBSStore {
	/** The app key every API request must carry. */
	public static final String APP_KEY = "tkr_android";

	/** Codes of refusals (rs). */
	public static final int RS_BAD_REQUEST = -1, RS_NOT_LOGGED_IN = -2, RS_NAME_TAKEN = 2, RS_NO_USER = 3,
			RS_WRONG_PASSWORD = 4, RS_BAD_INPUT = 5, RS_NO_EMAIL = 8, RS_NO_BOOK = 10, RS_NO_CHAPTER = 11,
			RS_NEED_PAY = 20, RS_BALANCE = 30, RS_NO_PAYMENT = 31, RS_UNKNOWN_OP = 99;

	static class Chapter {
		String vid, name, text;
		int oid;
		boolean paid;
	}

	static class Book {
		String bid, name, author, category;
		/** The book's id at its third-party source (cprs 3): "he" or "wo"; null for the store's own books. */
		String heid, woid;
		int cprs, wholePrice, kiloCharPrice, vipDiscount;
		List<Chapter> chapters = new ArrayList<Chapter>();
	}

	static class User {
		String name, password, email, uid, device;
		boolean isDefault;
		String memberUntil = "";
		int cash, coupon;
		Set<String> shelf = new LinkedHashSet<String>();
		Set<String> bought = new HashSet<String>();
		String uploaded;
	}

	private final Map<String, Book> books = new LinkedHashMap<String, Book>();
	private final NBSAppOps appOps = new NBSAppOps();
	private final NBSThirdOps thirdOps = new NBSThirdOps(books);
	private final JSONArray messages;
	private final JSONArray vipCards;
	private final JSONObject help;

	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> deviceAccounts = new HashMap<String, String>();
	private final List<String> sentMails = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private final byte[] keySecret = new byte[16];
	private int nextUid = 10001;
	/** Pay orders by tid (getordertid): "uid:pcid:coins"; none is ever paid. */
	private final Map<String, String> orders = new HashMap<String, String>();
	/** The adverts (op getadvertinfo and their pictures). */
	final AdvertStore adverts = new AdvertStore();

	public NBSStore() {
		random.nextBytes(keySecret);
		try {
			JSONObject data = new JSONObject(readResource("catalogue.json"));
			JSONArray list = data.getJSONArray("books");
			for (int i = 0; i < list.length(); i++) {
				JSONObject b = list.getJSONObject(i);
				Book book = new Book();
				book.bid = b.getString("bid");
				book.name = b.getString("bn");
				book.author = b.optString("author");
				book.category = b.optString("cn");
				book.cprs = b.optInt("cprs");
				book.heid = b.optString("heid", null);
				book.woid = b.optString("woid", null);
				book.wholePrice = b.optInt("wbp");
				book.kiloCharPrice = b.optInt("kcp");
				book.vipDiscount = b.optInt("vdc", 100);
				int free = b.optInt("free");
				JSONArray chs = b.getJSONArray("chapters");
				for (int k = 0; k < chs.length(); k++) {
					JSONObject c = chs.getJSONObject(k);
					Chapter ch = new Chapter();
					ch.vid = c.getString("vid");
					ch.name = c.getString("vn");
					ch.text = c.getString("text");
					ch.oid = k + 1;
					ch.paid = k >= free;
					book.chapters.add(ch);
				}
				books.put(book.bid, book);
			}
			messages = data.optJSONArray("messages");
			vipCards = data.optJSONArray("vipcards");
			help = data.optJSONObject("help");
		} catch (Exception e) {
			throw new IllegalStateException("catalogue.json unreadable", e);
		}
	}

	/** A text resource of this package, in UTF-8 (the stand-in's data files). */
	static String readResource(String name) throws IOException {
		InputStream in = NBSStore.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("missing resource " + name);
		try {
			return new String(NBSServer.readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** The app-side ops (online parameters, versions, packages, sign-in, feedback). */
	public NBSAppOps getAppOps() {
		return appOps;
	}

	/** Test hook: plays the purchase of one chapter by a user (the stand-in itself never sells). */
	public synchronized void grantChapter(String userName, String vid) {
		User u = users.get(userName);
		if (u != null)
			u.bought.add(vid);
	}

	/** Test hook: gives a user coins (what a paid recharge would give; the stand-in never is paid). */
	public synchronized void creditForTest(String userName, int coins) {
		User u = users.get(userName);
		if (u != null)
			u.cash += coins;
	}

	/** A user's coins, cash plus reward, or -1 for no such user. */
	public synchronized int balanceOf(String userName) {
		User u = users.get(userName);
		return u == null ? -1 : u.cash + u.coupon;
	}

	/** The password mails sent by forgetpwd, oldest first ("address: text"). */
	public synchronized List<String> getSentMails() {
		return new ArrayList<String>(sentMails);
	}

	/** Answers one API request: version "v1"/"v3", interface ("user", "book", "shelf"), params. */
	public synchronized JSONObject call(String version, String iface, Map<String, String> p, String base) {
		try {
			if (!APP_KEY.equals(p.get("ak")))
				return NBSServer.fail(RS_BAD_REQUEST, "非法请求");
			String op = p.get("op");
			if (op == null)
				return NBSServer.fail(RS_BAD_REQUEST, "缺少操作");
			User me = userOf(p.get("tk"));
			if ("v3".equals(version) && "book".equals(iface) && "getDetailbooklist".equals(op))
				return detailList(me, p.get("bids"));
			if ("v1".equals(version) && "user".equals(iface))
				return userOp(op, me, p);
			if ("v1".equals(version) && "book".equals(iface))
				return bookOp(op, me, p, base);
			if ("v1".equals(version) && "shelf".equals(iface))
				return shelfOp(op, me, p);
			if ("v1".equals(version) && "third".equals(iface))
				return thirdOps.call(op, p);
			if ("v1".equals(version) && "app".equals(iface))
				return appOps.call(op, me == null ? null : me.name, p, base);
			return NBSServer.fail(RS_UNKNOWN_OP, "未知接口");
		} catch (JSONException e) {
			return NBSServer.fail(RS_BAD_REQUEST, "请求错误");
		}
	}

	private User userOf(String token) {
		if (token == null)
			return null;
		String name = tokens.get(token);
		return name == null ? null : users.get(name);
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject userOp(String op, User me, Map<String, String> p) throws JSONException {
		if ("reg".equals(op)) {
			JSONObject bad = checkAccount(p.get("un"), p.get("pwd"));
			if (bad != null)
				return bad;
			if (users.containsKey(p.get("un")))
				return NBSServer.fail(RS_NAME_TAKEN, "该用户名已被注册");
			User u = newUser(p.get("un"), p.get("pwd"), p.get("em"), false);
			return loginReply(u, newToken(u));
		} else if ("changereg".equals(op)) {
			if (me == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			String name = p.get("un");
			JSONObject bad = checkAccount(name, p.get("pwd"));
			if (bad != null)
				return bad;
			if (!name.equals(me.name) && users.containsKey(name))
				return NBSServer.fail(RS_NAME_TAKEN, "该用户名已被注册");
			String old = me.name;
			users.remove(old);
			me.name = name;
			me.password = p.get("pwd");
			me.email = p.get("em");
			me.isDefault = false;
			users.put(name, me);
			for (Map.Entry<String, String> e : tokens.entrySet())
				if (e.getValue().equals(old))
					e.setValue(name);
			if (me.device != null)
				deviceAccounts.remove(me.device);
			return loginReply(me, p.get("tk"));
		} else if ("defname".equals(op)) {
			return NBSServer.ok(new JSONArray().put(freeDefaultName()));
		} else if ("login".equals(op)) {
			User u = users.get(p.get("un"));
			if (u == null)
				return NBSServer.fail(RS_NO_USER, "用户不存在");
			if (!u.password.equals(p.get("pwd")))
				return NBSServer.fail(RS_WRONG_PASSWORD, "密码错误");
			return loginReply(u, newToken(u));
		} else if ("autologin".equals(op)) {
			if (me != null)
				return loginReply(me, p.get("tk"));
			String did = p.get("did");
			if (did == null || did.length() == 0)
				return NBSServer.fail(RS_BAD_INPUT, "缺少设备标识");
			User u = users.get(deviceAccounts.get(did));
			if (u == null) {
				String name = freeDefaultName();
				u = newUser(name, name.substring(name.length() - 6), null, true);
				u.device = did;
				deviceAccounts.put(did, name);
			}
			return loginReply(u, newToken(u));
		} else if ("logout".equals(op)) {
			if (p.get("tk") != null)
				tokens.remove(p.get("tk"));
			return NBSServer.ok(new JSONArray().put("1"));
		} else if ("changepwd".equals(op)) {
			if (me == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			if (!me.password.equals(p.get("opwd")))
				return NBSServer.fail(RS_WRONG_PASSWORD, "原密码错误");
			String npwd = p.get("npwd");
			if (npwd == null || npwd.length() < 6)
				return NBSServer.fail(RS_BAD_INPUT, "新密码不能少于6位");
			me.password = npwd;
			return NBSServer.ok(new JSONArray().put("1"));
		} else if ("forgetpwd".equals(op)) {
			User u = users.get(p.get("un"));
			if (u == null)
				return NBSServer.fail(RS_NO_USER, "用户不存在");
			if (u.email == null || u.email.length() == 0)
				return NBSServer.fail(RS_NO_EMAIL, "该账号未绑定邮箱，无法找回密码");
			u.password = String.format(Locale.US, "%08d", random.nextInt(100000000));
			sentMails.add(u.email + ": 账号" + u.name + "的新密码为" + u.password);
			int at = u.email.indexOf('@');
			String shown = u.email.substring(0, Math.min(1, at)) + "***" + u.email.substring(at);
			return NBSServer.ok(new JSONArray().put("新密码已发送至" + shown));
		} else if ("info".equals(op)) {
			if (me == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			JSONObject o = new JSONObject();
			o.put("un", me.name);
			o.put("uid", me.uid);
			o.put("em", me.email == null ? "" : me.email);
			o.put("av", "");
			o.put("mut", me.memberUntil);
			o.put("vipday", remainingDays(me.memberUntil));
			o.put("cash", me.cash);
			o.put("coupon", me.coupon);
			return NBSServer.ok(new JSONArray().put(o));
		}
		return NBSServer.fail(RS_UNKNOWN_OP, "未知操作");
	}

	private static JSONObject checkAccount(String name, String pwd) {
		if (name == null || name.length() < 3 || name.length() > 16)
			return NBSServer.fail(RS_BAD_INPUT, "用户名须为3到16个字符");
		if (pwd == null || pwd.length() < 6)
			return NBSServer.fail(RS_BAD_INPUT, "密码不能少于6位");
		return null;
	}

	private User newUser(String name, String pwd, String email, boolean isDefault) {
		User u = new User();
		u.name = name;
		u.password = pwd;
		u.email = email;
		u.isDefault = isDefault;
		u.uid = Integer.toString(nextUid++);
		users.put(name, u);
		return u;
	}

	private String newToken(User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		tokens.put(sb.toString(), u.name);
		return sb.toString();
	}

	private String freeDefaultName() {
		String name;
		do {
			name = "ts" + String.format(Locale.US, "%08d", random.nextInt(100000000));
		} while (users.containsKey(name));
		return name;
	}

	private static JSONObject loginReply(User u, String token) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("un", u.name);
		o.put("tk", token);
		o.put("uid", u.uid);
		o.put("df", u.isDefault ? 1 : 0);
		return NBSServer.ok(new JSONArray().put(o));
	}

	private static int remainingDays(String until) {
		if (until == null || until.length() == 0)
			return 0;
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			long d = (f.parse(until).getTime() - f.parse(today).getTime()) / (24L * 3600 * 1000) + 1;
			return d > 0 ? (int) d : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- books

	private JSONObject bookOp(String op, User me, Map<String, String> p, String base) throws JSONException {
		Book partner = books.get(String.valueOf(p.get("bid")));
		if (partner != null && partner.cprs == 3 && NBSThirdOps.SOURCE_OPS.contains(op))
			return NBSServer.fail(RS_NO_CHAPTER, "该书章节由合作方提供");
		if ("getbookdetail".equals(op)) {
			Book b = books.get(p.get("bid"));
			if (b == null)
				return NBSServer.fail(RS_NO_BOOK, "图书不存在");
			int oid = parseInt(p.get("oid"), 1);
			Chapter ch = chapterAt(b, oid);
			return NBSServer.ok(new JSONArray().put(bookItem(b, me, ch)));
		} else if ("getbookvolumelist".equals(op)) {
			Book b = books.get(p.get("bid"));
			if (b == null)
				return NBSServer.fail(RS_NO_BOOK, "图书不存在");
			int size = Math.max(1, parseInt(p.get("ps"), 200));
			int start = p.get("soid") != null ? parseInt(p.get("soid"), 1)
					: (Math.max(1, parseInt(p.get("pi"), 1)) - 1) * size + 1;
			JSONArray dt = new JSONArray();
			for (int oid = Math.max(1, start); oid < start + size && oid <= b.chapters.size(); oid++)
				dt.put(volumeItem(b.chapters.get(oid - 1), me));
			return NBSServer.ok(dt);
		} else if ("downloadcacheCdn".equals(op) || "downloadcprsVolume".equals(op)) {
			Book b = books.get(p.get("bid"));
			Chapter ch = b == null ? null : findChapter(b, p.get("vid"), parseInt(p.get("oid"), 0));
			if (ch == null)
				return NBSServer.fail(RS_NO_CHAPTER, "章节不存在");
			if (!canRead(me, ch))
				return NBSServer.fail(RS_NEED_PAY, "该章节需要购买后阅读");
			String url = base + "file/" + b.bid + "/" + ch.vid + ".txt?key=" + chapterKey(ch.vid);
			return NBSServer.ok(new JSONArray().put(new JSONObject().put("url", url)));
		} else if ("checkNeedKey".equals(op) || "checkbookcharge".equals(op)) {
			Book b = books.get(p.get("bid"));
			Chapter ch = b == null ? null : findChapter(b, p.get("vid"), parseInt(p.get("oid"), 0));
			if (ch == null)
				return NBSServer.fail(RS_NO_CHAPTER, "章节不存在");
			if (!canRead(me, ch))
				return NBSServer.ok(new JSONArray().put(payItem(b, me, ch.oid)));
			if ("checkbookcharge".equals(op))
				return NBSServer.ok(new JSONArray().put("ok"));
			JSONObject key = new JSONObject();
			key.put("vok", chapterKey(ch.vid));
			key.put("iamtpay", 0);
			key.put("ivippay", 0);
			key.put("ifl", ch.paid ? 0 : 1);
			key.put("ifld", "");
			return NBSServer.ok(new JSONArray().put(key));
		} else if ("downbatchchapter".equals(op)) {
			Book b = books.get(p.get("bid"));
			Chapter first = b == null ? null : findChapter(b, p.get("vid"), parseInt(p.get("oid"), 0));
			if (first == null)
				return NBSServer.fail(RS_NO_CHAPTER, "章节不存在");
			int count = Math.max(1, Math.min(200, parseInt(p.get("n"), 1)));
			if ("confirmed".equals(p.get("cf"))) {
				JSONObject refused = buy(b, me, first.oid, count, parseInt(p.get("bm"), -1));
				if (refused != null)
					return refused;
			}
			JSONArray dt = new JSONArray();
			for (int oid = first.oid; oid < first.oid + count && oid <= b.chapters.size(); oid++) {
				Chapter ch = b.chapters.get(oid - 1);
				if (!canRead(me, ch))
					return NBSServer.ok(new JSONArray().put(payItem(b, me, oid)));
				JSONObject v = volumeItem(ch, me);
				v.put("url", base + "file/" + b.bid + "/" + ch.vid + ".txt?key=" + chapterKey(ch.vid));
				dt.put(v);
			}
			return NBSServer.ok(dt);
		} else if ("recommend".equals(op)) {
			int pi = Math.max(1, parseInt(p.get("pi"), 1));
			List<Book> all = new ArrayList<Book>(books.values());
			JSONArray dt = new JSONArray();
			int per = 2;
			for (int i = 0; i < per && all.size() > 0; i++) {
				Book b = all.get(((pi - 1) * per + i) % all.size());
				dt.put(new JSONObject().put("bid", b.bid).put("bn", b.name).put("fm", "")
						.put("cn", b.category));
			}
			return NBSServer.ok(dt);
		} else if ("getadvertinfo".equals(op)) {
			return adverts.advertInfo(p.get("types"), base);
		} else if ("getadbanner".equals(op)) {
			return NBSServer.ok(messages == null ? new JSONArray() : new JSONArray(messages.toString()));
		} else if ("uploadlocalbook".equals(op)) {
			if (me == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			me.uploaded = p.get("books");
			return NBSServer.ok(new JSONArray().put("1"));
		} else if ("gethelpinfo".equals(op)) {
			String text = help == null ? null : help.optString(String.valueOf(p.get("name")), null);
			if (text == null)
				return NBSServer.fail(RS_BAD_INPUT, "没有该帮助信息");
			return NBSServer.ok(new JSONArray().put(new JSONObject().put("ctx", text)));
		} else if ("getmemberconfig".equals(op)) {
			return NBSServer.ok(vipCards == null ? new JSONArray() : new JSONArray(vipCards.toString()));
		} else if ("dopromotion".equals(op)) {
			if (me == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			JSONObject card = findCard(p.get("atid"), p.get("pmid"));
			if (card == null)
				return NBSServer.fail(RS_BAD_INPUT, "活动不存在");
			int price = card.optInt("price");
			if ("confirmed".equals(p.get("cf"))) {
				// memberships are not sold for coins here (only chapters are): a membership is never bought
				return NBSServer.fail(RS_BALANCE, "余额不足，请先充值");
			}
			JSONObject o = new JSONObject().put("cash", price).put("cb", me.cash).put("cpb", me.coupon);
			return NBSServer.ok(new JSONArray().put(o));
		} else if ("getpayconfig".equals(op)) {
			if (me == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			JSONArray chs = new JSONArray();
			chs.put(new JSONObject().put("pcid", 14).put("pnm", "微信支付").put("aup", 0.01));
			chs.put(new JSONObject().put("pcid", 2).put("pnm", "支付宝").put("aup", 0.01));
			JSONObject o = new JSONObject().put("uid", me.uid).put("dpcid", 14).put("chs", chs);
			return NBSServer.ok(new JSONArray().put(o));
		} else if ("getordertid".equals(op)) {
			if (me == null)
				return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
			int coins = parseInt(p.get("bm"), 0);
			if (coins <= 0)
				return NBSServer.fail(RS_BAD_INPUT, "金额错误");
			String tid = "T" + System.currentTimeMillis() + random.nextInt(1000);
			orders.put(tid, me.uid + ":" + p.get("pcid") + ":" + coins);
			JSONObject o = new JSONObject().put("tid", tid).put("uid", me.uid).put("appid", "YOUR_WX_APP_ID")
					.put("partnerid", "standin").put("prepayid", "prepay" + tid).put("noncestr", tid)
					.put("timestamp", Long.toString(System.currentTimeMillis() / 1000))
					.put("package", "Sign=WXPay").put("sign", "standin");
			return NBSServer.ok(new JSONArray().put(o));
		} else if ("checkorder".equals(op)) {
			if (!orders.containsKey(p.get("tid")))
				return NBSServer.fail(RS_BAD_INPUT, "订单不存在");
			// no pay channel is behind this stand-in: an order is never paid
			return NBSServer.fail(RS_NO_PAYMENT, "订单未支付");
		}
		return NBSServer.fail(RS_UNKNOWN_OP, "未知操作");
	}

	/**
	 * Buys the unbought paid chapters among count chapters from oid with the user's coins (reward
	 * coins first) at the price payItem gives; null when bought (or nothing to pay), else the refusal.
	 * A price bm below the server's asks again with the pay item.
	 */
	private JSONObject buy(Book b, User me, int oid, int count, int bm) throws JSONException {
		long words = 0;
		List<Chapter> toBuy = new ArrayList<Chapter>();
		for (int k = oid; k < oid + count && k <= b.chapters.size(); k++) {
			Chapter ch = b.chapters.get(k - 1);
			if (!canRead(me, ch)) {
				words += ch.text.length();
				toBuy.add(ch);
			}
		}
		if (toBuy.isEmpty())
			return null;
		if (me == null)
			return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
		int price = (int) ((words * b.kiloCharPrice + 999) / 1000);
		if (remainingDays(me.memberUntil) > 0)
			price = price * b.vipDiscount / 100;
		if (bm < price)
			return NBSServer.ok(new JSONArray().put(payItem(b, me, oid)));
		if (me.cash + me.coupon < price)
			return NBSServer.fail(RS_BALANCE, "余额不足，请先充值");
		int fromCoupon = Math.min(me.coupon, price);
		me.coupon -= fromCoupon;
		me.cash -= price - fromCoupon;
		for (Chapter ch : toBuy)
			me.bought.add(ch.vid);
		return null;
	}

	private JSONObject findCard(String atid, String pmid) {
		if (vipCards == null)
			return null;
		for (int i = 0; i < vipCards.length(); i++) {
			JSONObject c = vipCards.optJSONObject(i);
			if (c != null && c.optString("atid").equals(atid) && c.optString("pmid").equals(pmid))
				return c;
		}
		return null;
	}

	private JSONObject detailList(User me, String bids) throws JSONException {
		JSONArray dt = new JSONArray();
		if (bids != null) {
			for (String bid : bids.split(",")) {
				Book b = books.get(bid.trim());
				if (b != null)
					dt.put(bookItem(b, me, b.chapters.get(b.chapters.size() - 1)));
			}
		}
		return NBSServer.ok(dt);
	}

	private JSONObject bookItem(Book b, User me, Chapter ch) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("bid", b.bid);
		o.put("bn", b.name);
		o.put("author", b.author);
		o.put("cn", b.category);
		o.put("fm", "cover/" + b.bid + ".png");
		o.put("cprs", b.cprs);
		if (b.heid != null)
			o.put("heid", b.heid);
		o.put("vct", b.chapters.size());
		o.put("isbs", me != null && me.shelf.contains(b.bid) ? 1 : 0);
		o.put("ied", b.wholePrice > 0 ? 1 : 0);
		o.put("lvn", b.chapters.get(b.chapters.size() - 1).name);
		JSONArray vols = new JSONArray();
		if (ch != null)
			vols.put(volumeItem(ch, me));
		o.put("vols", vols);
		return o;
	}

	private JSONObject volumeItem(Chapter ch, User me) throws JSONException {
		JSONObject v = new JSONObject();
		v.put("vid", ch.vid);
		v.put("vn", ch.name);
		v.put("oid", ch.oid);
		v.put("ext", "txt");
		v.put("ws", ch.text.length());
		v.put("bs", ch.text.getBytes(StandardCharsets.UTF_8).length);
		v.put("isc", ch.paid ? 1 : 0);
		v.put("isuc", me != null && me.bought.contains(ch.vid) ? 1 : 0);
		return v;
	}

	/** What a user must pay to read on from the chapter oid (1-based). */
	private JSONObject payItem(Book b, User me, int oid) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("type", "pay");
		o.put("cb", me == null ? 0 : me.cash);
		o.put("cpb", me == null ? 0 : me.coupon);
		o.put("iamtpay", 0);
		o.put("bt", "chapter");
		o.put("ff", 0);
		o.put("fd", "");
		o.put("wbp", b.wholePrice);
		o.put("kcp", b.kiloCharPrice);
		o.put("vdc", b.vipDiscount);
		o.put("soid", oid);
		JSONArray cws = new JSONArray();
		for (int k = oid - 1; k < b.chapters.size(); k++)
			cws.put(b.chapters.get(k).paid ? b.chapters.get(k).text.length() : 0);
		o.put("cws", cws);
		o.put("pms", new JSONArray());
		return o;
	}

	private static Chapter chapterAt(Book b, int oid) {
		if (oid < 1 || oid > b.chapters.size())
			return b.chapters.get(0);
		return b.chapters.get(oid - 1);
	}

	private static Chapter findChapter(Book b, String vid, int oid) {
		for (Chapter c : b.chapters)
			if (c.vid.equals(vid))
				return c;
		return oid >= 1 && oid <= b.chapters.size() ? b.chapters.get(oid - 1) : null;
	}

	private static boolean canRead(User me, Chapter ch) {
		return !ch.paid || (me != null && me.bought.contains(ch.vid));
	}

	private String chapterKey(String vid) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(keySecret);
			byte[] d = md.digest(vid.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++)
				sb.append(String.format("%02x", d[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text of a chapter file, without its title (the reader heads the chapter with it): free
	 * chapters always, others only with their key.
	 */
	public synchronized String chapterText(String bid, String vid, String key) {
		Book b = books.get(bid);
		Chapter ch = b == null ? null : findChapter(b, vid, 0);
		if (ch == null || !ch.vid.equals(vid))
			return null;
		if (ch.paid && !chapterKey(vid).equals(key))
			return null;
		return ch.text + "\n";
	}

	/** A book's free chapters as one text (name line, text), or null for no such book. */
	public synchronized String freeText(String bid) {
		Book b = books.get(bid);
		if (b == null)
			return null;
		StringBuilder sb = new StringBuilder(b.name).append("\n");
		for (Chapter ch : b.chapters) {
			if (!ch.paid)
				sb.append(ch.name).append("\n").append(ch.text).append("\n");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- cloud shelf

	private JSONObject shelfOp(String op, User me, Map<String, String> p) throws JSONException {
		if (me == null)
			return NBSServer.fail(RS_NOT_LOGGED_IN, "请先登录");
		if ("add".equals(op) || "del".equals(op)) {
			String bids = p.get("bids");
			int changed = 0;
			if (bids != null) {
				for (String bid : bids.split(",")) {
					bid = bid.trim();
					if (!books.containsKey(bid))
						continue;
					if ("add".equals(op) ? me.shelf.add(bid) : me.shelf.remove(bid))
						changed++;
				}
			}
			return NBSServer.ok(new JSONArray().put(Integer.toString(changed)));
		} else if ("list".equals(op)) {
			JSONArray dt = new JSONArray();
			for (String bid : me.shelf) {
				Book b = books.get(bid);
				dt.put(bookItem(b, me, b.chapters.get(0)));
			}
			return NBSServer.ok(dt);
		}
		return NBSServer.fail(RS_UNKNOWN_OP, "未知操作");
	}

	// ---------------------------------------------------------------- store pages

	/** The cover of a book, /store/cover/<bid>.png (a plain picture), or null for no such book. */
	public synchronized byte[] cover(String name) throws IOException {
		if (!name.endsWith(".png") || !books.containsKey(name.substring(0, name.length() - 4)))
			return null;
		return AdvertStore.png(120, 160, 0x4A90D9);
	}

	/**
	 * A store page: "" / index / classify (all books), free, book/{bid}, comment/{bid}, activity/{name},
	 * VipBuySdk (membership plans); else null.
	 */
	public synchronized byte[] storePage(String path, Map<String, String> p) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>书城</title></head><body>");
		if (path.length() == 0 || path.equals("index") || path.equals("free") || path.equals("classify")) {
			sb.append("<h1>").append(path.equals("free") ? "免费书" : "书城").append("</h1><ul>");
			for (Book b : books.values()) {
				if (path.equals("free") && b.wholePrice > 0)
					continue;
				sb.append("<li><a href=\"book/").append(b.bid).append("\">").append(esc(b.name))
						.append("</a> ").append(esc(b.author)).append(" · ").append(esc(b.category)).append("</li>");
			}
			sb.append("</ul>");
		} else if (path.startsWith("book/")) {
			Book b = books.get(path.substring(5));
			if (b == null)
				return null;
			sb.append("<h1>").append(esc(b.name)).append("</h1><p>").append(esc(b.author))
					.append("</p><p><a href=\"../read/").append(b.bid).append("\">在线阅读</a></p><ol>");
			for (Chapter c : b.chapters)
				sb.append("<li>").append(esc(c.name)).append(c.paid ? " (收费)" : "").append("</li>");
			sb.append("</ol>");
		} else if (path.startsWith("comment/")) {
			Book b = books.get(path.substring(8));
			if (b == null)
				return null;
			sb.append("<h1>").append(esc(b.name)).append(" · 书评</h1><p>暂无书评</p>");
		} else if (path.startsWith("activity/")) {
			sb.append("<h1>").append(esc(path.substring(9))).append("</h1>");
		} else if (path.equals("VipBuySdk")) {
			// the membership page the price dialog opens: the plans on sale
			sb.append("<h1>开通会员</h1><ul>");
			for (int i = 0; vipCards != null && i < vipCards.length(); i++) {
				JSONObject c = vipCards.optJSONObject(i);
				sb.append("<li>").append(esc(c.optString("pnm"))).append(" ").append(c.optInt("rmb")).append("元</li>");
			}
			sb.append("</ul>");
		} else {
			return null;
		}
		sb.append("</body></html>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}
}
