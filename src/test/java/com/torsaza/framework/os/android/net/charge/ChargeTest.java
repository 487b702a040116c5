/*
 * Drives paid-chapter purchase, recharge, pay channels and membership screens under Robolectric
 * against a local NBSServer. setUp points NBSConstant at that server, reloads the app config so
 * ApplicationInfo.nbsApi serves the tests, and registers a fresh user. The price dialog later
 * reads that user's info, and every test builds on it. Helpers wrap main-looper idling, polling
 * with a 15-second limit, the paid-chapter entry, a fake WeChat install and the pay tap. Tests
 * check both the screens and the server store's balances, and a balance rises in these tests only
 * through creditForTest.
 */
package com.torsaza.framework.os.android.net.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.Await.Reply;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.hd.wxapi.WXPayEntryActivity;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.activity.ApplyMemberActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.uicontrols.SinglePayChannalSelector;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;
import com.torsaza.framework.os.android.util.BookCacheUtil;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Paid chapters, recharge, pay channels and membership against the book-store stand-in (chapter 3
 * of book 1001 is paid: 76 characters at 50 coins per 1000, i.e. 4 coins) and the unpaid pay
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
	/**
	 * A new server for each test, stopped in tearDown.
	 */
	private NBSServer server;
	private Activity act;
	private String user;

	@Before
	public void setUp() throws Exception {
		server = NBSServer.start(0);
		NBSConstant.setServer(server.getBaseUrl());
		act = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared first so an api left in this static field by an earlier test is not reused;
		// api() relies on loadConfig having set it again.
		com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi = null;
		com.torsaza.framework.os.android.model.ApplicationInfo.loadConfig(act);
		// A name from the low six digits of nanoTime, so each test registers a different user.
		user = "ch" + (System.nanoTime() % 1000000);
		Reply r = new Reply();
		api().userReg(act, new NBSUserInfo(user, "secret1", null), r, null);
		r.await();
		api().getUserInfo(act, new Reply(), null); // the user info the price dialog reads
		// Runs the work the calls posted to the main thread, so their callbacks have finished
		// before a test begins.
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static com.torsaza.framework.os.android.net.nbs.NBSApi api() {
		return com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi;
	}

	/**
	 * Polls for up to 15000 ms; on timeout the message carries the last toast, which often holds
	 * the app's own error text.
	 */
	private static void waitFor(Callable<Boolean> c) throws Exception {
		assertTrue("timed out " + toast(), Await.until(15000, c));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the reading screen does on reaching chapter 3: the key check; its price dialog. */
	private ChapterDownDialog readOnIntoPaidChapter(Reply reader) throws Exception {
		// Cleared so getLatestDialog can only return a dialog this call shows.
		ShadowDialog.reset();
		ChapterKeyCharge charge = new ChapterKeyCharge(act);
		// Index 2 is the third chapter, the paid one, of book 1001.
		SubscribeChapterInfo info = new SubscribeChapterInfo(2, "1001", "山间小镇", "100103", "第三章 信");
		info.setMaxCount(4);
		charge.setSubscribeInfo(info);
		// Asks the server for the chapter key; for this paid chapter the result is the price
		// dialog and a stop reason passed to reader.
		charge.downloadCacheKey(reader, false);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChapterDownDialog);
		return (ChapterDownDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Whether the server now gives chapter 3's key (else its pay item). */
	private boolean chapterUnlocked() throws Exception {
		Reply r = new Reply();
		api().checkNeedKey(act, "100103", "3", "1001", null, r, null);
		// A JSONArray means the key came back; any other data counts as locked.
		return r.await().data instanceof org.json.JSONArray;
	}

	/**
	 * Registers the WeChat package and a launcher activity for it in the shadow package manager,
	 * so the app finds it installed and startable.
	 */
	private void installWeChat() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.tencent.mm";
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		shadowOf(app.getPackageManager()).installPackage(pkg);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg.packageName;
		launcher.activityInfo.name = "com.tencent.mm.ui.LauncherUI";
		launcher.activityInfo.applicationInfo = pkg.applicationInfo;
		// Queries for this package's MAIN and LAUNCHER intent now resolve to LauncherUI.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg.packageName);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, launcher);
	}

	/** The server's pay configuration has come (it selects the default channel). */
	private static void waitForPayConfig(Activity page) throws Exception {
		// getSelect stays below 0 until a channel has been chosen.
		waitFor(() -> ((SinglePayChannalSelector) page.findViewById(R.id.pay_channel)).getSelect() >= 0);
	}

	/**
	 * Clicks the pay button as a user does. A tap within 500 ms of the last one is dropped, and the
	 * last one may come from an earlier test at the same clock time: one tap first, a second later.
	 */
	private static void pay(Activity screen) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// Called only to set the last-tap time; its result is ignored.
		JSCatch.isJustClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		screen.findViewById(R.id.recharge_btn).performClick();
	}

	/** The WeChat stand-in's answer comes back through WXPayEntryActivity; its toast. */
	private static String weChatAnswer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The pay flow answers by starting an activity on the application, which must be
		// WXPayEntryActivity.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), back.getComponent().getClassName());
		// Building it with that intent runs its handling of the answer, which ends in a toast.
		Robolectric.buildActivity(WXPayEntryActivity.class, back).setup();
		return toast();
	}

	/** The text of the last toast (ToastHelper shows its own text view). */
	private static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// Null when no toast has been shown, which the waitFor timeout message then prints.
		return t == null ? null : ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void paidChapterShowsTheServersPriceAndStaysLocked() throws Exception {
		Reply reader = new Reply();
		ChapterDownDialog dlg = readOnIntoPaidChapter(reader);
		assertEquals(1, ((ReadingStopReason) reader.await().data).getId());
		// With a zero balance the button shows recharge_wholebuy_buy; with coins enough, as in the
		// next test, it shows recharge_wholebuy_charge.
		assertEquals("4书币", text(dlg, R.id.dingyue));
		assertEquals("充值书币余额：0书币", text(dlg, R.id.chongzhi_coin));
		assertEquals(act.getString(R.string.recharge_wholebuy_buy), text(dlg, R.id.pay_recharge));
		assertFalse(chapterUnlocked());
		// its member button leaves the dialog for the store's membership page, which lists the plans
		dlg.findViewById(R.id.apply_member).performClick();
		idle();
		assertFalse(dlg.isShowing());
		// The click starts WAPActivity on act with the membership page URL as an extra.
		Intent wap = shadowOf(act).getNextStartedActivity();
		assertEquals(WAPActivity.class.getName(), wap.getComponent().getClassName());
		String page = wap.getStringExtra(OnlineBookStoreActivity.INPUT_PARAM_WAP_URL);
		// The page is fetched straight from the server; the \A delimiter makes next() return the
		// whole body.
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(page).openStream(), "UTF-8")) {
			assertTrue(in.useDelimiter("\\A").next().contains("包月会员卡 10元"));
		}
	}

	@Test
	public void buyingWithCoinsUnlocksTheChapter() throws Exception {
		// 100 coins, so buying the 4-coin chapter leaves 96.
		server.getStore().creditForTest(user, 100);
		ChapterDownDialog dlg = readOnIntoPaidChapter(new Reply());
		assertEquals(act.getString(R.string.recharge_wholebuy_charge), text(dlg, R.id.pay_recharge));
		dlg.findViewById(R.id.pay_recharge).performClick();
		waitFor(() -> server.getStore().balanceOf(user) == 96);
		assertTrue(chapterUnlocked());
		// the bought chapter is downloaded into the book's cache file, to be read from there
		waitFor(() -> KOCFileUtil.canOfflineRead(act, user, "山间小镇", "1001", 2));
		assertNotNull(KOCFileUtil.readChapter(act, user, "山间小镇", "1001", 2));
	}

	@Test
	public void tooLowABalanceOpensTheRechargePage() throws Exception {
		// The balance is 0 here, so the same button opens RechargeActivity instead of buying.
		ChapterDownDialog dlg = readOnIntoPaidChapter(new Reply());
		dlg.findViewById(R.id.pay_recharge).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(RechargeActivity.class.getName(), next.getComponent().getClassName());
		RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class, next).setup().get();
		// The recharge page shows the 4 coins still needed, taken from the intent.
		assertEquals(act.getString(R.string.recharge_need, 4),
				((TextView) page.findViewById(R.id.recharge_need)).getText().toString());
		assertFalse(chapterUnlocked());
	}

	@Test
	public void payChannelsEndUnpaidAndSaySo() throws Exception {
		installWeChat();
		RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class,
				new Intent(act, RechargeActivity.class).putExtra(RechargeActivity.INPUT_PARAM_NEED, 4)).setup().get();
		waitForPayConfig(page);
		pay(page); // WeChat, the server's default channel
		// Without setPaidForTest, the WeChat answer is the cancel toast.
		assertEquals(act.getString(R.string.pay_wx_cancel), weChatAnswer());
		// Switches to the alipay channel; that payment ends with the alipay_not_available toast
		// while the page stays open.
		page.findViewById(R.id.alipay).performClick();
		pay(page);
		waitFor(() -> act.getString(R.string.alipay_not_available).equals(toast()));
		assertFalse(page.isFinishing());
		assertEquals(0, server.getStore().balanceOf(user));
	}

	@Test
	public void aPaymentWeChatReportsIsNotCountedUntilTheServerHasIt() throws Exception {
		installWeChat();
		// Static state, so the finally block resets it for later tests even when an assertion
		// fails.
		com.tencent.mm.sdk.openapi.WXAPIFactory.setPaidForTest(true);
		try {
			RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class,
					new Intent(act, RechargeActivity.class)).setup().get();
			waitForPayConfig(page);
			pay(page);
			// Counted before the answer so the server-check wait dialog shows up as exactly one
			// more.
			int dialogs = ShadowDialog.getShownDialogs().size();
			assertEquals(act.getString(R.string.pay_wx_done), weChatAnswer());
			// the order is checked with the server (a wait dialog until it answers), which never
			// has it paid: the page stays
			assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
			android.app.Dialog wait = ShadowDialog.getLatestDialog();
			// That dialog closing marks the server's answer.
			waitFor(() -> !wait.isShowing());
			assertFalse(page.isFinishing());
			assertEquals(0, server.getStore().balanceOf(user));
		} finally {
			com.tencent.mm.sdk.openapi.WXAPIFactory.setPaidForTest(false);
		}
	}

	@Test
	public void membershipScreenListsTheServersPlansAndAPurchaseEndsUnpaid() throws Exception {
		installWeChat();
		ApplyMemberActivity screen = Robolectric.buildActivity(ApplyMemberActivity.class).setup().get();
		ListView plans = (ListView) screen.findViewById(R.id.lv_list);
		// The adapter is filled when the plans arrive, so the test polls for three rows.
		waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 3);
		// Lays out the list rows so getChildAt returns views.
		shadowOf(plans).populateItems();
		// the new-comer plan first (the sign-in stand-in offers it), then the server's plans
		View month = plans.getChildAt(1);
		assertEquals("包月会员卡", ((TextView) month.findViewById(R.id.member_title)).getText().toString());
		assertEquals("10元", ((TextView) month.findViewById(R.id.member_price_zhe)).getText().toString());
		assertEquals("15元", ((TextView) month.findViewById(R.id.member_price_yuan)).getText().toString());
		assertEquals(act.getString(R.string.member_status_not),
				((TextView) screen.findViewById(R.id.member_status)).getText().toString());
		waitForPayConfig(screen);
		pay(screen);
		assertEquals(act.getString(R.string.pay_wx_cancel), weChatAnswer());
		Reply info = new Reply();
		api().getUserInfo(act, info, null);
		// No VIP days after the cancelled purchase.
		assertEquals(0, ((NBSUserInfo) info.await().data).vipday);
	}

	@Test
	public void vipChapterIsRefusedOfflineWithoutVipDays() throws Exception {
		OnlineResourceItem vipChapter = new OnlineResourceItem("100103", 2, 1, "第三章 信");
		vipChapter.flag = 2;
		vipChapter.dateTime = "2000-01-01";
		// The new user has no VIP days, so isOffChapter must refuse this VIP chapter for offline
		// reading.
		assertFalse(BookCacheUtil.isOffChapter(act, vipChapter));
	}
}
