/*
 * Opens books in TorsaZaApp and checks what the picture view and the EPUB view show. Each test
 * writes its book into a temporary folder: PNGs drawn with Bitmap, ZIP and EPUB archives built in
 * memory, or bytes from PicHtmlFormatsTest. open starts the screen and keeps its controller in
 * screen, which tearDown destroys and one test reuses through newIntent. Checks read the title,
 * the document type and the colour at the middle of the drawn page, which needs native graphics.
 * touch builds single-finger and multi-finger events for taps and pinches.
 */
package com.torsaza.framework.os.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.PicHtmlFormatsTest;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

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
import org.robolectric.annotation.GraphicsMode;

/** Picture books and the EPUB view on the reading screen (TorsaZaApp); the web view: WebViewBooksTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicHtmlViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] png(int color) throws Exception {
        // A 40×30 image of one colour saved losslessly, so any drawn pixel inside it equals that
        // colour exactly.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    private static File write(File f, byte[] data) throws Exception {
        // try-with-resources closes the stream even if the write fails. f is returned so the call
        // can be chained.
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }

    /**
     * Stays null if open never ran; tearDown checks for this.
     */
    private ActivityController<TorsaZaApp> screen;

    /** Starts the reading screen on the book at path, as the shelf and the file browser do. */
    private TorsaZaApp open(String path) {
        // The book path goes in an extra whose key is the ACTION_VIEW string itself, not in the
        // intent's data.
        Intent i = new Intent(Intent.ACTION_VIEW).putExtra(Intent.ACTION_VIEW, path);
        screen = Robolectric.buildActivity(TorsaZaApp.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Closing the screen closes the book (and stops its local HTTP server). */
    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
    }

    /** The colour in the middle of the page as the picture view draws it once a page-turn animation is over. */
    private static int middle(AndroidKJFileView view) throws InterruptedException {
        // Draws into a bitmap the size of the view, redrawing every 20 ms while an animator is
        // set, for at most 200 rounds (about 4 s). The pixel is read from whatever the last
        // drawing shows.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.drawViewer(new Canvas(bmp));
        for (int i = 0; i < 200 && view.animator != null; i++) {
            Thread.sleep(20);
            view.drawViewer(new Canvas(bmp));
        }
        return bmp.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void touch(View v, int action, float... xy) {
        // The xy pairs give one pointer each, with ids 0 to n-1. An odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same. The metaState, buttonState, device, edge flags,
        // source and flags are 0, and both precisions are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Runs whatever the view posted in response before the next event or assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pictureFolderShowsItsPicturesTurnsAndZooms() throws Exception {
        File dir = tmp.newFolder("comic");
        write(new File(dir, "p1.png"), png(Color.RED));
        write(new File(dir, "p2.png"), png(Color.BLUE));
        write(new File(dir, "p3.png"), png(Color.GREEN));
        TorsaZaApp app = open(new File(dir, "p1.png").getPath());
        AndroidKJViewer viewer = app.getFrame().viewer;
        AndroidKJFileView view = (AndroidKJFileView) app.getFrame().getActiveView();
        assertEquals(3, viewer.getDocType());
        // The title is the folder name followed by the position and the picture count.
        assertEquals("comic (1/3)", view.getTitle());
        assertEquals(Color.RED, middle(view));

        // a tap on the right third shows the next picture
        int w = view.getWidth(), h = view.getHeight();
        // x = w - 10 lies within the right third for any width above 15.
        touch(view, MotionEvent.ACTION_DOWN, w - 10, h / 2);
        touch(view, MotionEvent.ACTION_UP, w - 10, h / 2);
        assertEquals("comic (2/3)", view.getTitle());
        assertEquals(Color.BLUE, middle(view));

        // zoom in by the command, then out by pinching the two fingers together
        PicDocument doc = (PicDocument) viewer.doc;
        float scale = doc.getZoomScale();
        assertTrue(app.getFrame().onViewerCmd(170));
        assertEquals(scale + 0.1f, doc.getZoomScale(), 0.001f);
        scale = doc.getZoomScale();
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // Adds the second finger: pointer index 1 is shifted into the action's index bits.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        // The fingers start 100 px apart and end 50 px apart; halving the distance must halve the
        // zoom scale.
        touch(view, MotionEvent.ACTION_MOVE, 125, 200, 175, 200);
        assertEquals(scale / 2, doc.getZoomScale(), 0.01f);
    }

    @Test
    public void aPictureThatCannotBeDecodedOffersToReload() throws Exception {
        File dir = tmp.newFolder("comic");
        // Bytes that do not decode as a picture: the book must stay closed with the reload button
        // visible.
        write(new File(dir, "p1.png"), "not a picture".getBytes(StandardCharsets.US_ASCII));
        TorsaZaApp app = open(new File(dir, "p1.png").getPath());
        assertFalse(app.getFrame().viewer.isOpen());
        assertEquals(View.VISIBLE, app.findViewById(R.id.reload).getVisibility());
    }

    @Test
    public void anEpubMissingItsContentsFileOffersToReload() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An archive with the mimetype entry and a container.xml pointing at OEBPS/content.opf,
        // with no such entry written.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write(("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        File book = write(tmp.newFile("book.epub"), bytes.toByteArray());
        TorsaZaApp app = open(book.getPath());
        assertFalse(app.getFrame().viewer.isOpen());
        assertEquals(View.VISIBLE, app.findViewById(R.id.reload).getVisibility());
    }

    @Test
    public void umdComicOpensAsAPictureBook() throws Exception {
        File book = write(tmp.newFile("comic.umd"), PicHtmlFormatsTest.umdComic(png(Color.RED), png(Color.BLUE)));
        TorsaZaApp app = open(book.getPath());
        AndroidKJFileView view = (AndroidKJFileView) app.getFrame().getActiveView();
        assertEquals("comic.umd (1/2)", view.getTitle());
        assertEquals(Color.RED, middle(view));
    }

    @Test
    public void zipSlideShowRunsToTheLastPictureAndStops() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 1; i <= 2; i++) {
                zip.putNextEntry(new ZipEntry("p" + i + ".png"));
                zip.write(png(i == 1 ? Color.RED : Color.BLUE));
            }
        }
        // The archive holds only the two PNGs, red first and blue second.
        File book = write(tmp.newFile("book.zip"), bytes.toByteArray());   // a ZIP without text is a picture book
        TorsaZaApp app = open(book.getPath());
        AndroidKJViewer viewer = app.getFrame().viewer;
        AndroidKJFileView view = (AndroidKJFileView) app.getFrame().getActiveView();
        assertEquals("book.zip (1/2)", view.getTitle());
        // The smallest positive interval, so the show moves on quickly.
        viewer.setting.picSlidePlaySetting.interval = 1;
        assertTrue(app.getFrame().onViewerCmd(108));
        assertFalse(viewer.isNormalMode());
        // Polls for up to 200 × 50 ms (10 s), idling the main looper so the show's posted steps
        // run.
        for (int i = 0; i < 200 && !viewer.isNormalMode(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the show ends after the last picture", viewer.isNormalMode());
        // The show must stop on the last picture without wrapping to the first.
        assertEquals("book.zip (2/2)", view.getTitle());
        assertEquals(Color.BLUE, middle(view));
    }

    @Test
    public void anEpubIsAtItsBeginningOnlyOnItsFirstPage() throws Exception {
        File book = write(tmp.newFile("book.epub"), PicHtmlFormatsTest.epub());
        AndroidKJViewer viewer = open(book.getPath()).getFrame().viewer;
        // isBof must be true only before any page turn.
        assertTrue(viewer.doc.isBof());
        viewer.doc.nextPage();
        assertFalse(viewer.doc.isBof());
    }

    @Test
    public void epubOpensInTheEpubView() throws Exception {
        File book = write(tmp.newFile("book.epub"), PicHtmlFormatsTest.epub());
        TorsaZaApp app = open(book.getPath());
        AndroidKJViewer viewer = app.getFrame().viewer;
        assertEquals(4, viewer.getDocType());
        AndroidEpubView view = (AndroidEpubView) app.getFrame().getActiveView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("第一章", view.getTitle());
        assertTrue(app.getFrame().onViewerCmd(121));   // next chapter
        assertEquals("第二章", view.getTitle());
        // the next book, a picture, replaces it in the same screen
        File dir = tmp.newFolder("comic");
        write(new File(dir, "p1.png"), png(Color.RED));
        // The new book is delivered to the same controller, so app, the same instance, must now
        // show the picture view.
        screen.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.ACTION_VIEW, new File(dir, "p1.png").getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        AndroidKJFileView picView = (AndroidKJFileView) app.getFrame().getActiveView();
        assertEquals("comic (1/1)", picView.getTitle());
        assertEquals(Color.RED, middle(picView));
    }
}
