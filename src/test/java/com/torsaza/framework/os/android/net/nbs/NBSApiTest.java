/*
 * Drives ApplicationInfo.nbsApi and NBSApiExecuter against one NBSServer that runs for the whole
 * class, covering registration, login and logout, password changes, a login kept across a restart,
 * chapter access and pricing, and timeout errors. Before each test, setUp points NBSConstant at
 * the server, drops the client and reloads the config, so loadConfig builds a fresh nbsApi. The
 * client calls are asynchronous: each one gets a Reply as its callback and blocks on await(),
 * which yields either data or an error with errCode and errMsg. The server outlives single tests,
 * so accounts pile up on it, and user names are made nearly unique so tests don't collide.
 */
package com.torsaza.framework.os.android.net.nbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.torsaza.framework.Await.Reply;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.stubs.server.NBSServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts and chapter access through ApplicationInfo.nbsApi, as the pages call it, against the book-store stand-in
 * on 127.0.0.1; and the request executer's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class NBSApiTest {
	/**
	 * Shared by all tests and stopped only once, after the last one.
	 */
	private static NBSServer server;
	private Context ctx;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; getBaseUrl reports the address actually bound.
		server = NBSServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Set again before each test because the timeout test points NBSConstant at a silent
		// socket instead.
		NBSConstant.setServer(server.getBaseUrl());
		ctx = RuntimeEnvironment.getApplication();
		// Cleared so that loadConfig creates a new client rather than keeping the previous test's
		// login.
		ApplicationInfo.nbsApi = null;
		ApplicationInfo.loadConfig(ctx);
	}

	@After
	public void tearDown() {
		// READ_TIMEOUT is static, so the 300 ms that the timeout test sets would otherwise carry
		// over and cut short later requests.
		URLHelper.READ_TIMEOUT = 30000;
	}

	private static String uniqueName(String prefix) {
		// The value is reduced modulo 1000000 to keep at most six digits: a nanoTime ending in
		// 123456 with the prefix "reader" gives "reader123456". The same name can repeat, but that
		// is unlikely within one run.
		return prefix + (System.nanoTime() % 1000000);
	}

	/**
	 * Registers through the client and waits for the answer; a successful registration also signs
	 * the user in, which later tests rely on.
	 */
	private Reply register(String name, String pwd, String email) throws Exception {
		Reply r = new Reply();
		ApplicationInfo.nbsApi.userReg(ctx, new NBSUserInfo(name, pwd, email), r, null);
		return r.await();
	}

	@Test
	public void manualRegistrationSignsTheUserInAndSavesTheLogin() throws Exception {
		String name = uniqueName("reader");
		Reply r = register(name, "secret1", "reader@example.org");

		assertNull(r.error);
		assertTrue(ApplicationInfo.nbsApi.isAccountLogin());
		assertEquals(name, ApplicationInfo.nbsApi.getUserName());
		// The login must also be persisted through StorageService, not only held in the client.
		assertEquals(name, StorageService.instance().loadNBSLoginInfo().userName);
		assertEquals(ApplicationInfo.nbsApi.getToken(), StorageService.instance().loadNBSLoginInfo().token);

		// A second registration under the same name must fail with code 2 and the server's
		// duplicate-name message, even with a different password and no email.
		Reply again = register(name, "other12", null);
		assertEquals(2, again.error.errCode);
		assertEquals("该用户名已被注册", again.error.errMsg);
	}

	@Test
	public void requestStartedOnAThreadWithoutALooperIsAnswered() throws Exception {
		// Final so the anonymous thread can capture it; the answer is read on the test thread.
		final Reply r = new Reply();
		Thread worker = new Thread() {
			public void run() {
				// Started from a plain thread that has no Looper, so the client has to deliver its
				// answer without a handler bound to that thread.
				ApplicationInfo.nbsApi.getDefUserName(ctx, r, null);
			}
		};
		worker.start();
		// join only ensures the call was issued; the answer arrives through r, so await is still
		// needed.
		worker.join();
		assertTrue(r.await().data instanceof String);
	}

	@Test
	public void quickRegistrationUsesTheProposedNameAndItsLastSixCharacters() throws Exception {
		Reply name = new Reply();
		ApplicationInfo.nbsApi.getDefUserName(ctx, name, null);
		String proposed = (String) name.await().data;
		// The password is the last six characters of the proposed name: a name ending in "482913"
		// gets the password "482913". substring throws if the proposal is shorter than six
		// characters.
		String pwd = proposed.substring(proposed.length() - 6);

		assertNull(register(proposed, pwd, null).error);
		// Signing out and back in proves the server stored exactly those credentials.
		ApplicationInfo.nbsApi.logout(ctx, null);
		Reply login = new Reply();
		ApplicationInfo.nbsApi.userLogin(ctx, proposed, pwd, login, null);
		assertTrue(login.await().data instanceof NBSLoginInfo);
		assertEquals(proposed, ApplicationInfo.nbsApi.getUserName());
	}

	@Test
	public void withoutSessionLoginedSignsInTheDeviceAccountWhichRegistrationTakesOver() throws Exception {
		// The test starts with no one signed in, because setUp dropped the client and nothing has
		// registered yet.
		assertFalse(ApplicationInfo.logined(ctx));
		// Polls for up to 15 s. Each round idles the main looper so that work the device sign-in
		// posts there can run, and the loop stops as soon as isAccountLogin turns true.
		long end = System.currentTimeMillis() + 15000;
		while (!ApplicationInfo.nbsApi.isAccountLogin() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(ApplicationInfo.logined(ctx));
		NBSLoginInfo device = ApplicationInfo.nbsApi.getLoginUserInfo();
		// isDefault marks the automatically created device account.
		assertTrue(device.isDefault);

		String name = uniqueName("conv");
		Reply conv = new Reply();
		// changeUserReg turns the signed-in device account into a named one instead of creating a
		// new account.
		ApplicationInfo.nbsApi.changeUserReg(ctx, new NBSUserInfo(name, "secret2", null), conv, null);
		NBSLoginInfo named = (NBSLoginInfo) conv.await().data;
		assertEquals(name, named.userName);
		// Same uid as the device account: the account is renamed, not replaced.
		assertEquals(device.uid, named.uid);
		assertFalse(named.isDefault);
	}

	@Test
	public void logoutThenLoginAndAWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		String name = uniqueName("login");
		register(name, "secret3", null);
		// Kept so the test can check that a fresh login issues a different token.
		String firstToken = ApplicationInfo.nbsApi.getToken();

		ApplicationInfo.nbsApi.logout(ctx, null);
		assertFalse(ApplicationInfo.nbsApi.isLogin());
		// Logout also removes the persisted login, not just the in-memory one.
		assertNull(StorageService.instance().loadNBSLoginInfo());

		Reply wrong = new Reply();
		ApplicationInfo.nbsApi.userLogin(ctx, name, "nottheone", wrong, null);
		// A wrong password yields code 4 with the server's message, and the client stays signed
		// out.
		assertEquals(4, wrong.await().error.errCode);
		assertEquals("密码错误", wrong.error.errMsg);
		assertFalse(ApplicationInfo.nbsApi.isLogin());

		Reply ok = new Reply();
		ApplicationInfo.nbsApi.userLogin(ctx, name, "secret3", ok, null);
		assertNull(ok.await().error);
		assertTrue(ApplicationInfo.nbsApi.isAccountLogin());
		// The new session gets a token different from the one issued at registration.
		assertNotEquals(firstToken, ApplicationInfo.nbsApi.getToken());
	}

	@Test
	public void changedPasswordIsTheOneThatSignsIn() throws Exception {
		String name = uniqueName("pwd");
		register(name, "oldpass", null);

		Reply bad = new Reply();
		ApplicationInfo.nbsApi.changePassword(ctx, "wrongold", "newpass", bad, null);
		// The old password is checked first, and a mismatch is refused with the server's message.
		assertEquals("原密码错误", bad.await().error.errMsg);

		Reply change = new Reply();
		ApplicationInfo.nbsApi.changePassword(ctx, "oldpass", "newpass", change, null);
		// A successful change answers with the string "1" as its data.
		assertEquals("1", change.await().data);

		Reply old = new Reply();
		ApplicationInfo.nbsApi.userLogin(ctx, name, "oldpass", old, null);
		// Only an error is asserted for the old password, not its code.
		assertNotNull(old.await().error);
		Reply fresh = new Reply();
		ApplicationInfo.nbsApi.userLogin(ctx, name, "newpass", fresh, null);
		assertNull(fresh.await().error);
	}

	@Test
	public void forgotPasswordAnswersWithTheMailOrTheReasonItCannot() throws Exception {
		String withMail = uniqueName("mail");
		register(withMail, "secret4", "someone@example.org");
		Reply sent = new Reply();
		ApplicationInfo.nbsApi.forgetPassword(ctx, withMail, sent, null);
		// The answer names the bound address with its local part masked.
		assertEquals("新密码已发送至s***@example.org", sent.await().data);

		String noMail = uniqueName("nomail");
		register(noMail, "secret5", null);
		Reply refused = new Reply();
		ApplicationInfo.nbsApi.forgetPassword(ctx, noMail, refused, null);
		// An account registered without an email cannot recover its password and gets the server's
		// reason as errMsg.
		assertEquals("该账号未绑定邮箱，无法找回密码", refused.await().error.errMsg);
	}

	@Test
	public void loginSurvivesARestart() throws Exception {
		String name = uniqueName("keep");
		register(name, "secret6", null);
		String token = ApplicationInfo.nbsApi.getToken();

		// a new process: no client, the app state is loaded again from the store
		ApplicationInfo.nbsApi = null;
		// setting is cleared as well, so loadConfig has to read both the settings and the login
		// back from the store.
		ApplicationInfo.setting = null;
		ApplicationInfo.loadConfig(ctx);

		assertEquals(name, ApplicationInfo.nbsApi.getUserName());
		// The token is restored from the store, not obtained by signing in again.
		assertEquals(token, ApplicationInfo.nbsApi.getToken());
		Reply info = new Reply();
		// The server has to accept the restored token for this call to return the user.
		ApplicationInfo.nbsApi.getUserInfo(ctx, info, null);
		assertEquals(name, ((NBSUserInfo) info.await().data).userName);
	}

	@Test
	public void freeChaptersAreServedAndPaidOnesAnswerWithTheirPrice() throws Exception {
		Reply list = new Reply();
		// Book 1001 on this server has four chapters, which vols holds in index order.
		ApplicationInfo.nbsApi.getBookVolumeList(ctx, "1001", null, "1", "200", null, null, "true", list, null);
		NBSBookVolumeSet vols = (NBSBookVolumeSet) list.await().data;
		assertEquals(4, vols.size());
		// purchaseType differs between the second and third chapters, and index follows the
		// position in the set.
		assertEquals(1, vols.get(1).purchaseType);
		assertEquals(2, vols.get(2).purchaseType);
		assertEquals(2, vols.get(2).index);

		Reply free = new Reply();
		ApplicationInfo.nbsApi.checkNeedKey(ctx, vols.get(0).id, "1", "1001", null, free, null);
		// A free chapter answers with a JSONArray whose first entry carries a non-empty vok.
		assertTrue(((JSONArray) free.await().data).getJSONObject(0).getString("vok").length() > 0);

		Reply paid = new Reply();
		// A paid chapter answers with pricing (NBSChapterBatchPayInfo) instead of a key.
		ApplicationInfo.nbsApi.checkNeedKey(ctx, vols.get(2).id, "3", "1001", null, paid, null);
		NBSChapterBatchPayInfo pay = (NBSChapterBatchPayInfo) paid.await().data;
		int[] money = new int[5];
		// Prices two chapters starting at index 2 into money. money[0] is the chapter count;
		// money[2] is 50 per thousand characters, rounded up; money[1] is 80 % of that. For
		// example, 2500 characters give (125000 + 999) / 1000 = 125 and then 125 * 80 / 100 = 100.
		pay.getKilocharMoney(2, 2, money);
		int words = vols.get(2).word + vols.get(3).word;
		assertEquals(2, money[0]);
		assertEquals((words * 50 + 999) / 1000, money[2]);
		assertEquals(money[2] * 80 / 100, money[1]);

		// A raw "book" request built by hand, with the same app key the client uses.
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("op", "downloadcacheCdn");
		p.put("ak", NBSApi.APP_KEY);
		p.put("bid", "1001");
		p.put("vid", vols.get(0).id);
		NBSApiExecuter exec = new NBSApiExecuter(ctx, true);
		// getBookDownloadCdnUrl extracts the download address from the executer's result.
		String url = URLHelper.getBookDownloadCdnUrl(exec.executeSync("book", p, null));
		// getSynResultNew fetches the address itself; its result is the raw bytes, decoded here as
		// UTF-8.
		String text = new String((byte[]) exec.getSynResultNew(url, null, null).getResult(), "UTF-8");
		assertTrue(text.startsWith("雨停的时候")); // the text, without the title the reader heads it with
		p.put("vid", vols.get(3).id);
		// The fourth chapter is paid, so its answer carries no address and the helper returns
		// null.
		assertNull(URLHelper.getBookDownloadCdnUrl(exec.executeSync("book", p, null)));
	}

	@Test
	public void chapterFileAddressWithoutQueryIsFetched() {
		// A plain file address with no query string must still be fetched as-is.
		String url = NBSConstant.URL_SERVER + "file/1002/100201.txt";
		NBSApiExecuter.Result res = new NBSApiExecuter(ctx, true).getSynResultNew(url, null, null);
		assertNotNull(res);
		assertTrue(res.isOK());
		assertTrue(new String((byte[]) res.getResult(), java.nio.charset.StandardCharsets.UTF_8).startsWith("飞船离开轨道站"));
	}

	@Test
	public void timeoutGivesAnErrorToSyncAndAsyncCallers() throws Exception {
		// A loopback server socket with a backlog of 5 that accepts connections and never answers.
		ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		final java.util.List<Socket> held = new java.util.ArrayList<Socket>();
		// Holding every accepted socket open keeps the connections alive, so the client fails on
		// its read timeout rather than on a refused or reset connection. The loop ends when
		// close() makes accept throw.
		Thread acceptor = new Thread() {
			public void run() {
				try {
					while (true)
						held.add(silent.accept());
				} catch (Exception e) {
				}
			}
		};
		acceptor.start();
		try {
			NBSConstant.setServer("http://127.0.0.1:" + silent.getLocalPort() + "/");
			// Kept short so the test runs quickly; tearDown restores 30000.
			URLHelper.READ_TIMEOUT = 300;
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("op", "info");
			NBSApiExecuter.Result res = new NBSApiExecuter(ctx, true).executeSync("user", p, null);
			assertNotNull(res);
			// A read timeout comes back as errCode -106 from the synchronous executer.
			assertEquals(-106, res.error.errCode);

			Reply r = new Reply();
			// The client built in setUp is expected to reach the silent port too, and its
			// asynchronous answer carries the same -106.
			ApplicationInfo.nbsApi.getUserInfo(ctx, r, null);
			assertEquals(-106, r.await().error.errCode);
		} finally {
			// Closing the listener ends the acceptor loop; the held sockets are closed after it.
			silent.close();
			for (Socket s : held)
				s.close();
		}
	}
}
