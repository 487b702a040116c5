/*
 * Checks how Home2Activity fills its shelf grid from the reading history saved through
 * StorageService, and how it routes taps and activity results to the reader or to the import
 * screen. Each test writes small UTF-8 books into the app's files folder and saves a history. It
 * then starts the activity and lays its window out at 480 x 800, so that the grid creates its
 * cells before Views.shelf reads them. Results are delivered with receiveResult, which needs a
 * matching intent started for result first.
 */
package com.torsaza.framework.hd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.torsaza.framework.Views;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: Home2Activity shows the reading history on the shelf and opens books in the reader. */
@RunWith(RobolectricTestRunner.class)
public class Home2ActivityTest {
    @org.junit.Rule
    public final StoreStandIn store = new StoreStandIn();

    private File dir;

    @Before
    public void setUp() {
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * The content does not matter to these tests. The shelf title is the file name without its
     * extension, so "walden.txt" shows as "walden".
     */
    private String book(String name) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("第一章\n从前有座山。\n".getBytes("UTF-8"));
        }
        return f.getAbsolutePath();
    }

    /** Saves the books through the store as read in this order, each at the given fraction. */
    private void saveHistory(String[] paths, float[] read) {
        ReadHistory rh = new ReadHistory();
        for (int i = 0; i < paths.length; i++) {
            BookUrl bu = new BookUrl(paths[i]);
            // Each book gets its own bookmark position, 0, 100, 200 and so on, and its own read
            // fraction.
            bu.lastReadBmc = new Bookmark(100 * i);
            bu.lastReadBmc.percent = read[i];
            // Stamps the read time in save order, so the last book added is the most recent and
            // should lead the shelf.
            bu.initTime();
            rh.add(bu);
        }
        StorageService.startService(RuntimeEnvironment.getApplication()).saveReadHistory(rh);
    }

    private static Home2Activity start() {
        ActivityController<Home2Activity> c = Robolectric.buildActivity(Home2Activity.class).setup();
        Home2Activity act = c.get();
        View root = act.getWindow().getDecorView();
        // GridView creates its child cells only when laid out, so the window is measured and laid
        // out before any cell is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return act;
    }

    @Test
    public void shelfListsTheBooksOfTheReadingHistoryMostRecentFirst() throws IOException {
        saveHistory(new String[]{book("老人与海.txt"), book("walden.txt")}, new float[]{0.5f, 0.25f});

        Home2Activity act = start();

        assertEquals(View.VISIBLE, act.findViewById(R.id.grid).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.tv_empty).getVisibility());
        List<String> titles = Views.shelf(act);
        // Three cells: the two books, most recent first, then the import tile last.
        assertEquals(3, titles.size());
        assertEquals("walden", titles.get(0));
        assertEquals("老人与海", titles.get(1));
        assertEquals(act.getString(R.string.TBI_Import), titles.get(2));
    }

    @Test
    public void emptyHistoryShowsTheHintAndTheImportTile() {
        Home2Activity act = start();

        assertEquals(View.VISIBLE, act.findViewById(R.id.tv_empty).getVisibility());
        // With no history, the only cell is the import tile.
        assertEquals(1, Views.shelf(act).size());
    }

    @Test
    public void tappingABookOpensItInTheReader() throws IOException {
        String path = book("walden.txt");
        saveHistory(new String[]{path}, new float[]{0.1f});
        Home2Activity act = start();

        GridView grid = act.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        assertReaderOpened(act, path);
    }

    @Test
    public void tappingTheImportTileStartsTheImportForItsResult() {
        Home2Activity act = start();

        GridView grid = act.findViewById(R.id.grid);
        // With an empty history, cell 0 is the import tile, not a book.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.torsaza.framework.os.android.ui.activity.ImportBook2Activity",
                started.intent.getComponent().getClassName());
        // 132 is the request code the shelf is expected to use for the import screen.
        assertEquals(132, started.requestCode);
    }

    @Test
    public void fileChosenInTheFileBrowserOpensInTheReader() throws IOException {
        String path = book("walden.txt");
        Home2Activity act = start();

        Intent result = new Intent().putExtra("OP_OPEN_FILE_PATH", path);
        // receiveResult only delivers to an intent that was started for a result, which is why
        // fileBrowserIntent starts it first under request 109.
        shadowOf(act).receiveResult(fileBrowserIntent(act), Activity.RESULT_OK, result);

        assertReaderOpened(act, path);
    }

    @Test
    public void cancelledFileBrowserOpensNothing() {
        Home2Activity act = start();

        shadowOf(act).receiveResult(fileBrowserIntent(act), Activity.RESULT_CANCELED, null);

        assertNull(readerIntent(act));
    }

    @Test
    public void importResultShowsTheImportedBooks() throws IOException {
        Home2Activity act = start();
        assertEquals(1, Views.shelf(act).size());
        Intent importIntent = new Intent().setClassName(act, "com.torsaza.framework.os.android.ui.activity.ImportBook2Activity");
        // Started with request 132 so that the result below matches an intent the activity
        // actually started.
        act.startActivityForResult(importIntent, 132);
        // the import screen stores what it imported in the reading history
        saveHistory(new String[]{book("walden.txt")}, new float[]{0f});

        shadowOf(act).receiveResult(importIntent, Activity.RESULT_OK, new Intent());
        // The result refreshes the grid, so the window is laid out again before the shelf is read.
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        assertEquals("walden", Views.shelf(act).get(0));
    }

    private static Intent fileBrowserIntent(Activity act) {
        Intent intent = new Intent().setClassName(act, "com.torsaza.framework.os.android.ui.activity.OpenFileActivity");
        act.startActivityForResult(intent, 109);
        return intent;
    }

    /** The intent that started the reader, or null. */
    private static Intent readerIntent(Activity act) {
        Intent next;
        // Drains the started intents in order, dropping the others, until it reaches the reader;
        // it returns null when none is left.
        while ((next = shadowOf(act).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && "com.torsaza.framework.os.android.ui.main.TorsaZaApp".equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static void assertReaderOpened(Activity act, String path) {
        Intent opened = readerIntent(act);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(path, opened.getStringExtra(Intent.ACTION_VIEW));
        assertTrue(opened.getExtras().containsKey(Intent.ACTION_VIEW));
    }
}
