/*
 * Drives the launcher, Home2Activity, under Robolectric against the server of the StoreStandIn
 * rule, and checks the screens, dialogs, toasts and files that its shelf menus, book long-press
 * commands, "more" popup and PDF taps produce. startHome signs in first. cloudBookOnShelf then
 * puts book 1003 on the cloud shelf through the API and a menu refresh. menu and bookCommand open
 * a list dialog, and pick taps an entry by its text. next pops Robolectric's queue of started
 * intents, so each call consumes one. SearchPageTest reuses the package-visible helpers to reach
 * the same book.
 */
package com.torsaza.framework.hd;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.ApplyMemberActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.torsaza.framework.Views.shelf;
import static com.torsaza.framework.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shelf's menus from the launcher with the book-store stand-in: the shelf menu's cloud-shelf and
 * store commands, a cloud book's commands, the "more" popup's user centre and its membership
 * screen, and a PDF handed to the PDF plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfMenusTest {
    /**
     * Each test runs against the server this rule provides, and startHome signs in there.
     */
    @Rule
    public final StoreStandIn store = new StoreStandIn();

    /** The session belongs to this test's server: the next test starts signed out. */
    @After
    public void signOut() {
        // nbsApi is a static shared by every test in the process, so clearing it keeps one test's
        // session out of the next.
        ApplicationInfo.nbsApi = null;
    }

    /**
     * Polls cond for up to 15 seconds through Await.until, and fails with "timed out" if it never
     * turns true. The sign-in, sync and download work it waits on is asynchronous.
     */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        assertTrue("timed out", Await.until(15000, cond));
    }

    /** The launcher once its shelf has signed in (this device's account, on this test's server). */
    static Home2Activity startHome() throws Exception {
        // The client is cleared first so the wait below sees the client the new launcher creates,
        // not one left from earlier. The condition dereferences nbsApi, so it relies on the
        // launcher's setup having set it again.
        ApplicationInfo.nbsApi = null;
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        waitFor(() -> ApplicationInfo.nbsApi.isAccountLogin());
        return home;
    }

    /** Taps the item titled title in the list of the dialog shown last. */
    private static void pick(String title) {
        // Finds the ListView in the latest dialog's decor view and compares each adapter item's
        // toString with title. If two rows share a title, the earlier row is tapped.
        ListView lv = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (title.equals(lv.getAdapter().getItem(i).toString())) {
                lv.performItemClick(null, i, i);
                // Runs the posted main-looper work, so that the tap's effect (a started screen or
                // a new dialog) is in place when pick returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row matched, so a renamed or missing entry fails with its title
        // named.
        fail("no item " + title);
    }

    /**
     * Opens the shelf's own menu and taps the entry whose text is the string resource title.
     */
    private static void menu(Home2Activity home, int title) {
        home.getShelf().showMenu();
        pick(home.getString(title));
    }

    /** Long-presses the shelf's first book and taps its command title. */
    static void bookCommand(Home2Activity home, int title) {
        shelf(home);
        GridView grid = home.findViewById(R.id.grid);
        // Calls the long-click listener directly with the grid's first child at position 0, so the
        // commands are those of whichever book sits first on the shelf.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        pick(home.getString(title));
    }

    /** The text of the app's toast shown last. */
    private static String toastText() {
        // Returns null when no toast has been shown. Otherwise it reads the android.R.id.message
        // view of the latest toast's view.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** The next screen started, or null. */
    static Intent next(Home2Activity home) {
        // Each call removes the intent it returns from the launcher's record of started
        // activities. It returns null once none are left.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Puts 1003 on the user's cloud shelf on the server and refreshes the cloud shelf from the menu. */
    static void cloudBookOnShelf(Home2Activity home) throws Exception {
        // The book is added on the server first, and the reply must carry no error. Only then does
        // the menu refresh pull it down.
        Await.Reply added = new Await.Reply();
        ApplicationInfo.nbsApi.addCloudBooks(home, "1003", added);
        assertNull(added.await().error);
        menu(home, R.string.menu_cloud_bookshelf_refresh);
        // Waits for the title on the shelf and then for the sync to go idle, so later commands do
        // not overlap a running sync.
        waitFor(() -> shelf(home).contains("旧书店的秘密"));
        waitFor(() -> SyncUtil.getInstance().getSyncState() == SyncUtil.SYNC_STATE_IDLE);
    }

    @Test
    public void shelfMenuTakesOtherAccountsBooksAndRefreshesTheCloudShelf() throws Exception {
        // another account read 山间小镇 on this device; the signed-in account's cloud shelf is empty
        BookNetMark other = new BookNetMark();
        // Stores a cloud-shelf record for book 1001 under the account "other" before the launcher
        // starts. The other-accounts menu then offers "other", and picking it brings 山间小镇 onto
        // this shelf.
        other.book_identity = 1001;
        other.book_name = "山间小镇";
        other.vct = "4";
        other.oid = "0";
        other.Url = new BookUrl(StorageService.getOnlineCacheDir() + "/other/山间小镇.kot");
        StorageService.startService(RuntimeEnvironment.getApplication()).saveBookNetMark("other", other);
        Home2Activity home = startHome();

        menu(home, R.string.menu_load_other_cloud_books);
        pick("other");
        assertTrue(shelf(home).contains("山间小镇"));

        // After the signed-in account's cloud refresh, the book taken from the other account must
        // still be on the shelf, so the refresh adds to the shelf instead of replacing it.
        cloudBookOnShelf(home);
        assertTrue(shelf(home).contains("山间小镇"));
    }

    @Test
    public void shelfMenuOpensTheStorePagesRechargeRatingAndCustomerService() throws Exception {
        Home2Activity home = startHome();
        // pages and addresses are parallel arrays: the i-th menu entry must open
        // OnlineBookStoreActivity at URL_SERVER plus the i-th path. For example,
        // menu_days_free_books goes to URL_SERVER + "store/free". Only the prefix is checked, so a
        // query may follow.
        int[] pages = {R.string.menu_classic_books, R.string.menu_days_free_books, R.string.menu_discount_center};
        String[] addresses = {"store/classify", "store/free", "store/activity/User/Signin"};
        for (int i = 0; i < pages.length; i++) {
            menu(home, pages[i]);
            Intent page = next(home);
            assertEquals(OnlineBookStoreActivity.class.getName(), page.getComponent().getClassName());
            String url = page.getStringExtra(OnlineBookStoreActivity.INPUT_PARAM_WAP_URL);
            assertTrue(url, url.startsWith(com.torsaza.framework.os.android.net.nbs.NBSConstant.URL_SERVER + addresses[i]));
        }
        menu(home, R.string.menu_fast_recharge);
        assertEquals(RechargeActivity.class.getName(), next(home).getComponent().getClassName());
        menu(home, R.string.TBI_HelpUs);
        // The rating entry opens the market details URI for this app's package.
        assertEquals("market://details?id=com.torsaza.framework.hd", next(home).getDataString());

        menu(home, R.string.common_web_tel);
        Dialog service = ShadowDialog.getLatestDialog();
        assertTrue(service.isShowing());
        // The dialog first shows the loading text. When that changes, the reply has arrived, and
        // it must not be the unavailable text.
        waitFor(() -> !home.getString(R.string.custom_service_loading).equals(helpText(service)));
        assertFalse(helpText(service).equals(home.getString(R.string.custom_service_unavailable)));
    }

    /** The text of the customer-service dialog (its one multi-line text). */
    private static String helpText(Dialog dlg) {
        // Collects the visible text views depth-first and takes the last one, so it relies on the
        // message being the last visible TextView in the dialog.
        List<TextView> texts = new ArrayList<TextView>();
        collect(dlg.getWindow().getDecorView(), texts);
        return texts.get(texts.size() - 1).getText().toString();
    }

    private static void collect(View v, List<TextView> out) {
        // Adds v before its children (pre-order). The loop re-checks ViewGroup on each pass, so a
        // plain view ends right after the check.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void cloudBookMenuOpensCommentsAndSearchFetchesTheCoverRepairsAndDownloadsChapters() throws Exception {
        Home2Activity home = startHome();
        cloudBookOnShelf(home);

        bookCommand(home, R.string.menu_book_comment);
        Intent comments = next(home);
        assertEquals(OnlineBookStoreActivity.class.getName(), comments.getComponent().getClassName());
        // The comment page is identified by the path store/comment/1003 anywhere in its URL.
        assertTrue(comments.getStringExtra(OnlineBookStoreActivity.INPUT_PARAM_WAP_URL).contains("store/comment/1003"));

        bookCommand(home, R.string.menu_book_download);
        Intent search = next(home);
        assertEquals(SearchWapActivity.class.getName(), search.getComponent().getClassName());
        // The search URL must end with the encoded book name followed by bid=1003. The chosen book
        // is also kept static on SearchWapActivity, and its id is checked next.
        assertTrue(search.getStringExtra("IP_WAP_URL").endsWith("word=%E6%97%A7%E4%B9%A6%E5%BA%97%E7%9A%84%E7%A7%98%E5%AF%86&bid=1003"));
        assertEquals("1003", SearchWapActivity.getBookInfo().id);

        bookCommand(home, R.string.menu_book_face_image);
        // The cover command writes a PNG named after the book into the cover directory, and the
        // test waits until that file exists.
        File cover = new File(StorageService.getCoverfDir(), "旧书店的秘密.png");
        waitFor(() -> cover.isFile());

        // Creates an empty .kot at the path of the most recent cloud-history entry, so the repair
        // command has a cached file to delete. Repair must remove it and toast the success string.
        BookUrl book = ApplicationInfo.cloudHistory.getRecent();
        File kot = new File(com.torsaza.framework.model.file.KJFileUrl.parse(book.url).filePath);
        kot.getParentFile().mkdirs();
        new FileOutputStream(kot).close();
        bookCommand(home, R.string.menu_book_cloud_repair);
        assertFalse(kot.exists());
        assertEquals(home.getString(R.string.menu_book_cloud_repair_suc), toastText());

        bookCommand(home, R.string.chapter_shelf_batch_down);
        // The batch-download dialog appears only after an asynchronous step, so the test polls for
        // it before checking that it shows.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChapterDownDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void morePopupOpensTheUserCentreWhichOpensTheMembershipScreen() throws Exception {
        Home2Activity home = startHome();
        // The "more" button shows a PopupWindow, found through the application shadow's latest
        // popup. Its user entry starts UserOSActivity.
        home.findViewById(R.id.shelf_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.more_action_user).performClick();
        Intent started = next(home);
        assertEquals(UserOSActivity.class.getName(), started.getComponent().getClassName());

        // The user centre is built from the exact intent the launcher started, so it receives the
        // same extras.
        UserOSActivity centre = Robolectric.buildActivity(UserOSActivity.class, started).setup().get();
        centre.findViewById(R.id.user_goto_member).performClick();
        assertEquals(ApplyMemberActivity.class.getName(),
                shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pdfOnTheShelfOffersThePluginThenOpensInIt() throws Exception {
        // The file is left empty; only its absolute path is put on the shelf.
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "manual.pdf");
        new FileOutputStream(pdf).close();
        Home2Activity home = startHome();
        UIFactory.addToShelf(home, pdf.getAbsolutePath());
        home.getShelf().refresh();
        GridView grid = home.findViewById(R.id.grid);
        shelf(home);

        // no plugin yet: the offer to install it, and no reader
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // With no plugin package installed, the tap shows a dialog and starts no screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(next(home));

        // Registers com.torsaza.comic with versionCode 1200 in Robolectric's package manager,
        // after which the same tap opens the file.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.torsaza.comic";
        plugin.versionCode = 1200;
        shadowOf(home.getPackageManager()).installPackage(plugin);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = next(home);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("krc://comic:2020/view?id=" + android.net.Uri.encode(pdf.getAbsolutePath()), open.getDataString());
    }
}
