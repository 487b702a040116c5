/*
 * Runs online books end to end against an NBSServer started fresh on a free port for each test. It
 * covers opening store books as .kot paths and reading them chapter by chapter, the reading screen
 * turning into the next chapter, store pages linking to the reader, cloud shelf sync and deletion,
 * chapter downloads into a .koc file read with the server stopped, and the download manager's task
 * lifecycle. setUp resets SyncUtil's singleton, reloads the config and registers a new user, so
 * every test starts signed in under its own name. Asynchronous steps are awaited through a Reply
 * or polled with waitFor for up to 20 s. Paths carry the inner chapter after a '|', and other
 * chapters are reached through KJFileUrl.makePath.
 */
package com.torsaza.framework.os.android.net.util;

import static com.torsaza.framework.Views.page;
import static com.torsaza.framework.Views.shelf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.Await.Reply;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;

import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.DownloadTaskObserverBase;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Online books against the book-store stand-in on 127.0.0.1: reading a store book chapter by
 * chapter, the cloud shelf, chapter downloads to .koc read offline, and the download manager.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineBooksTest {
	/**
	 * One server per test; tearDown stops it, and one test also stops it earlier.
	 */
	private NBSServer server;
	private Activity act;
	private String user;

	@Before
	public void setUp() throws Exception {
		server = NBSServer.start(0);
		NBSConstant.setServer(server.getBaseUrl());
		// A plain Activity that serves as the context and as the starter whose intents its shadow
		// records.
		act = Robolectric.buildActivity(Activity.class).setup().get();
		// a sync that an earlier test class left running against its stopped server would block this one's
		ReflectionHelpers.setStaticField(SyncUtil.class, "instance", null);
		ApplicationInfo.nbsApi = null;
		ApplicationInfo.loadConfig(act);
		// The six-digit suffix keeps names apart across tests that share the same store.
		user = "rd" + (System.nanoTime() % 1000000);
		Reply r = new Reply();
		ApplicationInfo.nbsApi.userReg(act, new NBSUserInfo(user, "secret1", null), r, null);
		r.await();
		// Every test relies on this signed-in state.
		assertTrue(ApplicationInfo.nbsApi.isLogin());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		// Await.until returns false when the 20 s run out, and the assertion then fails with
		// "timed out".
		assertTrue("timed out", Await.until(20000, c));
	}

	private NBSBookInfo bookDetails(String bid) throws Exception {
		Reply r = new Reply();
		ApplicationInfo.nbsApi.getBookDetails(act, bid, r, null);
		return (NBSBookInfo) r.await().data;
	}

	/** The whole text of the chapter the file has open. */
	private static String text(IKJTextFile f) throws Exception {
		// The buffer is sized from the text length cast to int, and the text is read back from
		// position 0 whatever position it was left at.
		byte[] buf = new byte[(int) f.getTextLength()];
		f.setTextPos(0);
		f.read(buf);
		return new String(buf, StandardCharsets.UTF_8);
	}

	/** The path the store book opens at, as the reading screen is started with it. */
	private String openFromStore(NBSBookInfo info) {
		// OnlineRead returns true once it has started the reader. getNextStartedActivity consumes
		// that intent, so a later check sees only newer starts.
		assertTrue(new ChargeCenter(act).OnlineRead(info));
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals("com.torsaza.framework.os.android.ui.main.TorsaZaApp", started.getComponent().getClassName());
		// The reader is handed the path under the ACTION_VIEW key of the extras.
		return started.getStringExtra(Intent.ACTION_VIEW);
	}

	@Test
	public void storeBookIsReadChapterByChapterWithItsChapterListFromTheServer() throws Exception {
		String path = openFromStore(bookDetails("1001"));
		// The path lies under the user's folder, is named after the book, and ends with inner
		// chapter 0.
		assertTrue(path.endsWith(user + "/山间小镇.kot|0"));
		assertTrue(ChargeCenter.isFirstReadOnlineBook);

		KJTextFileKot kot = (KJTextFileKot) KJFileFactory.createKJTextFile("KOT");
		assertTrue(kot.open(path));
		assertTrue(text(kot).contains("雨停的时候"));
		OnlineResource res = kot.getOnlineResource();
		// Four chapters in total, which is more than the store reply names.
		assertEquals(4, res.getItemCount());
		// the chapter list came from the server (the store reply only names the first chapter)
		OnlineResourceItem next = (OnlineResourceItem) kot.getNextInnerFile();
		assertEquals("第二章 旧书", next.title);
		assertTrue(next.isFree());
		// makePath joins the book file with the second chapter's inner path, and reopening moves
		// the current index to 1.
		assertTrue(kot.open(KJFileUrl.makePath(KJFileUrl.parse(path).filePath, next.innerFilePath)));
		assertEquals(1, kot.getCurOpenInnerFileIndex());
		assertTrue(text(kot).contains("老人说"));
		// the third chapter is paid: without a key the server gives no text
		assertFalse(res.getItem(2).isFree());
		// Inner path "2" is the third chapter. Without a key, open returns false instead of
		// yielding text.
		assertFalse(kot.open(KJFileUrl.makePath(KJFileUrl.parse(path).filePath, "2")));
	}

	/**
	 * The fixed screen size gives the reading screen a known layout for paging.
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void readingScreenShowsTheStoreBookAndTurnsOnToTheNextChapterFromTheServer() throws Exception {
		String path = openFromStore(bookDetails("1001"));
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(act, TorsaZaApp.class.getName())
				.putExtra(Intent.ACTION_VIEW, path);
		final TorsaZaApp app = Robolectric.buildActivity(TorsaZaApp.class, intent).setup().get();
		// The document loads asynchronously, so nothing can be checked until viewer.doc is set.
		waitFor(() -> app.getFrame().viewer.doc != null);
		assertTrue(page(app).contains("雨停的时候"));

		View v = app.getFrame().getActiveView();
		// Presses volume-down at most 10 times until the page shows the second chapter. After each
		// press the loop waits for the page text to change, so a press that doesn't turn the page
		// fails with a timeout.
		for (int i = 0; i < 10 && !page(app).contains("第二章"); i++) {
			final String before = page(app);
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
			waitFor(() -> !page(app).equals(before));
		}
		assertTrue(page(app).contains("老人说"));
	}

	@Test
	public void storePageOpensABookInTheReader() throws Exception {
		// The store page for book 1003 under the server's store root.
		String page = NBSConstant.URL_BOOK_STORE + "book/1003";
		// open only records an intent on act; the store screen is then built from that intent.
		OnlineBookStoreActivity.open(act, page, null, null, R.string.recent_page_book_store);
		Intent intent = shadowOf(act).getNextStartedActivity();
		OnlineBookStoreActivity store = Robolectric.buildActivity(OnlineBookStoreActivity.class, intent).setup().get();
		WebView web = (WebView) store.findViewById(R.id.store_web);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// the page the server serves links to reading the book
		String html = new String(readAll(new URL(page).openStream()), StandardCharsets.UTF_8);
		// Takes the first link on the page whose address contains "read/".
		Matcher m = Pattern.compile("href=\"([^\"]*read/[^\"]*)\"").matcher(html);
		assertTrue(m.find());
		// The href may be relative, so it is resolved against the page address.
		String link = new URI(page).resolve(m.group(1)).toString();
		// The WebViewClient must claim the read link instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		// The reader starts asynchronously, so the test waits for the intent before taking it.
		waitFor(() -> shadowOf(store).peekNextStartedActivity() != null);
		Intent reader = shadowOf(store).getNextStartedActivity();
		assertEquals("com.torsaza.framework.os.android.ui.main.TorsaZaApp", reader.getComponent().getClassName());
		assertTrue(reader.getStringExtra(Intent.ACTION_VIEW).endsWith("旧书店的秘密.kot|0"));
	}

	/**
	 * Reads the stream to its end into memory and then closes it.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void cloudShelfBookComesBackAfterSigningInElsewhere() throws Exception {
		// Opening the book first makes its OnlineResource available to findOnlineResource.
		String path = openFromStore(bookDetails("1002"));
		OnlineResource res = OnlineResourceFactory.findOnlineResource("1002");
		BookUrl url = new BookUrl(path);
		Reply added = new Reply();
		// The cloud shelf answers "1" on success, and the book is also recorded locally in
		// cloudHistory.
		SyncUtil.addCloudBook(url, res, act, true, added);
		assertEquals("1", added.await().data);
		assertNotNull(ApplicationInfo.cloudHistory.find(url));

		// another device: nothing kept locally, the same account signs in and syncs
		StorageService.instance().deleteBookNetMark(user, 1002);
		SyncUtil.loadCloudHistory(user);
		assertEquals(0, ApplicationInfo.cloudHistory.size());
		Reply login = new Reply();
		ApplicationInfo.nbsApi.userLogin(act, user, "secret1", login, null);
		login.await();
		// Sync runs in the background, so the test waits until SyncUtil reports idle.
		SyncUtil.getInstance().sync(act, user, false, false);
		waitFor(() -> SyncUtil.getInstance().getSyncState() == SyncUtil.SYNC_STATE_IDLE);
		// Sync rebuilt the local mark from the server, including the book name.
		assertEquals("星河旅人", StorageService.instance().getBookNetMark(user, 1002).book_name);
		assertEquals(1, ApplicationInfo.cloudHistory.size());

		// and it opens from the shelf
		Reply opened = new Reply();
		// BookshelfOpen answers asynchronously with the same kind of .kot path the store open
		// gives.
		new ChargeCenter(act).BookshelfOpen(act, 1002, opened, false);
		assertTrue(((String) opened.await().data).endsWith("星河旅人.kot|0"));
	}

	/**
	 * Counts the books on the server's cloud shelf for the signed-in user.
	 */
	private int booksOnServerShelf() throws Exception {
		Reply r = new Reply();
		ApplicationInfo.nbsApi.getCloudBooks(act, r);
		return ((List<?>) r.await().data).size();
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void launcherShelfSyncsTheCloudBookOpensItAndItsMenuDeletesItFromTheCloud() throws Exception {
		// put on the cloud shelf elsewhere: nothing of it is kept here
		Reply added = new Reply();
		// Added only on the server, so the local shelf learns of the book solely through sync.
		ApplicationInfo.nbsApi.addCloudBooks(act, "1003", added);
		assertNull(added.await().error);
		// the signed-in user's shelf syncs when it shows; the cloud book opens in the reader
		final Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
		waitFor(() -> shelf(home).contains("旧书店的秘密"));
		GridView grid = home.findViewById(R.id.grid);
		// The cloud book is the first grid cell.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertTrue(intent.getStringExtra(Intent.ACTION_VIEW).endsWith("旧书店的秘密.kot|0"));
		final TorsaZaApp app = Robolectric.buildActivity(TorsaZaApp.class, intent).setup().get();
		waitFor(() -> app.getFrame().viewer.doc != null);
		assertTrue(page(app).contains("书店的目录本"));

		// its menu takes it off the cloud shelf, here and on the server
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // delete
		shadowOf(Looper.getMainLooper()).idle();
		// button1 confirms the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// Advances the looper by 1 s so that the work posted by the deletion runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Only the import entry remains on the shelf, and the local mark is gone too.
		assertEquals(Arrays.asList(home.getString(R.string.TBI_Import)), shelf(home));
		assertNull(StorageService.instance().getBookNetMark(user, 1003));
		// Removal from the server finishes asynchronously, so the shelf is polled for up to about
		// 5 s (50 × 100 ms).
		for (int i = 0; i < 50 && booksOnServerShelf() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, booksOnServerShelf());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void downloadedChaptersAreReadWithTheServerStopped() throws Exception {
		String path = openFromStore(bookDetails("1002"));
		OnlineResource res = OnlineResourceFactory.findOnlineResource("1002");
		// Before the volumes are loaded, the resource knows only the chapters the store reply
		// named.
		assertNull(res.getItem(2));
		// Loads the full chapter list starting at index 0.
		OnlineResourceFactory.loadVolumes(res, 0);
		List<OnlineResourceItem> items = new ArrayList<OnlineResourceItem>();
		for (int i = 0; i < res.getItemCount(); i++) {
			OnlineResourceItem it = res.getItem(i);
			// The downloader receives fresh items that hold only id, index, purchaseType and
			// title.
			items.add(new OnlineResourceItem(it.id, it.index, it.purchaseType, it.title));
		}
		ChapterDownloadUtil util = new ChapterDownloadUtil(act);
		Reply finished = new Reply();
		// The listener has to be set before start so that the completion is not missed.
		util.setCompleteListener(finished);
		util.setInital(user, "1002", "星河旅人", items);
		util.start();
		finished.await();
		assertFalse(ChapterDownloadUtil.bookIsDownloading("1002"));
		assertTrue(new File(StorageService.getFullChapterKocFilePath(user, "星河旅人")).isFile());
		// Chapter 2 (the third) is readable offline from the .koc file.
		assertTrue(KOCFileUtil.canOfflineRead(act, user, "星河旅人", "1002", 2));

		// the reading screen opens the third chapter from the .koc file
		waitFor(() -> BookInfoManager.getInstance().checkDataLoaded("1002"));
		server.stop();
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(act, TorsaZaApp.class.getName())
				.putExtra(Intent.ACTION_VIEW, KJFileUrl.makePath(KJFileUrl.parse(path).filePath, "2"));
		final TorsaZaApp app = Robolectric.buildActivity(TorsaZaApp.class, intent).setup().get();
		waitFor(() -> app.getFrame().viewer.doc != null);
		assertTrue(page(app).contains("灯塔"));
	}

	@Test
	public void downloadManagerDownloadsPausesResumesAndCancels() throws Exception {
		// Observer callbacks append to this list in order, and the final assertion checks the
		// exact sequence.
		final List<String> events = new ArrayList<String>();
		DownloadService service = DownloadService.startService(act.getApplicationContext());
		service.addObserver(new DownloadTaskObserverBase() {
			@Override
			public void onAdd(DownloadTask t) {
				events.add("add");
			}

			@Override
			public void onDownload(DownloadTask t) {
				events.add("download");
			}

			@Override
			public void onPause(DownloadTask t) {
				events.add("pause");
			}

			@Override
			public void onResume(DownloadTask t) {
				events.add("resume");
			}

			@Override
			public void onFinish(DownloadTask t) {
				events.add("finish");
			}

			@Override
			public void onCancel(DownloadTask t) {
				events.add("cancel");
			}
		});
		// A delay between pieces slows the download enough to pause it midway.
		server.setDownloadPieceDelay(100);
		// The user name in the file name keeps each test's output apart.
		final File saved = new File(StorageService.getAppDownloadDir(), "book-" + user + ".txt");
		final DownloadTask task = new DownloadTask(server.getBaseUrl() + "download/1001.txt", saved.getPath(), "山间小镇.txt");
		assertTrue(service.addTask(task));
		assertTrue(service.launchTask(task));
		waitFor(() -> task.isDownloading());
		// Gives the download time to receive some pieces before the pause.
		Thread.sleep(300);
		assertTrue(service.pauseTask(task));
		waitFor(() -> events.contains("pause"));
		// While the download is unfinished, the data lives in a temporary file, not at the saved
		// path.
		assertFalse(saved.exists());

		// Removing the delay lets the resumed download finish quickly; launching a paused task is
		// reported as a resume.
		server.setDownloadPieceDelay(0);
		assertTrue(service.launchTask(task));
		waitFor(() -> events.contains("finish"));
		// The finished file must equal the server's free text for book 1001.
		assertEquals(server.getStore().freeText("1001"), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// The temporary file is removed once the download finishes.
		assertFalse(new File(task.getDownloadTmpFileName()).exists());

		// a second file of the same server is a new task (not a duplicate); cancelled, it is gone
		server.setDownloadPieceDelay(100);
		final DownloadTask other = new DownloadTask(server.getBaseUrl() + "download/1002.txt",
				new File(StorageService.getAppDownloadDir(), "other-" + user + ".txt").getPath(), "星河旅人.txt");
		assertTrue(service.addTask(other));
		assertTrue(service.launchTask(other));
		waitFor(() -> other.isDownloading());
		// Cancelling removes the task from the service's list, not only stopping it.
		assertTrue(service.cancelTask(other));
		assertFalse(service.getAllTask().contains(other));
		// The second task gets its own add event, and its cancel follows its download with no
		// pause in between.
		assertEquals("[add, download, pause, resume, finish, add, download, cancel]", events.toString());
	}
}
