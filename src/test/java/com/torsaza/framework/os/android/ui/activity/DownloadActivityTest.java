/*
 * Exercises the download screens against an NBSServer started for each test. setUp points
 * NBSConstant at that server, loads the app config into a plain activity, and registers a fresh
 * user, waiting for the callback. Results of the asynchronous NBS API calls come back through a
 * one-element array that callback() fills and await() polls. One test starts a download through
 * DownloadService and follows it in DownloadActivity's list and its item menu. The other saves a
 * cloud book's mark with one chapter fewer than the server reports and expects the update check to
 * report that book.
 */
package com.torsaza.framework.os.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.CloudBookUpdateManager;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToolboxGrid;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The download screens against the book-store stand-in on 127.0.0.1: the download manager
 * (DownloadActivity from More options) and the cloud shelf's check for new chapters (the download
 * dialog of a book's search page: hd/SearchPageTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private NBSServer server;
    private Activity act;
    private String user;

    @Before
    public void setUp() throws Exception {
        server = NBSServer.start(0);
        NBSConstant.setServer(server.getBaseUrl());
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // nbsApi is set to null before loadConfig, and the next statements use it, so loadConfig
        // must create it again against the server URL just set.
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.loadConfig(act);
        // Builds a per-test user name such as dl123456 from the low six digits of nanoTime; the
        // name also keys the download file and the saved net marks.
        user = "dl" + (System.nanoTime() % 1000000);
        final Object[] r = {null};
        ApplicationInfo.nbsApi.userReg(act, new NBSUserInfo(user, "secret1", null), callback(r), null);
        // Either success or failure of the registration ends the wait; the result itself is not
        // checked.
        await(() -> r[0] != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A callback that puts the result (or the error) into r[0]. */
    private static NBSApiCallback callback(final Object[] r) {
        return new NBSApiCallback() {
            @Override
            public void onFinished(Object o) {
                // A null success value is stored as an empty string so that await, which waits for
                // a non-null value, still ends.
                r[0] = o != null ? o : "";
            }

            @Override
            public void onFailed(NBSError e) {
                r[0] = e;
            }
        };
    }

    static void await(Callable<Boolean> cond) throws Exception {
        // Waits up to 20000 ms and fails with "timed out" if cond never holds.
        assertTrue("timed out", Await.until(20000, cond));
    }

    private static <T extends View> T find(View v, Class<T> cls, String text) {
        // Depth-first search that returns the first view of cls whose text also matches when text
        // is given; the text check casts to TextView, so text must be null for classes that are
        // not TextViews.
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private NBSBookInfo bookDetails(String bid) throws Exception {
        Object[] r = {null};
        ApplicationInfo.nbsApi.getBookDetails(act, bid, callback(r), null);
        await(() -> r[0] != null);
        // The cast fails if the call ended in an NBSError instead of book info.
        return (NBSBookInfo) r[0];
    }

    @Test
    public void downloadManagerListsARunningDownloadAndRemovesItFromItsMenu() throws Exception {
        Activity more = Robolectric.buildActivity(MoreOptionSettingActivity.class).setup().get();
        // The manager's button is found by its label text among the settings screen's views.
        find(more.getWindow().getDecorView(), Button.class, more.getString(R.string.download_manager)).performClick();
        Intent intent = shadowOf(more).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        DownloadActivity manager = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        ListView list = find(manager.getWindow().getDecorView(), ListView.class, null);
        // With no tasks, the manager shows its page summary; once a task is listed, the summary is
        // hidden.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.page_summary).getVisibility());

        // a download started while the manager is open appears in its list
        DownloadService service = DownloadService.instance();
        // setDownloadPieceDelay(500) slows the server's transfer so the task is still downloading
        // when the list is checked.
        server.setDownloadPieceDelay(500);
        final DownloadTask task = new DownloadTask(server.getBaseUrl() + "download/1001.txt",
                new File(StorageService.getAppDownloadDir(), "m-" + user + ".txt").getPath(), "山间小镇.txt");
        assertTrue(service.addTask(task));
        assertTrue(service.launchTask(task));
        await(task::isDownloading);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(find(list.getAdapter().getView(0, null, list), TextView.class, "山间小镇.txt"));
        assertEquals(View.GONE, manager.findViewById(R.id.page_summary).getVisibility());

        // Clicking item 0 with a null view opens the task menu as a dialog, and command 1 of its
        // grid must be the cancel command.
        list.performItemClick(null, 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        ToolboxGrid grid = find(menu.getWindow().getDecorView(), ToolboxGrid.class, null);
        assertEquals(R.string.download_page_cancel, grid.getCmdId(1));
        grid.performItemClick(null, 1, 1);
        // Idling lets the work posted by the cancel run before the service's tasks and the adapter
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.getAllTask().contains(task));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, manager.findViewById(R.id.page_summary).getVisibility());
    }

    @Test
    public void cloudShelfUpdateCheckReportsBooksWithNewChapters() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NBSBookInfo book = bookDetails("1002");
        CloudBookUpdateManager.getInstance().addBookSilent(book, act);
        // addBookSilent works asynchronously, so the test waits until the mark for this user and
        // book 1002 appears.
        await(() -> StorageService.instance().getBookNetMark(user, 1002) != null);
        // the shelf kept the book when it had one chapter less than the store has now
        BookNetMark kept = StorageService.instance().getBookNetMark(user, 1002);
        assertEquals(Integer.toString(book.volumeCount), kept.vct);
        // Lowers the kept count by one, for example from "10" to "9", so the book looks one
        // chapter behind the server.
        kept.vct = Integer.toString(book.volumeCount - 1);
        StorageService.instance().saveBookNetMark(user, kept);

        final List<?>[] updates = {null};
        // The check gets every saved mark for the user and reports through showUpdateDialog;
        // exactly the edited book is expected, with vct back at the server's count.
        CloudBookUpdateManager.getInstance().setUpdateRequest(act, StorageService.instance().loadBookNetMarks(user),
                new SyncUtil.OnSyscRefresh() {
                    @Override
                    public void showUpdateDialog(List<BookNetMark> marks) {
                        updates[0] = marks;
                    }
                });
        await(() -> updates[0] != null);
        assertEquals(1, updates[0].size());
        BookNetMark update = (BookNetMark) updates[0].get(0);
        assertEquals(1002, update.book_identity);
        assertEquals(Integer.toString(book.volumeCount), update.vct);
    }
}
