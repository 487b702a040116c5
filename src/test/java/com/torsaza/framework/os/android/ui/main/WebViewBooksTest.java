/*
 * Opens books in the reading screen the way the launcher does, through the file browser's result,
 * and checks which view shows each type. It also checks how the web view's pages, the menu's
 * chapter buttons, the text layout and the drawn info bar respond. open leaves the built screen in
 * the field screen, which tearDown destroys unless a test has already done so and cleared it. Work
 * the screen posts to the main looper runs only when idle is called, so steps that post work are
 * followed by a call to idle. ShadowSurfaceHost, named in @Config, gives the page view a bitmap
 * surface, which battery reads back under native graphics.
 */
package com.torsaza.framework.os.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torsaza.framework.Await;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.PicHtmlFormatsTest;
import com.torsaza.framework.model.viewer.HtmlDocument;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/** Books on the reading screen by type: HTML and CHM in the web view, EPUB in its view; the page's title and info bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowSurfaceHost.class)
public class WebViewBooksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A test that destroys the screen itself sets this field to null, so tearDown skips it.
     */
    private ActivityController<TorsaZaApp> screen;

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // Creates folders such as chm/sub for nested names; the text is stored as UTF-8.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Chooses path in the file browser of the launcher (result 109) and starts the reading screen it asks for. */
    private TorsaZaApp open(File book) {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        Intent browser = new Intent().setClass(home, OpenFileActivity.class);
        // Request code 109 is the file-browser result the launcher acts on; the result carries the
        // path under OUTPUT_PARAM_OPEN_FILE_PATH.
        home.startActivityForResult(browser, 109);
        shadowOf(home).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra(OpenFileActivity.OUTPUT_PARAM_OPEN_FILE_PATH, book.getPath()));
        // The launcher may start other activities before the reading screen;
        // getNextStartedActivity takes them off in order until one names TorsaZaApp.
        Intent started = shadowOf(home).getNextStartedActivity();
        while (!TorsaZaApp.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(home).getNextStartedActivity();
        }
        screen = Robolectric.buildActivity(TorsaZaApp.class, started).setup();
        idle();
        return screen.get();
    }

    private static WebView web(TorsaZaApp app) {
        // Valid only while an HTML or CHM book is shown, when the active view is the HTML view.
        return ((AndroidKJFileHtmlView) app.getFrame().getActiveView()).getWebview();
    }

    /** The address of the page the web view was sent to (it is then sent scripts that restyle it). */
    private static String url(TorsaZaApp app) {
        return ((HtmlDocument) app.getFrame().viewer.doc).getIKJHtmlFile().getHtmlUrl();
    }

    /** The page the web view was sent to, fetched as the web view fetches it. */
    private static String shown(TorsaZaApp app) throws IOException {
        String url = url(app);
        try (InputStream in = new URL(url.replace("localhost", "127.0.0.1")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A link tapped in the web view: the web view asks its client before it loads the address. */
    private static void follow(TorsaZaApp app, String url) {
        // True means the app handles the address itself instead of letting the web view load it;
        // idle then lets the loading it posts run.
        assertTrue(shadowOf(web(app)).getWebViewClient().shouldOverrideUrlLoading(web(app), url));
        idle();
    }

    @Test
    public void anHtmlBookOpensInTheWebViewAndItsLinksGoBackAndForward() throws Exception {
        File a = write("a.htm", "<p>page a <a href=\"b.htm\">b</a></p>");
        File b = write("b.htm", "<p>page b</p>");
        TorsaZaApp app = open(a);
        AndroidKJViewer viewer = app.getFrame().viewer;
        // The viewer reports type 2 for this HTML book, as it does for the CHM below.
        assertEquals(2, viewer.getDocType());
        assertEquals("file://" + a.getPath(), url(app));
        follow(app, "file://" + b.getPath());
        // After following a link the address has three slashes after "file:", not the two of the
        // first page; back and forward each restore their own form.
        assertEquals("file:///" + b.getPath(), url(app));
        assertTrue(app.getFrame().onViewerCmd(124));   // back
        assertEquals("file://" + a.getPath(), url(app));
        assertTrue(app.getFrame().onViewerCmd(123));   // forward
        assertEquals("file:///" + b.getPath(), url(app));
    }

    @Test
    public void aChmOpensInTheWebViewFollowsALinkAndTheBarsNextChapterOpensItsNextTopic() throws Exception {
        // A CHM project: the [OPTIONS] section names the output file, the contents file and the
        // default topic, and [FILES] lists the two topics in order.
        write("chm/book.hhp", "[OPTIONS]\r\nCompiled file=book.chm\r\nContents file=toc.hhc\r\nDefault topic=ch1.htm\r\n"
                + "Title=Test\r\n\r\n[FILES]\r\nch1.htm\r\nsub/ch2.htm\r\n");
        write("chm/ch1.htm", "<html><body><p>chapter one <a href=\"sub/ch2.htm\">two</a></p></body></html>");
        write("chm/sub/ch2.htm", "<html><body><p>chapter two</p></body></html>");
        write("chm/toc.hhc", "<HTML><BODY><UL>"
                + "<LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"One\"><param name=\"Local\" value=\"ch1.htm\"></OBJECT>"
                + "<LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"Two\"><param name=\"Local\" value=\"sub/ch2.htm\"></OBJECT>"
                + "</UL></BODY></HTML>");
        File dir = new File(tmp.getRoot(), "chm");
        // chmcmd compiles the project into book.chm in the same folder. Its output, with errors
        // merged in, is read to the end before waitFor so that a full pipe cannot stall the
        // process, and exit code 0 is required.
        Process p = new ProcessBuilder("chmcmd", "book.hhp").directory(dir).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        TorsaZaApp app = open(new File(dir, "book.chm"));
        assertEquals(2, app.getFrame().viewer.getDocType());
        String one = url(app);
        // A CHM is served over HTTP on localhost, on a port starting with 200, rather than as a
        // file.
        assertTrue(one, one.startsWith("http://localhost:200"));
        assertTrue(shown(app).contains("chapter one"));
        // The link to the second topic is built from the first topic's address.
        follow(app, one.replace("ch1.htm", "sub/ch2.htm"));
        assertTrue(shown(app).contains("chapter two"));
        assertTrue(app.getFrame().onViewerCmd(124));   // back
        assertEquals(one, url(app));
        // the menu's bar: next chapter
        app.getFrame().showOptionsMenu(13);
        // Next chapter moves on to the topic after ch1.htm, which is the second chapter.
        app.getFrame().getReaderMenu().getBottomBar().findViewById(R.id.kr_btn_next_page).performClick();
        idle();
        assertTrue(shown(app).contains("chapter two"));
        // and its previous chapter goes back a topic
        app.getFrame().getReaderMenu().getBottomBar().findViewById(R.id.kr_btn_pre_page).performClick();
        idle();
        assertTrue(shown(app).contains("chapter one"));

        // closing the screen closes the book and its server
        screen.pause().stop().destroy();
        screen = null;
        try {
            // Once the screen is destroyed, a connection to the first topic's address must fail.
            // The AssertionError is not an IOException, so it escapes the catch if the server
            // still answers.
            new URL(one).openStream().close();
            throw new AssertionError("the server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void anEpubOpensInTheEpubViewUnderItsOwnTitle() throws Exception {
        // A text book is opened and closed first, so the title checked below has to come from the
        // EPUB and not from the book before it.
        open(write("before.txt", "Line one of the book before.\r\n"));
        screen.pause().stop().destroy();
        File book = new File(tmp.getRoot(), "book.epub");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(PicHtmlFormatsTest.epub());
        }
        TorsaZaApp app = open(book);
        // Type 4 together with AndroidEpubView shows the EPUB is not sent to the web view.
        assertEquals(4, app.getFrame().viewer.getDocType());
        assertTrue(app.getFrame().getActiveView() instanceof AndroidEpubView);
        app.getFrame().showOptionsMenu(13);
        TextView title = (TextView) app.findViewById(R.id.title);
        // the book is read on its own thread
        assertTrue(title.getText().toString(), Await.until(5000, () -> "第一章".equals(title.getText().toString())));
        // the bar's next and previous chapter
        AndroidEpubView view = (AndroidEpubView) app.getFrame().getActiveView();
        View bar = app.getFrame().getReaderMenu().getBottomBar();
        bar.findViewById(R.id.kr_btn_next_page).performClick();
        // Each bar button moves the reader's current contents entry by one, which is checked on
        // epubReader right after the click.
        assertEquals("第二章", view.epubReader.getCurrentTOCElement().getText());
        bar.findViewById(R.id.kr_btn_pre_page).performClick();
        assertEquals("第一章", view.epubReader.getCurrentTOCElement().getText());
    }

    @Test
    public void aTxtHeadingStaysOnItsOwnLine() throws Exception {
        TorsaZaApp app = open(write("heading.txt", "第1章 山中\r\n从前有座山\r\n"));
        TextDocument doc = (TextDocument) app.getFrame().viewer.doc;
        // The first line of the laid-out page is taken from its char array up to size and trimmed;
        // it holds the heading alone, because the text after the heading starts a new line.
        assertEquals("第1章 山中", new String(doc.getPage().lines.get(0).text, 0, doc.getPage().lines.get(0).size).trim());
    }

    /** The pixels of the battery at the right end of the info bar, as the page was last drawn. */
    private static int[] battery(TorsaZaApp app) {
        // Shadow.extract finds the ShadowSurfaceHost of the active page view, whose bitmap holds
        // the last frame posted.
        Bitmap page = ((ShadowSurfaceHost) Shadow.extract(app.getFrame().getActiveView())).getSurface();
        Rect rc = app.getFrame().viewer.setting.getTextArea(true);
        InfoArea info = app.getFrame().viewer.setting.infoArea;
        // The block read is infoFontSize*2 wide and as tall as the info area, at the bottom right
        // of the text area. With a font size of 12 and a height of 20, it is 24 by 20 pixels, read
        // from x = right - 24, y = bottom - 20 with a row stride of 24.
        int[] px = new int[info.infoFontSize * 2 * info.height()];
        page.getPixels(px, 0, info.infoFontSize * 2, rc.right - info.infoFontSize * 2, rc.bottom - info.height(), info.infoFontSize * 2, info.height());
        return px;
    }

    @Test
    public void theInfoBarShowsTheBatteryLevelTheDeviceReports() throws Exception {
        // The broadcast is sticky, so the screen receives it when it registers for battery changes
        // on opening; a level of 21 on a scale of 50 gives 42 percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        TorsaZaApp app = open(write("battery.txt", "Line one.\r\n"));
        assertEquals(42, app.getFrame().viewer.setting.infoArea.getBatteryLifePercent());
        int[] shown = battery(app);
        // A new level of 15 of 50, or 30 percent, is delivered once idle runs; the battery pixels
        // must then differ from those drawn at 42.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        assertEquals(30, app.getFrame().viewer.setting.infoArea.getBatteryLifePercent());
        assertFalse("the info bar is drawn again", Arrays.equals(shown, battery(app)));
    }
}
