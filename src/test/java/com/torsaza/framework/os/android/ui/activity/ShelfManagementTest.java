/*
 * Drives shelf management from Home2Activity under Robolectric. Books are written as files filled
 * with 'a' and put on the shelf through UIFactory; the shelf, its menus and the screens it starts
 * are then operated by tapping views found by id or by text. Dialogs are answered through
 * ShadowDialog's latest dialog: choose() clicks a list row and ok() presses button1, and each then
 * idles the main looper. Background work is awaited with waitFor, and the results of started
 * screens are handed back to the launcher with receiveResult before the shelf's titles are read
 * after a fixed 480x800 layout.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torsaza.framework.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shelf management from the launcher: import, batch manage, the shelf menu, more options, the cleaner. */
@RunWith(RobolectricTestRunner.class)
public class ShelfManagementTest {
    @org.junit.Rule
    public final com.torsaza.framework.hd.StoreStandIn store = new com.torsaza.framework.hd.StoreStandIn();

    /**
     * Writes exactly size bytes of 'a', so a test controls the file size; 3000 bytes passes the 2K
     * size filter and 100 fails it.
     */
    private static File write(File f, int size) throws IOException {
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'a');
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /**
     * A fixed, exact 480x800 layout makes lists and grids create their child views so they can be
     * read.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static Home2Activity startHome() {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        layout(home.getWindow().getDecorView());
        return home;
    }

    /** The titles of the rows (or cells) a list of the shelf's items shows, the advert row's left out. */
    private static List<String> titles(AbsListView lv) {
        layout(lv);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.title);
            // Each child's index is offset by the first visible position to reach the item behind
            // that row.
            if (((ListItem) lv.getItemAtPosition(lv.getFirstVisiblePosition() + i)).type != 98) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** The last text view showing text under root (a section title comes before its items), or null. */
    private static View findText(View root, String text) {
        // contentEquals compares the string with the view's CharSequence, so styled text matches
        // too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Walking the children backwards makes the later of two views with equal text win.
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The launcher with these books on the shelf (the last one the most recent). */
    private static Home2Activity homeWith(File... books) {
        Home2Activity home = startHome();
        for (File f : books) {
            // Each book added later is more recent, so the shelf shows it first; homeWith(a, b, c)
            // lists gamma, beta, alpha.
            UIFactory.addToShelf(home, f.getAbsolutePath());
        }
        // The shelf is refreshed after the additions so the grid shows the new books.
        home.getShelf().refresh();
        return home;
    }

    /** Long-presses the shelf's book at position and picks command which of its menu. */
    private static void bookCommand(GridView grid, int position, int which) {
        layout(grid);
        // The long press goes straight to the listener, with the laid-out child at position as the
        // view and position as the id as well.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        choose(which);
    }

    /** Presses OK on the app's dialog. */
    private static void ok(Dialog dlg) {
        dlg.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks item which of the single-choice dialog shown last. */
    private static void choose(int which) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView lv = find(dlg.getWindow().getDecorView(), ListView.class);
        // Clicks with a null view, passing which as both position and id, then idles so the choice
        // takes effect.
        lv.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the toast shown last (the app's toasts carry their own text view). */
    private static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // Returns null before any toast is shown, which keeps a waitFor condition false instead of
        // throwing.
        if (toast == null) {
            return null;
        }
        TextView tv = toast.getView().findViewById(android.R.id.message);
        return tv.getText().toString();
    }

    /** Runs the main looper until cond holds (the screens work on background threads). */
    private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Polls cond for up to 10000 ms after one initial idle of the main looper.
        assertTrue("timed out", Await.until(10000, cond));
    }

    @Test
    public void importFindsFilteredBooksAndTheChosenOneAppearsOnTheShelf() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/novels");
        // Five files cover each filter. Only novel_one and sub/novel_two are TXT, at least 2K and
        // named with "novel"; sub shows that subfolders are searched.
        write(new File(dir, "novel_one.txt"), 3000);
        write(new File(dir, "sub/novel_two.txt"), 4000);
        write(new File(dir, "tiny_novel.txt"), 100);      // smaller than 2K
        write(new File(dir, "novel_three.umd"), 3000);    // not TXT
        write(new File(dir, "story.txt"), 3000);          // name without "novel"

        Home2Activity home = startHome();
        home.getShelf().showMenu();
        choose(0); // import
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The import screen is started for result under request 132.
        assertEquals(132, started.requestCode);
        assertEquals(ImportBook2Activity.class.getName(), started.intent.getComponent().getClassName());

        final ImportBook2Activity imp = Robolectric.buildActivity(ImportBook2Activity.class, started.intent).setup().get();
        ((EditText) imp.findViewById(R.id.search_bar)).setText("novel");
        imp.findViewById(R.id.format_filter).performClick();
        choose(1); // TXT
        imp.findViewById(R.id.file_size_filter).performClick();
        choose(2); // < 2K skipped
        imp.findViewById(R.id.fast_search_btn).performClick();
        // reset_search becoming visible is taken as the sign that the search has finished.
        waitFor(() -> imp.findViewById(R.id.reset_search).getVisibility() == View.VISIBLE);

        ListView rows = find(imp.findViewById(R.id.book_list), ListView.class);
        List<String> found = titles(rows);
        assertEquals(Arrays.asList("novel_one", "novel_two"), found);

        rows.performItemClick(null, found.indexOf("novel_two"), found.indexOf("novel_two"));
        // Selecting one of the two found books shows (1/2) at the end of the screen title.
        assertTrue(imp.getTitle().toString().endsWith("(1/2)"));
        imp.findViewById(R.id.import_file).performClick();
        // Importing removes the imported row, leaving novel_one as the only row.
        waitFor(() -> titles(rows).size() == 1);
        imp.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());

        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(imp).getResultIntent());
        List<String> shelf = titles((AbsListView) home.findViewById(R.id.grid));
        // After the result, the grid holds the imported book followed by the import tile.
        assertEquals(Arrays.asList("novel_two", home.getString(R.string.TBI_Import)), shelf);
    }

    @Test
    public void cleanerEmptiesTheCheckedCacheFolders() throws Exception {
        startHome();
        // Each cache folder gets a 10-byte file; the online cache gets both a .kot and a .koc file
        // to show which kind is removed.
        File download = write(new File(StorageService.getAppDownloadDir(), "plugin.apk"), 10);
        File cover = write(new File(StorageService.getCoverfDir(), "walden.JPG"), 10);
        File unpacked = write(new File(StorageService.getCacheDir(), "book.chm/index.htm"), 10);
        File kot = write(new File(StorageService.getOnlineCacheDir(), "reader/tale.kot"), 10);
        File koc = write(new File(StorageService.getOnlineCacheDir(), "reader/tale.koc"), 10);

        final CleanerActivity cleaner = Robolectric.buildActivity(CleanerActivity.class).setup().get();
        ((CheckBox) cleaner.findViewById(R.id.check_item_clear_online_cache)).setChecked(true);
        ((CheckBox) cleaner.findViewById(R.id.check_item_clear_cover_cache)).setChecked(false);
        cleaner.findViewById(R.id.clean_btn).performClick();
        // The progress bar shows as soon as cleaning starts and is INVISIBLE again after success,
        // which is signalled by the operation_succ toast.
        assertEquals(View.VISIBLE, cleaner.findViewById(R.id.progress_bar).getVisibility());
        waitFor(() -> cleaner.getString(R.string.operation_succ).equals(toastText()));

        assertFalse(download.exists());
        assertFalse(unpacked.exists());
        assertFalse(kot.exists());
        assertTrue(koc.exists());   // the online cache loses only the .kot descriptors
        assertTrue(cover.exists()); // not checked
        assertEquals(View.INVISIBLE, cleaner.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void batchManageDeletesSomeOrAllBooksAndTheirFilesOnlyWhenAsked() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "books");
        final File a = write(new File(dir, "alpha.txt"), 10);
        File b = write(new File(dir, "beta.txt"), 10);
        final File c = write(new File(dir, "gamma.txt"), 10);
        Home2Activity home = homeWith(a, b, c);
        // The more button opens a popup whose style action switches the shelf to its list view, so
        // batch manage is started with isList set to true.
        home.findViewById(R.id.shelf_more).performClick(); // "more": show the shelf as a list
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.more_action_style).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.list).getVisibility());
        home.getShelf().showMenu();
        choose(4); // batch manage
        Intent started = shadowOf(home).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("isList", false));

        BatchManageActivity batch = Robolectric.buildActivity(BatchManageActivity.class, started).setup().get();
        ListView rows = batch.findViewById(R.id.list);
        assertEquals(Arrays.asList("gamma", "beta", "alpha"), titles(rows)); // no import tile
        // Selects beta (row 1) and deletes it; OK with the box unticked takes it off the list but
        // leaves beta.txt on disk.
        rows.performItemClick(null, 1, 1);
        batch.findViewById(R.id.tv_delete).performClick();
        ok(ShadowDialog.getLatestDialog()); // files kept
        assertEquals(Arrays.asList("gamma", "alpha"), titles(rows));

        // Select all, then delete with btn_visible ticked, removes gamma, alpha and their files.
        // beta.txt survives from the first, unticked deletion, and the read history ends empty.
        findText(batch.getWindow().getDecorView(), batch.getString(R.string.book_batch_select_all)).performClick();
        batch.findViewById(R.id.tv_delete).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((CheckBox) dlg.findViewById(R.id.btn_visible)).setChecked(true);
        ok(dlg);
        waitFor(() -> !a.exists() && !c.exists());
        assertTrue(b.exists());
        assertEquals(0, StorageService.instance().loadReadHistory().size());
    }

    @Test
    public void bookMenuRenamesShowsDetailsAndPinsAShortcut() throws Exception {
        File book = write(new File(Environment.getExternalStorageDirectory(), "books/walden.txt"), 10);
        Home2Activity home = homeWith(book);
        GridView grid = home.findViewById(R.id.grid);
        // Command 0 renames: the file is renamed on disk with its extension kept, and the shelf
        // title follows.
        bookCommand(grid, 0, 0); // rename
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.text_entry)).setText("walden pond");
        ok(dlg);
        File renamed = new File(book.getParentFile(), "walden pond.txt");
        assertTrue(renamed.exists());
        assertFalse(book.exists());
        assertEquals(Arrays.asList("walden pond", home.getString(R.string.TBI_Import)), titles(grid));

        bookCommand(grid, 0, 1); // details
        TextView path = ShadowDialog.getLatestDialog().findViewById(R.id.path);
        // The details dialog shows the renamed file's full path.
        assertEquals(renamed.getAbsolutePath(), path.getText().toString());

        bookCommand(grid, 0, 2); // shortcut
        ShortcutManager sm = home.getSystemService(ShortcutManager.class);
        // Command 2 pins a shortcut whose short label is the book's new title.
        assertEquals("walden pond", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
    }

    @Test
    public void deletingABookFromItsMenuTakesItOffTheShelfAndDeletesItsFileWhenTicked() throws Exception {
        final File book = write(new File(Environment.getExternalStorageDirectory(), "books/emma.txt"), 10);
        Home2Activity home = homeWith(book);
        GridView grid = home.findViewById(R.id.grid);
        // Command 3 deletes; ticking btn_visible also removes the file, leaving only the import
        // tile and no read history.
        bookCommand(grid, 0, 3); // delete
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((CheckBox) dlg.findViewById(R.id.btn_visible)).setChecked(true);
        ok(dlg);
        waitFor(() -> !book.exists());
        assertEquals(Arrays.asList(home.getString(R.string.TBI_Import)), titles(grid));
        assertEquals(0, StorageService.instance().loadReadHistory().size());
    }

    @Test
    public void deletingALocalBookKeepsTheStoredRecommendedBookIds() throws Exception {
        android.content.SharedPreferences recommended = RuntimeEnvironment.getApplication()
                .getSharedPreferences("recommendBook", 0);
        // commit() writes the preferences synchronously, before the shelf is built.
        recommended.edit().putString("bookIds", "1001,1002").commit();
        Home2Activity home = homeWith(write(new File(Environment.getExternalStorageDirectory(), "books/persuasion.txt"), 10));
        bookCommand((GridView) home.findViewById(R.id.grid), 0, 3); // delete, the file kept
        ok(ShadowDialog.getLatestDialog());
        // Deleting a local book, with its file kept, must leave the stored recommended-ids string
        // as it was.
        assertEquals("1001,1002", recommended.getString("bookIds", null));
    }

    /** Starts more options from the shelf menu (request 169). */
    private static ShadowActivity.IntentForResult startMoreOptions(Home2Activity home) {
        home.getShelf().showMenu();
        // Item 3 of the shelf menu starts more options for result.
        choose(3);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(169, started.requestCode);
        return started;
    }

    /** Taps the item titled res of a settings page and OKs its question. */
    private static void confirmItem(Activity act, int res) {
        // If findText finds no item, performClick throws a NullPointerException.
        findText(act.getWindow().getDecorView(), act.getString(res)).performClick();
        ok(ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreOptionsBackUpSettingsAndShelfAndRestoreThem() throws Exception {
        Home2Activity home = homeWith(write(new File(Environment.getExternalStorageDirectory(), "books/ivanhoe.txt"), 10));
        ShadowActivity.IntentForResult started = startMoreOptions(home);
        final MoreOptionSettingActivity more = Robolectric.buildActivity(MoreOptionSettingActivity.class, started.intent).setup().get();
        // Brightness 40 is saved before the backup and changed to 90 after it; after the restore,
        // the value must be 40 again.
        ApplicationInfo.setting.globSetting.screenLight = 40;
        ApplicationInfo.saveSetting();
        confirmItem(more, R.string.sys_set_common_setting_backup);
        waitFor(() -> more.getString(R.string.tips_backup_ok).equals(toastText()));

        StorageService.instance().clearAllBook(); // after the backup: the shelf emptied, a setting changed
        ApplicationInfo.setting.globSetting.screenLight = 90;
        ApplicationInfo.saveSetting();
        // Setting the active network to null makes the restore run with no connection.
        shadowOf(more.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        confirmItem(more, R.string.sys_set_common_setting_restore);
        waitFor(() -> more.getString(R.string.tips_restore_ok).equals(toastText()));
        more.finish();
        // The screen finishes with the restore string's id as its result code, which is what the
        // launcher receives.
        assertEquals(R.string.sys_set_common_setting_restore, shadowOf(more).getResultCode());

        shadowOf(home).receiveResult(started.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        assertEquals(40, ApplicationInfo.setting.globSetting.screenLight);
        // The restored shelf shows ivanhoe again, before the import tile.
        assertEquals(Arrays.asList("ivanhoe", home.getString(R.string.TBI_Import)),
                titles((AbsListView) home.findViewById(R.id.grid)));
    }

    @Test
    public void moreOptionsShowAbout() {
        Home2Activity home = startHome();
        MoreOptionSettingActivity more = Robolectric.buildActivity(MoreOptionSettingActivity.class,
                startMoreOptions(home).intent).setup().get();
        findText(more.getWindow().getDecorView(), more.getString(R.string.TBI_AboutUs)).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView msg = about.findViewById(R.id.message);
        // The about dialog's message must contain the app name.
        assertTrue(msg.getText().toString().contains(more.getString(R.string.app_name)));
    }

    @Test
    public void moreOptionsOpenTheToolScreens() {
        MoreOptionSettingActivity more = Robolectric.buildActivity(MoreOptionSettingActivity.class,
                startMoreOptions(startHome()).intent).setup().get();
        // items and screens are parallel arrays: the label at index i must start the screen at
        // index i, so cache_cleaner starts CleanerActivity.
        int[] items = {R.string.cache_cleaner, R.string.plugin_center, R.string.download_manager,
                R.string.recent_page_password, R.string.TBI_Feedback};
        Class<?>[] screens = {CleanerActivity.class, PluginActivity.class, DownloadActivity.class,
                UserOSActivity.class, FeedbackActivity.class};
        for (int i = 0; i < items.length; i++) {
            findText(more.getWindow().getDecorView(), more.getString(items[i])).performClick();
            // Each started intent is consumed here, so the next iteration sees only the start
            // caused by its own tap.
            assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
