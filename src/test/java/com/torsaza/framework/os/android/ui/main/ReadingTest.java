/*
 * Exercises the reading screen end to end under Robolectric, mostly on plain text books generated
 * into the app's files folder and once on a ZIP holding an HTML page. Each test builds a book with
 * book, then opens it through open or through the home screen's file-browser result. It then
 * drives the book with synthetic touches, keys and viewer calls. Results are read back from the
 * page text given by page, the document's positions, selection and annotations, the info area,
 * toasts and the clipboard. Main-looper work is flushed with idle, while loads and searches
 * finishing elsewhere are awaited by polling with short sleeps, as waitFor does.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.tool.ToolConstant;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.torsaza.framework.Views.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading screen (TorsaZaApp): a local text book opened from its path and read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowSurfaceHost.class)
public class ReadingTest {
    /**
     * The books folder under the app's files directory; a file written here stays put between open
     * calls in the same test, which the reopening tests need.
     */
    private File dir;
    /**
     * Holds the last opened screen so a test can destroy it before opening the same or another
     * book again.
     */
    private ActivityController<TorsaZaApp> controller;

    @Before
    public void setUp() {
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        dir.mkdirs();
    }

    /** A book of numbered sentences, one a line (CR LF): "Line 1 of NAME ends here." ... */
    private String book(String name, int lines) throws IOException {
        File f = new File(dir, name);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= lines; i++) {
            sb.append("Line ").append(i).append(" of ").append(name).append(" ends here.\r\n");
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(sb.toString().getBytes("UTF-8"));
        }
        return f.getAbsolutePath();
    }

    /** Starts the reading screen on path as the shelf and the file browser do. */
    private TorsaZaApp open(String path) {
        // The intent names TorsaZaApp explicitly and carries the path under the ACTION_VIEW key.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), TorsaZaApp.class.getName())
                .putExtra(Intent.ACTION_VIEW, path);
        controller = Robolectric.buildActivity(TorsaZaApp.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AndroidKJViewer viewer(TorsaZaApp app) {
        return app.getFrame().viewer;
    }

    private static AndroidKJFileView pageView(TorsaZaApp app) {
        return (AndroidKJFileView) app.getFrame().getActiveView();
    }

    /** A tap; taps closer than the setting's click interval (real time) count as one. */
    private static void tap(View v, float x, float y) throws InterruptedException {
        // The wait is a real sleep of gtClickInterval plus 20 ms, so consecutive taps in a test
        // always lie further apart than the interval.
        Thread.sleep(((AndroidKJFileView) v).viewer.setting.txtGesture.gtClickInterval + 20);
        long t = SystemClock.uptimeMillis();
        // Down and up come at the same point, 50 ms apart in event time, with no move in between.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void key(View v, int code) {
        // Down is sent before up, so a view that acts on either edge sees a whole press.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void opensTheFirstPageOfABookChosenInTheFileBrowser() throws Exception {
        String path = book("first.txt", 300);
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        Intent browser = new Intent().setClass(home, OpenFileActivity.class);
        // The home screen launches the file browser for a result and then receives the chosen path
        // back, as though a user had picked it.
        home.startActivityForResult(browser, 109);
        shadowOf(home).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra(OpenFileActivity.OUTPUT_PARAM_OPEN_FILE_PATH, path));
        Intent started = shadowOf(home).getNextStartedActivity();
        // Home may start other activities first, so this skips started intents until the one for
        // TorsaZaApp appears.
        while (!TorsaZaApp.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(home).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(TorsaZaApp.class, started).setup();
        idle();
        TorsaZaApp app = controller.get();
        // As throughout this class, the expected text puts a '|' after each line, so the first
        // line followed by a bar marks a page that starts at the book's beginning.
        assertTrue(page(app), page(app).startsWith("Line 1 of first.txt ends here.|"));
        // The ShadowSurfaceHost shadow keeps the bitmap the view drew into, which lets the test
        // read the drawn pixels.
        Bitmap surface = ((ShadowSurfaceHost) Shadow.extract(pageView(app))).getSurface();
        assertNotNull(surface);
        // The pixel at (1, 1) counts as background, and finding any other colour in the top
        // quarter, checking every second pixel, shows that text was painted.
        int bkg = surface.getPixel(1, 1);
        boolean drawn = false;
        for (int x = 0; x < surface.getWidth() && !drawn; x += 2) {
            for (int y = 0; y < surface.getHeight() / 4 && !drawn; y += 2) {
                drawn = surface.getPixel(x, y) != bkg;
            }
        }
        assertTrue("the page is drawn", drawn);
    }

    @Test
    public void turnsPagesByTapZonesAndKeys() throws Exception {
        TorsaZaApp app = open(book("turn.txt", 300));
        AndroidKJFileView v = pageView(app);
        String first = page(app);
        // A tap at 90% of the width and mid-height turns forward; the later tap at 10% turns back
        // to the first page.
        tap(v, v.getWidth() * 0.9f, v.getHeight() / 2f);
        // The animator must exist as soon as the tap is handled, before idle lets the turn finish.
        assertNotNull("the page-turn animation runs", v.animator);
        idle();
        String second = page(app);
        assertNotEquals(first, second);
        assertTrue(second, second.startsWith("Line "));
        tap(v, v.getWidth() * 0.1f, v.getHeight() / 2f);
        idle();
        assertEquals(first, page(app));
        // Volume down must reach the same page as the forward tap, and D-pad up the same page as
        // the back tap.
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        idle();
        assertEquals(second, page(app));
        key(v, KeyEvent.KEYCODE_DPAD_UP);
        idle();
        assertEquals(first, page(app));
    }

    @Test
    public void jumpsToAPercentageAndShowsTheInfoBar() throws Exception {
        TorsaZaApp app = open(book("jump.txt", 300));
        // what the progress bar of the reader's bottom bar calls
        assertTrue(viewer(app).jumpToPercentage(0.5f));
        idle();
        // the page starts at the first paragraph break found after the middle (1024 characters at most)
        float percent = viewer(app).doc.getPercent();
        // The 1100 bound covers the search of up to 1024 characters plus slack. The 300 lines here
        // come to 9792 bytes (31 to 33 each), so percent must fall in [0.5, 0.612).
        assertTrue(percent + "", percent >= 0.5f && percent < 0.5f + 1100f / new File(dir, "jump.txt").length());
        String page = page(app);
        assertTrue(page, page.startsWith("Line "));
        InfoArea info = viewer(app).setting.infoArea;
        // The title is the file name without .txt, and the percent string is the document's
        // percent with two decimals, so 0.5123 gives 51.23%.
        assertEquals("jump", info.getBookTitle());
        assertEquals(String.format(Locale.US, "%.2f%%", percent * 100), info.getPercentString());
        assertTrue(info.getTimeString().matches("\\d\\d:\\d\\d"));
        // the page before is read backwards from there: it ends with the line before
        int first = Integer.parseInt(page.substring(5, page.indexOf(' ', 5)));
        key(pageView(app), KeyEvent.KEYCODE_VOLUME_UP);
        idle();
        assertTrue(page(app), page(app).endsWith("|Line " + (first - 1) + " of jump.txt ends here.|"));
        assertTrue(page(app), page(app).startsWith("Line "));
    }

    @Test
    public void searchesAWordAndLandsOnIt() throws Exception {
        TorsaZaApp app = open(book("search.txt", 300));
        // onSearchRequested brings up the search bar within the reading screen.
        app.onSearchRequested();
        AndroidKJFileViewSearchFrame bar = (AndroidKJFileViewSearchFrame) app.findViewById(R.id.search_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((EditText) bar.findViewById(R.id.search_src_text)).setText("Line 234 ");
        bar.findViewById(R.id.search_go_btn).performClick();
        TextDocument doc = (TextDocument) viewer(app).doc;
        // The search result arrives off the main thread, so this polls up to 1000 times at 10 ms,
        // idling each time, until a selection exists.
        for (int i = 0; i < 1000 && doc.getSelection() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(doc.getSelection());
        assertEquals("Line 234 ", doc.getSelectText());
        assertTrue(page(app), page(app).contains("|Line 234 of search.txt"));
    }

    @Test
    public void backInTheSearchFieldClosesTheSearchPanel() throws Exception {
        TorsaZaApp app = open(book("back.txt", 50));
        app.onSearchRequested();
        AndroidKJFileViewSearchFrame bar = (AndroidKJFileViewSearchFrame) app.findViewById(R.id.search_bar);
        // Back goes to the search field itself, and it must hide the bar while leaving the
        // activity running.
        key(bar.findViewById(R.id.search_src_text), KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(app.isFinishing());
    }

    @Test
    public void autoScrollStartsAndStops() throws Exception {
        TorsaZaApp app = open(book("scroll.txt", 300));
        AndroidKJFileView v = pageView(app);
        // The bookmark's txtPos is sampled before and after to show whether the text moved.
        long start = viewer(app).doc.getBookmark().txtPos;
        key(v, KeyEvent.KEYCODE_5);
        assertTrue(viewer(app).isAutoScrollMode());
        // This waits up to about 10 s, idling each round, for auto scroll to move the position.
        for (int i = 0; i < 1000 && viewer(app).doc.getBookmark().txtPos == start; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(viewer(app).doc.getBookmark().txtPos > start);
        key(v, KeyEvent.KEYCODE_BACK);
        assertFalse(viewer(app).isAutoScrollMode());
        // After back stops auto scroll, 300 ms of real time plus an idle must leave the position
        // where it stopped.
        long stopped = viewer(app).doc.getBookmark().txtPos;
        Thread.sleep(300);
        idle();
        assertEquals(stopped, viewer(app).doc.getBookmark().txtPos);
    }

    /** Where the line of the page that starts at the text position pos lies on the screen. */
    private static int lineY(TorsaZaApp app, long pos) {
        // This looks for the page line whose first text position equals pos and returns the y of
        // its first character through charPoint. It fails when no line on the current page starts
        // there.
        TextDocument doc = (TextDocument) viewer(app).doc;
        for (int i = 0; i < doc.getPage().lines.size(); i++) {
            if (doc.getPage().lines.get(i).textPos[0] == pos) {
                return charPoint(app, i, 0).y;
            }
        }
        throw new AssertionError("no line at " + pos);
    }

    @Test
    public void aDragScrollMovesTheTextTheWholeDistance() throws Exception {
        TorsaZaApp app = open(book("drag.txt", 300));
        assertTrue(viewer(app).jumpToPercentage(0.5f));
        idle();
        // The fourth line's start is tracked because it stays on the page after a 10 px shift.
        long pos = ((TextDocument) viewer(app).doc).getPage().lines.get(3).textPos[0];
        int y = lineY(app, pos);
        // what a fling on the page starts: a scroll of 10 px, drawn frame by frame
        ((TextDocument) viewer(app).doc).startDragScroll(10f);
        idle();
        // Once the frames are drawn, the line must sit exactly 10 px higher, so none of the
        // distance is lost.
        assertEquals(y - 10, lineY(app, pos));
    }

    /** Where the character index of line row of the page lies on the screen. */
    private static Point charPoint(TorsaZaApp app, int row, int index) {
        TextDocument doc = (TextDocument) viewer(app).doc;
        Point pt = new Point();
        // This starts from the page's first-line origin and adds, for each earlier character, its
        // width plus the line's word gap. It then adds half the target's width to hit its centre,
        // and moves y down one font height per row plus half the font size. For example, row 0 and
        // index 3 give the centre of the fourth character on the first line.
        doc.getPage().calcFirstLinePos(pt, doc.getPage().lines.size(), viewer(app).setting);
        TextLine line = doc.getPage().lines.get(row);
        for (int i = 0; i < index; i++) {
            pt.x += line.charWidth[i] + line.wordGap;
        }
        pt.x += line.charWidth[index] / 2;
        pt.y += row * viewer(app).setting.txtTheme.font.getHeight() + viewer(app).setting.txtTheme.font.size / 2;
        return pt;
    }

    /** Long-presses the first word of the page's first line; the floating panel offers the actions. */
    private static FloatingPanel longPressFirstWord(TorsaZaApp app) {
        AndroidKJFileView v = pageView(app);
        // Index 3 is the last letter of "Line", so the press lands inside the first word.
        Point pt = charPoint(app, 0, 3);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y, 0));
        // The down is held while the looper advances LONG_PRESS_TIMEOUT plus 100 ms so the long
        // press fires, and then the up is sent at the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ToolConstant.LONG_PRESS_TIMEOUT + 100));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pt.x, pt.y, 0));
        idle();
        return app.getFrame().getFloatingPanel();
    }

    @Test
    public void longPressSelectsAndCopies() throws Exception {
        TorsaZaApp app = open(book("copy.txt", 300));
        FloatingPanel panel = longPressFirstWord(app);
        // The long press must select the whole word "Line", not a single character.
        assertEquals("Line", ((TextDocument) viewer(app).doc).getSelectText());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's buttons are looked up by their string resource id, which serves as their
        // view id.
        panel.findViewById(R.string.anno_menu_copy).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Line", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying must also clear the selection.
        assertNull(((TextDocument) viewer(app).doc).getSelection());
    }

    @Test
    public void addsAnAnnotation() throws Exception {
        String path = book("note.txt", 300);
        TorsaZaApp app = open(path);
        longPressFirstWord(app).findViewById(R.string.anno_menu_add).performClick();
        Annotations notes = ((TextDocument) viewer(app).doc).getAnnotations();
        assertEquals(1, notes.size());
        assertEquals("Line", notes.first().desc);
        // Destroying the screen and opening the book again shows the annotation was stored beyond
        // the screen's lifetime.
        controller.pause().stop().destroy();
        app = open(path);
        assertEquals(1, ((TextDocument) viewer(app).doc).getAnnotations().size());
    }

    @Test
    public void reopensAtTheSavedPositionAndKeepsTheHistory() throws Exception {
        String path = book("resume.txt", 300);
        TorsaZaApp app = open(path);
        AndroidKJFileView v = pageView(app);
        // Two forward turns leave the book at a position other than its start.
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        idle();
        String read = page(app);
        // Back on the decor view must finish the reader.
        key(app.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        idle();
        assertTrue(app.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, the read history must hold an entry for this book's path.
        ReadHistory history = StorageService.instance().loadReadHistory();
        assertNotNull(history.find(new BookUrl(path)));
        app = open(path);
        // Reopening must show the same page that was up when back was pressed.
        assertEquals(read, page(app));
    }

    @Test
    public void opensTheNextAndPreviousFileOfTheFolder() throws Exception {
        String a = book("a.txt", 50);
        book("b.txt", 50);
        TorsaZaApp app = open(a);
        // onViewerCmd must return true, and the book it switches to loads in the background, so
        // waitFor polls until the path ends with the expected name.
        assertTrue(viewer(app).onViewerCmd(106));
        waitFor(app, "b.txt");
        assertTrue(page(app), page(app).startsWith("Line 1 of b.txt"));
        assertTrue(viewer(app).onViewerCmd(105));
        waitFor(app, "a.txt");
        assertTrue(page(app), page(app).startsWith("Line 1 of a.txt"));
    }

    @Test
    public void aLinkOfAnHtmlPageInAZipJumps() throws Exception {
        // an HTML book on its own opens in the web view (WebViewBooksTest); in a ZIP it is read as text
        File f = new File(dir, "links.zip");
        // The link at the top points to an anchor after 200 filler paragraphs, so following it
        // lands far past the first page.
        StringBuilder sb = new StringBuilder("<html><body><p><a href=\"#last\">Go</a> to the last part.</p>");
        for (int i = 1; i <= 200; i++) {
            sb.append("<p>Part ").append(i).append(" of the page ends here.</p>");
        }
        sb.append("<p><a name=\"last\">Last</a> part ends here.</p></body></html>");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry("links.htm"));
            out.write(sb.toString().getBytes("UTF-8"));
        }
        TorsaZaApp app = open(f.getAbsolutePath());
        // The markup is dropped and each paragraph becomes its own line, so the page opens on "Go
        // to the last part."
        assertTrue(page(app), page(app).startsWith("Go to the last part.|Part 1 of"));
        // The tap goes to the third character of the page's first line, which begins with the
        // link.
        Point pt = charPoint(app, 0, 2);
        tap(pageView(app), pt.x, pt.y);
        idle();
        // After the jump, the page must start at the anchor's paragraph.
        assertTrue(page(app), page(app).startsWith("Last part ends here.|"));
    }

    @Test
    public void aBookThatFailedToOpenIsReloadedFromTheReloadView() throws Exception {
        File f = new File(dir, "later.txt");
        // No file exists at this path yet, so the open fails and the reload view is shown.
        TorsaZaApp app = open(f.getAbsolutePath());
        assertFalse(viewer(app).isOpen());
        View reload = app.findViewById(R.id.reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // Once the book has been written, reload opens it, and the reload view ends up INVISIBLE
        // rather than GONE.
        book("later.txt", 50);
        reload.performClick();
        waitFor(app, "later.txt");
        assertTrue(page(app), page(app).startsWith("Line 1 of later.txt"));
        assertEquals(View.INVISIBLE, reload.getVisibility());
    }

    @Test
    public void theEndOfABookIsToldOrTheNextFileOpens() throws Exception {
        // a book of one page
        String a = book("c.txt", 10);
        book("d.txt", 50);
        TorsaZaApp app = open(a);
        AndroidKJFileView v = pageView(app);
        String page = page(app);
        // Volume down on the only page must leave the page unchanged and show the end-of-file
        // toast.
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        idle();
        assertEquals(page, page(app));
        TextView told = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.tips_end_of_file), told.getText().toString());
        // With autoNextFile on, the same key must move on to d.txt.
        viewer(app).setting.txtSetting.autoNextFile = true;
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor(app, "d.txt");
        assertTrue(page(app), page(app).startsWith("Line 1 of d.txt"));
    }

    @Test
    public void aTapInTheMiddleShowsTheMenuWhoseBackClosesTheBook() throws Exception {
        TorsaZaApp app = open(book("menu.txt", 300));
        AndroidKJFileView v = pageView(app);
        View titleBar = app.findViewById(R.id.titlebar);
        // The title bar starts hidden, and a tap in the middle shows it with the file name minus
        // its extension as the title.
        assertEquals(View.GONE, titleBar.getVisibility());
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals("menu", ((TextView) titleBar.findViewById(R.id.title)).getText().toString());
        String page = page(app);
        // with the menu up a tap in a page zone hides it instead of turning the page
        tap(v, v.getWidth() * 0.9f, v.getHeight() / 2f);
        assertEquals(View.GONE, titleBar.getVisibility());
        assertEquals(page, page(app));
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
        // Tapping the menu's back button must finish the activity.
        app.findViewById(R.id.back).performClick();
        assertTrue(app.isFinishing());
    }

    @Test
    public void pagesBackAfterAJumpInBooksWithLfLineEnds() throws Exception {
        // UTF-8 is read backwards char by char, ANSI (here plain ASCII) from the break before
        String[] books = {"第%d行到此为止。\n", "Line %d ends here.\n"};
        for (int b = 0; b < books.length; b++) {
            File f = new File(dir, "lf" + b + ".txt");
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= 300; i++) {
                sb.append(String.format(books[b], i));
            }
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(sb.toString().getBytes("UTF-8"));
            }
            TorsaZaApp app = open(f.getAbsolutePath());
            assertTrue(viewer(app).jumpToPercentage(0.5f));
            idle();
            String page = page(app);
            int first = Integer.parseInt(page.substring(b == 0 ? 1 : 5).split("[^0-9]")[0]);
            key(pageView(app), KeyEvent.KEYCODE_VOLUME_UP);
            idle();
            // The page before must end with the line just ahead of the jump's first line, trimmed
            // of its LF and framed by bars.
            String before = "|" + String.format(books[b], first - 1).trim() + "|";
            assertTrue(page(app), page(app).endsWith(before));
            // Every line of that page must be a whole sentence, so the backwards read did not
            // start mid-line.
            for (String line : page(app).split("\\|")) {
                assertTrue(page(app), line.matches(b == 0 ? "第\\d+行到此为止。" : "Line \\d+ ends here."));
            }
            // Each book's screen is destroyed before the next one is opened into the shared
            // controller field.
            controller.pause().stop().destroy();
        }
    }

    /** Waits for the book opened off the UI thread. */
    private static void waitFor(TorsaZaApp app, String name) throws InterruptedException {
        // This polls up to 1000 times with 10 ms sleeps, idling so the load reaches the viewer. On
        // timeout it returns without error, leaving the caller's page assertion to fail.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (viewer(app).isOpen() && ((String) viewer(app).doc.getFullPath()).endsWith(name)) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
