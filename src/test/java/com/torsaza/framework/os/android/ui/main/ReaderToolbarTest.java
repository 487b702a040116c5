/*
 * Drives the reading screen under Robolectric through its toolbar dialog and checks what each
 * command does to the open book. Each test writes its books into a temporary folder and opens the
 * screen with open, which keeps the activity controller in a field that tearDown later winds down.
 * Commands are then issued with tap. A command that loads another book off the main thread is
 * checked by polling path through Await.until. A command that finishes on the main looper is
 * checked right after idle.
 */
package com.torsaza.framework.os.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsaza.framework.Await;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.HtmlDocument;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.InnerFileActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ToolboxGrid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reader's toolbar: the menu's 工具 shows the active toolbar of the book's type and, on 更多,
 * the commands it can take besides; each runs from a tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowSurfaceHost.class)
public class ReaderToolbarTest {
    /**
     * Gives each test a fresh folder for its books, so one test's files never show up in another
     * test's folder listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open and read by tap and the assertions; it stays null when a test fails before
     * opening a book.
     */
    private ActivityController<TorsaZaApp> screen;

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy so each test ends with the screen
        // gone; the null check skips this when open was never reached.
        if (screen != null) screen.pause().stop().destroy();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work such as dialog dismissal and
        // redraws has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(File f, byte[] data) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }

    /** Starts the reading screen on the book at path, as the shelf and the file browser do. */
    private AndroidKJViewer open(String path) {
        // The book's path travels in an extra keyed by the ACTION_VIEW string itself; setup takes
        // the activity through create, start and resume before the viewer is read.
        screen = Robolectric.buildActivity(TorsaZaApp.class, new Intent(Intent.ACTION_VIEW).putExtra(Intent.ACTION_VIEW, path)).setup();
        idle();
        return screen.get().getFrame().viewer;
    }

    /** Shows the menu (the menu key), taps its 工具, then on the toolbar's page (0 工具栏, 1 更多) the command named name. */
    private void tap(int page, int name) {
        TorsaZaApp app = screen.get();
        // The menu key is pressed only while the title bar is hidden, so a menu already up from an
        // earlier tap is reused rather than toggled away.
        if (app.findViewById(R.id.titlebar).getVisibility() != View.VISIBLE) {
            app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            app.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        }
        app.findViewById(R.id.reader_tools).performClick();
        // The toolbar comes up as a dialog, taken here as the most recently shown one.
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        if (page == 1) {
            // Tapping mid_title is how the 更多 page is reached; that page's grid is then read from
            // the flipper's second child.
            box.findViewById(R.id.mid_title).performClick();
        }
        ToolboxGrid grid = (ToolboxGrid) ((ViewFlipper) box.findViewById(R.id.flipper)).getChildAt(page);
        // Each cell is built from the adapter and its text is matched against the string resource,
        // so commands are found by label rather than position; on a match the click runs, the
        // looper drains and the dialog must have closed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (app.getString(name).equals(((TextView) item.findViewById(R.id.text)).getText().toString())) {
                grid.performItemClick(item, i, i);
                idle();
                assertFalse(box.isShowing());
                return;
            }
        }
        // Reached only when no cell on that page carries the label, so a command missing from a
        // book type's toolbar fails with its name.
        throw new AssertionError("no " + app.getString(name) + " on page " + page);
    }

    /** The open book's path (the reader opens a next book in the background: null meanwhile). */
    private static String path(AndroidKJViewer viewer) {
        // Read once into a local so the null check and the getFullPath call see the same document
        // even if a background load replaces viewer.doc in between.
        IDocument doc = viewer.doc;
        return doc == null ? null : String.valueOf(doc.getFullPath());
    }

    private static ListView listIn(View v) {
        // Depth-first search of the view tree: the first ListView met is returned, and null comes
        // back when the tree has none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView lv = listIn(((ViewGroup) v).getChildAt(i));
            if (lv != null) return lv;
        }
        return null;
    }

    @Test
    public void backAndForwardAfterALinkInTheWebView() throws Exception {
        // a.htm links to b.htm through a relative href, so following that link changes the open
        // document.
        File a = write(tmp.newFile("a.htm"), "<a href=\"b.htm\">b</a>".getBytes(StandardCharsets.UTF_8));
        File b = write(tmp.newFile("b.htm"), "<p>b</p>".getBytes(StandardCharsets.UTF_8));
        // The path is opened with .WEBSITE appended, and the test requires doc type 2 before it
        // casts the active view to the HTML view.
        AndroidKJViewer viewer = open(a.getPath() + ".WEBSITE");
        assertEquals(2, viewer.getDocType());
        WebView web = ((AndroidKJFileHtmlView) screen.get().getFrame().getActiveView()).getWebview();
        // Calls the web view client as a link click would; true means the app handled the load
        // itself, and the viewer's document then becomes b.htm with the same suffix.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + b.getPath()));
        String linked = viewer.doc.getFullPath().toString();
        assertTrue(linked, linked.endsWith("b.htm.WEBSITE"));
        // Back must restore a.htm's path exactly, and forward must return to the same linked path,
        // so both entries must stay in the history.
        tap(0, R.string.reader_cmd_back);
        assertEquals(a.getPath() + ".WEBSITE", viewer.doc.getFullPath().toString());
        tap(0, R.string.reader_cmd_forward);
        assertEquals(linked, viewer.doc.getFullPath().toString());
    }

    @Test
    public void nextAndPreviousFileOfTheFolder() throws Exception {
        File dir = tmp.newFolder("books");
        for (String n : new String[]{"a.txt", "b.txt"}) {
            write(new File(dir, n), ("Text of " + n + ".\n").getBytes(StandardCharsets.UTF_8));
        }
        AndroidKJViewer viewer = open(new File(dir, "a.txt").getPath());
        // the next book opens in the background
        tap(1, R.string.reader_cmd_next_file);
        String b = new File(dir, "b.txt").getPath();
        assertTrue(Await.until(5000, () -> b.equals(path(viewer))));
        tap(1, R.string.reader_cmd_prev_file);
        String a = new File(dir, "a.txt").getPath();
        assertTrue(Await.until(5000, () -> a.equals(path(viewer))));
    }

    @Test
    public void nextAndPreviousFileOfAnHtmlFolderOpenInTheWebView() throws Exception {
        File dir = tmp.newFolder("pages");
        // Three pages give a middle step: next twice reaches c.htm, then the end case is checked,
        // then previous twice returns to a.htm.
        for (String n : new String[]{"a.htm", "b.htm", "c.htm"}) {
            write(new File(dir, n), ("<p>page " + n + "</p>").getBytes(StandardCharsets.UTF_8));
        }
        AndroidKJViewer viewer = open(new File(dir, "a.htm").getPath());
        for (String n : new String[]{"b.htm", "c.htm"}) {
            tap(1, R.string.reader_cmd_next_file);
            String next = new File(dir, n).getPath();
            assertTrue(n, Await.until(5000, () -> next.equals(path(viewer))));
        }
        // at the folder's end the page stays
        tap(1, R.string.reader_cmd_next_file);
        // No background load is awaited here, so a single idle is enough to see that the path
        // stayed on c.htm.
        idle();
        assertEquals(new File(dir, "c.htm").getPath(), path(viewer));
        for (String n : new String[]{"b.htm", "a.htm"}) {
            tap(1, R.string.reader_cmd_prev_file);
            String prev = new File(dir, n).getPath();
            assertTrue(n, Await.until(5000, () -> prev.equals(path(viewer))));
        }
        // After the round trip the book must still show in the web view, with its HTML file
        // pointing at a.htm through a file URL.
        assertTrue(screen.get().getFrame().getActiveView() instanceof AndroidKJFileHtmlView);
        assertEquals("file://" + new File(dir, "a.htm").getPath(), ((HtmlDocument) viewer.doc).getIKJHtmlFile().getHtmlUrl());
    }

    @Test
    public void zipInnerFilesListedAndAnotherOpens() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String n : new String[]{"a.txt", "b.txt"}) {
                z.putNextEntry(new ZipEntry(n));
                z.write(("Text of " + n + ".\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        File zip = write(tmp.newFile("two.zip"), bytes.toByteArray());
        AndroidKJViewer viewer = open(zip.getPath());
        tap(1, R.string.reader_cmd_inner_files);
        // The inner-file command starts a list activity for a result instead of switching books
        // itself, and it must use the frame's REQUEST_INNER_FILE code.
        ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(AndroidKJFileViewFrame.REQUEST_INNER_FILE, started.requestCode);
        // The list activity is built from the captured intent, its second entry (b.txt) is
        // clicked, and its result code and intent are handed back to the reader through
        // receiveResult.
        InnerFileActivity list = Robolectric.buildActivity(InnerFileActivity.class, started.intent).setup().get();
        ListView lv = listIn(list.getWindow().getDecorView());
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        shadowOf(screen.get()).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // An inner entry is addressed as the archive path, a pipe, then the entry name, for
        // example two.zip|b.txt.
        assertEquals(zip.getPath() + "|b.txt", viewer.doc.getFullPath().toString());
    }

    @Test
    public void pictureFolderSlideShowStarts() throws Exception {
        File dir = tmp.newFolder("comic");
        // Two 40x30 PNGs in different solid colours make a folder of two pictures.
        for (int i = 1; i <= 2; i++) {
            Bitmap p = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            p.eraseColor(i == 1 ? Color.RED : Color.BLUE);
            try (FileOutputStream o = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
                p.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        AndroidKJViewer viewer = open(new File(dir, "p1.png").getPath());
        // Setting the interval to 1 before starting keeps the wait for the next picture short.
        viewer.setting.picSlidePlaySetting.interval = 1;
        tap(0, R.string.reader_cmd_auto);
        // Starting the auto command takes the viewer out of normal mode.
        assertFalse(viewer.isNormalMode());
        AndroidKJFileView view = (AndroidKJFileView) screen.get().getFrame().getActiveView();
        // The title shows position over total, so comic (2/2) means the show moved from p1 to p2
        // on its own.
        assertTrue(view.getTitle(), Await.until(10000, () -> "comic (2/2)".equals(view.getTitle())));
    }
}
