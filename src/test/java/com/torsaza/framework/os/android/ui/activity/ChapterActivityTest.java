/*
 * Drives the reader's contents screen end to end under Robolectric. A book is written into the
 * app's files directory and opened in TorsaZaApp through an ACTION_VIEW intent that carries its
 * path. The screen the reader starts for result is then built from the recorded intent. Each test
 * lays that screen out, taps a row, and hands the finished screen's result code and intent back to
 * the reader with receiveResult, then checks the text of the reader's current bookmark. The order
 * matters: started() reads the next recorded start, so showChapters or a viewer command must come
 * before it, and returnResult requires the screen to be finishing.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewBookmarkPage;
import com.torsaza.framework.os.android.ui.uicontrols.BookMultiList;
import com.torsaza.framework.os.android.util.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's table of contents and bookmarks (ChapterAcitvity) and its inner file list
 * (InnerFileActivity): opened from the reading screen, their choice comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterActivityTest {

    private static File write(String name, byte[] data) throws Exception {
        // The name is resolved under the app's files directory and missing parent folders are
        // created first, so names such as toc/novel.txt work; an existing file is overwritten.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** A UTF-8 text with three chapters headed 第N章, each long enough for pages of its own. */
    private static File textBook(String name) throws Exception {
        // Builds three chapters, each one heading line followed by 80 identical body lines, which
        // gives 3 × 81 = 243 lines in all.
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append("\n");
            for (int i = 0; i < 80; i++) {
                sb.append("这是正文，一行一行地写下去。\n");
            }
        }
        // A U+FEFF byte order mark is prepended before the text is encoded as UTF-8.
        return write(name, ("\uFEFF" + sb).getBytes(StandardCharsets.UTF_8));
    }

    private static TorsaZaApp openReader(File book) {
        // The path goes into an extra whose key is the action string Intent.ACTION_VIEW itself,
        // not into the intent's data.
        Intent open = new Intent(Intent.ACTION_VIEW).putExtra(Intent.ACTION_VIEW, book.getPath());
        TorsaZaApp reader = Robolectric.buildActivity(TorsaZaApp.class, open).setup().get();
        // setup() runs create, start and resume; idling the main looper then runs the tasks left
        // queued before the test checks that the viewer has the book open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frame(reader).viewer.isOpen());
        return reader;
    }

    private static AndroidKJFileViewFrame frame(TorsaZaApp reader) {
        // The frame is reached through findViewById with R.string.app_name, a string resource id
        // used here as the frame's view id.
        return (AndroidKJFileViewFrame) reader.findViewById(R.string.app_name);
    }

    /** Starts the screen the reader asked for, with the reader's intent. */
    private static <T extends Activity> ShadowActivity.IntentForResult started(TorsaZaApp reader, int requestCode) {
        // Takes only the next start-for-result recorded on the reader's shadow and consumes it, so
        // each call must follow exactly one start by the reader.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Lays the screen out (the pager builds its pages then) and runs what is posted. */
    private static void layout(Activity act) {
        // Exact 480x800 specs give every view a definite size; the idle that follows runs the work
        // posted during layout.
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(ListView lv, int textId) {
        List<String> rows = new ArrayList<String>();
        // getView with a null convertView inflates a fresh row for every position, so rows outside
        // the visible area are read too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static void click(ListView lv, int i) {
        // Passes a freshly built row as the clicked view and i as both position and id to the
        // list's item click listener.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** Hands the finished screen's result to the reader, as the system does. */
    private static void returnResult(TorsaZaApp reader, ShadowActivity.IntentForResult started, Activity act) {
        // A screen that set its result but did not finish fails here. The reader receives its own
        // original intent plus the screen's result code and intent, the same data onActivityResult
        // gets.
        assertTrue(act.isFinishing());
        shadowOf(reader).receiveResult(started.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    }

    private static String pageText(TorsaZaApp reader) {
        // Reads the trimmed text of the document's current bookmark; the tests compare its start
        // with an expected heading.
        return frame(reader).viewer.doc.getBookmark().content.toString().trim();
    }

    @Test
    public void textBookChaptersAreFoundListedAndChosenOneIsShown() throws Exception {
        TorsaZaApp reader = openReader(textBook("toc/novel.txt"));
        assertTrue(frame(reader).showChapters(false));
        ShadowActivity.IntentForResult started = started(reader, AndroidKJFileViewFrame.REQUEST_CHAPTER);

        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        layout(toc);
        ListView lv = toc.findViewById(R.id.lv_chapter_list);
        // the chapters are looked for on a worker thread
        for (int i = 0; i < 100 && lv.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = texts(lv, R.id.tv_chapter_name);
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("第2章 标题2"));

        click(lv, 1);
        returnResult(reader, started, toc);
        // Once the result has been handled, the shared ApplicationInfo.doc field is expected to be
        // cleared.
        assertNull(ApplicationInfo.doc);
        assertTrue(pageText(reader), pageText(reader).startsWith("第2章 标题2"));
        // kept with the book: the reader's next-chapter command now goes to chapter 3
        assertTrue(frame(reader).onViewerCmd(121));
        assertTrue(pageText(reader), pageText(reader).startsWith("第3章 标题3"));
        // and the bottom bar's previous chapter back to chapter 2
        frame(reader).showOptionsMenu(13);
        frame(reader).getReaderMenu().getBottomBar().findViewById(R.id.kr_btn_pre_page).performClick();
        assertTrue(pageText(reader), pageText(reader).startsWith("第2章 标题2"));
    }

    @Test
    public void aReaderClosedUnderItsContentsLeavesTheContentsOnTheScreenStack() throws Exception {
        TorsaZaApp reader = openReader(textBook("toc/stack.txt"));
        frame(reader).showChapters(false);
        // Only the contents screen is built here; its result is never handed back.
        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started(reader, AndroidKJFileViewFrame.REQUEST_CHAPTER).intent).setup().get();
        // Finishing the reader while the contents screen is above it must leave the contents
        // screen as ActivityStack's current activity.
        reader.finish();
        assertSame(toc, ActivityStack.getInstance().currentActivity());
    }

    @Test
    public void bookmarkAddedListedChosenDeletedAndKept() throws Exception {
        File book = textBook("toc/marks.txt");
        TorsaZaApp reader = openReader(book);
        // Jumping to the middle makes the bookmark fall on text that differs from the book's
        // start, so the later jump back can be observed.
        frame(reader).viewer.jumpToPercentage(0.5f);
        String here = pageText(reader);
        frame(reader).showChapters(false);
        ShadowActivity.IntentForResult started = started(reader, AndroidKJFileViewFrame.REQUEST_CHAPTER);
        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        layout(toc);
        // Tapping text2 brings up the bookmark page before its views are used.
        toc.findViewById(R.id.text2).performClick();
        // no bookmark yet: a tap on the empty page adds one at the page being read
        toc.findViewById(R.id.rl_no_mark).performClick();
        ListView marks = toc.findViewById(R.id.lv_mark_list);
        List<String> rows = texts(marks, R.id.tv_bookmark_content);
        assertEquals(1, rows.size());
        assertTrue(here.startsWith(rows.get(0).trim()));   // the row keeps the paragraph's indent
        toc.finish();

        // after a restart of the reader the bookmark is still there; choosing it jumps back
        reader.finish();
        reader = openReader(book);
        // Reopening at 0% puts the reading position away from the bookmark, so the equality check
        // after the choice proves the jump.
        frame(reader).viewer.jumpToPercentage(0f);
        frame(reader).showChapters(false);
        started = started(reader, AndroidKJFileViewFrame.REQUEST_CHAPTER);
        toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        layout(toc);
        toc.findViewById(R.id.text2).performClick();
        marks = toc.findViewById(R.id.lv_mark_list);
        assertEquals(1, marks.getAdapter().getCount());
        click(marks, 0);
        returnResult(reader, started, toc);
        assertEquals(here, pageText(reader));

        // a long press deletes it
        frame(reader).showChapters(false);
        // This third contents screen gets no result handed back, which is why ApplicationInfo.doc
        // is still set at the end of the test.
        toc = Robolectric.buildActivity(ChapterAcitvity.class, started(reader, AndroidKJFileViewFrame.REQUEST_CHAPTER).intent).setup().get();
        layout(toc);
        marks = toc.findViewById(R.id.lv_mark_list);
        // The long press is sent straight to the listener with a null view at position 0.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        // The menu opened by the long press is the latest dialog; tapping tv_delete removes the
        // mark, the empty-page view is visible again and the document's list is empty.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tv_delete).performClick();
        assertEquals(View.VISIBLE, toc.findViewById(R.id.rl_no_mark).getVisibility());
        assertEquals(0, ApplicationInfo.doc.getBookmarks().size());
    }

    @Test
    public void zipInnerFilesListedAndChosenOneOpens() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes two entries, a.txt and b.txt, each a BOM-prefixed line that names its own entry,
        // so the page text tells which entry is open.
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            String[] names = {"a.txt", "b.txt"};
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write(("\uFEFF文件" + n + "的正文。\n").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        TorsaZaApp reader = openReader(write("toc/two.zip", bytes.toByteArray()));
        // Opening the archive shows the first entry, a.txt, without any choice being made.
        assertTrue(pageText(reader), pageText(reader).startsWith("文件a.txt"));
        // command 130: the inner files of a composite book
        assertTrue(frame(reader).onViewerCmd(130));
        ShadowActivity.IntentForResult started = started(reader, AndroidKJFileViewFrame.REQUEST_INNER_FILE);

        InnerFileActivity list = Robolectric.buildActivity(InnerFileActivity.class, started.intent).setup().get();
        // The shelf is read straight from the activity's field; two entries give two items.
        BookMultiList shelf = list.shelf;
        assertEquals(2, shelf.getListItemCount());
        // The rows live in the refreshable view inside the shelf's book list; position 1 is b.txt.
        ListView lv = shelf.getBookList().getListView().getRefreshableView();
        click(lv, 1);
        returnResult(reader, started, list);
        assertTrue(pageText(reader), pageText(reader).startsWith("文件b.txt"));
    }
    @Test
    public void chmTreeOpensNodeAndChosenTopicOpens() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "toc/chm");
        // The project names book.chm as output, toc.hhc as the contents and ch1.htm as the default
        // topic, and lists both topics under [FILES]; lines end with CRLF.
        write("toc/chm/book.hhp", ("[OPTIONS]\r\nCompiled file=book.chm\r\nContents file=toc.hhc\r\nDefault topic=ch1.htm\r\n"
                + "Language=0x804\r\nTitle=Test\r\n\r\n[FILES]\r\nch1.htm\r\nsub/ch2.htm\r\n").getBytes(StandardCharsets.US_ASCII));
        write("toc/chm/ch1.htm", "<html><body><p>Part one</p></body></html>".getBytes(StandardCharsets.US_ASCII));
        write("toc/chm/sub/ch2.htm", "<html><body><p>Topic two</p></body></html>".getBytes(StandardCharsets.US_ASCII));
        // The contents nest Two (sub/ch2.htm) under Part (ch1.htm), so the tree starts as one
        // closed node with one child.
        write("toc/chm/toc.hhc", ("<HTML><BODY><OBJECT type=\"text/site properties\"></OBJECT><UL>"
                + "<LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"Part\"><param name=\"Local\" value=\"ch1.htm\"></OBJECT>"
                + "<UL><LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"Two\"><param name=\"Local\" value=\"sub/ch2.htm\"></OBJECT></UL>"
                + "</UL></BODY></HTML>").getBytes(StandardCharsets.US_ASCII));
        // Compiles the CHM by running the external chmcmd tool in dir; the test needs chmcmd on
        // the PATH and fails unless it exits with 0.
        Process p = new ProcessBuilder("chmcmd", "book.hhp").directory(dir).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so a full pipe cannot block the
        // process.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        TorsaZaApp reader = openReader(new File(dir, "book.chm"));
        // a CHM opens in the web view: the bookmark of its page is the topic's title
        assertEquals("Part", pageText(reader));

        frame(reader).showChapters(false);
        ShadowActivity.IntentForResult started = started(reader, AndroidKJFileViewFrame.REQUEST_CHAPTER);
        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        layout(toc);
        ListView lv = toc.findViewById(R.id.list);
        // the tree shows the closed node; a tap opens it and shows its topic
        assertEquals("[Part]", texts(lv, R.id.title).toString());
        // Clicking row 0 expands Part, which grows the list to two titles; row 1 is then the child
        // topic.
        click(lv, 0);
        assertEquals("[Part, Two]", texts(lv, R.id.title).toString());
        click(lv, 1);
        returnResult(reader, started, toc);
        assertEquals("Two", pageText(reader));
    }

    /** An EPUB without contents has only the bookmark page (index 0); the bookmark chosen there still counts. */
    @Test
    public void bookmarkChosenWhenThereIsNoChapterPage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A minimal EPUB: the mimetype entry, a container that points at content.opf, and a
        // package whose spine holds one XHTML file with an empty body.
        String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/>"
                        + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/></spine></package>"},
                {"c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body></body></html>"}};
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String[] e : entries) {
                z.putNextEntry(new ZipEntry(e[0]));
                z.write(e[1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        TorsaZaApp reader = openReader(write("toc/plain.epub", bytes.toByteArray()));
        // an empty book has no page to mark, so the bookmark is kept through the document
        frame(reader).viewer.doc.addBookmark(new BookmarkWithContent(0, "开头"), false);
        // The bookmark is saved before the contents screen is started, so it is in place when the
        // screen lists marks.
        frame(reader).viewer.doc.saveBookmarks(false);
        frame(reader).showChapters(false);
        ShadowActivity.IntentForResult started = started(reader, AndroidKJFileViewFrame.REQUEST_CHAPTER);
        ChapterAcitvity toc = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        layout(toc);
        ListView marks = toc.findViewById(R.id.lv_mark_list);
        // With no chapter page, the mark list is used without tapping text2. Row 0 is clicked and
        // the screen's own result is checked directly: MARK_OK, with the chosen
        // BookmarkWithContent under OP_CHOOSE.
        click(marks, 0);
        assertEquals(NewBookmarkPage.MARK_OK, shadowOf(toc).getResultCode());
        assertTrue(shadowOf(toc).getResultIntent().getSerializableExtra("OP_CHOOSE") instanceof BookmarkWithContent);
    }
}
