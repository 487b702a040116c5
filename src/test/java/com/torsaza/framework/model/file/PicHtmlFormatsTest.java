/*
 * Writes picture folders, ZIP/CBZ and RAR/CBR archives, UMD comics, HTML pages, CHM and EPUB books
 * to a temporary folder. It then opens them through KJFileFactory's picture or HTML factories.
 * Picture tests walk every picture and decode it; each PNG's width tells which picture it is, so
 * the walk's output shows the order. HTML tests fetch getHtmlUrl over HTTP and check the page
 * text. CHM and EPUB pages come from a localhost server that each opened book owns and that stops
 * answering once the book is closed. The last file opened is kept in a field so tearDown closes it
 * even when an assertion fails.
 */
package com.torsaza.framework.model.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsaza.framework.model.file.format.html.IKJHtmlFile;
import com.torsaza.framework.model.file.format.html.KJHtmlFileEPub;
import com.torsaza.framework.model.file.format.pic.IKJPicData;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;
import com.torsaza.framework.os.android.model.ApplicationInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picture books and books for the web view, opened through KJFileFactory as PicDocument and HtmlDocument do. */
@RunWith(RobolectricTestRunner.class)
public class PicHtmlFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openPic and openHtml; tearDown closes whatever they hold.
     */
    private IKJPicFile pic;
    private IKJHtmlFile html;

    @Before
    public void setUp() {
        ApplicationInfo.loadConfig(RuntimeEnvironment.getApplication());   // the unpack cache of RAR pictures
    }

    @After
    public void tearDown() {
        // Only the file last stored in each field is closed here; a test that opens several closes
        // the others itself.
        if (pic != null) pic.close();
        if (html != null) html.close();
    }

    /** A PNG of the given width, 1 pixel high: the width tells the pictures apart once decoded. */
    static byte[] png(int width) throws IOException {
        // The picture content is all one colour; only the width carries information. png(3)
        // decodes to a bitmap 3 wide.
        BufferedImage img = new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A UMD picture document (type 2): header, title, one 0x0E section holding the pictures, end. */
    public static byte[] umdComic(byte[]... pictures) {
        // Every "#" record's length byte counts the whole record, "#" included. The header record
        // is 1+2+1+1+1+2 = 8 bytes, and the title record is 5 + t.length. Each picture's "$" block
        // declares 9 + p.length, which covers its own 1+4+4 header bytes.
        byte[] t = "漫画".getBytes(StandardCharsets.UTF_16LE);
        TestBooks.Out o = new TestBooks.Out().u32(0xde9a9b89).u8('#').u16(1).u8(0).u8(8).u8(2).u16(0x1234);
        o.u8('#').u16(0x02).u8(0).u8(5 + t.length).bytes(t);
        // The 0x0E section record is 6 bytes.
        o.u8('#').u16(0x0E).u8(0).u8(6).u8(1);
        for (byte[] p : pictures) {
            // Each picture block is followed by a 9-byte 0x0A record.
            o.u8('$').u32(0x4000).u32(9 + p.length).bytes(p);
            o.u8('#').u16(0x0A).u8(0).u8(9).u32(0x5000);
        }
        // The closing 0x0C record is also 9 bytes.
        o.u8('#').u16(0x0C).u8(1).u8(9).u32(0);
        return o.get();
    }

    /** Opens the path the way PicDocument.openPicDocument does (a composite path with a folder part opens as "DIR"). */
    private IKJPicFile openPic(String ext, String path) {
        // A path ending in "|name" starts the book at that inner file. The extension chooses the
        // reader.
        pic = KJFileFactory.createKJPicFile(ext);
        assertTrue(path, pic.open(path));
        return pic;
    }

    private static int decodedWidth(IKJPicData data) {
        // Pictures kept in memory are decoded from their bytes, and the others from the file on
        // disk.
        Bitmap bmp = data.isMemPic() ? BitmapFactory.decodeByteArray(data.getMemPicData(), 0, data.getMemPicData().length)
                : BitmapFactory.decodeFile(data.getFullPath());
        return bmp.getWidth();
    }

    /** Steps through every picture with getNextInnerFile/openInnerFile; returns "name:width;..." */
    private static String walk(IKJPicFile file) {
        // Only the first step may report isFirstInnerFile, which is checked by whether anything
        // has been appended yet. The loop ends when getNextInnerFile returns null, and the last
        // picture must then report isLastInnerFile. Three pictures of widths 1, 2 and 3 give
        // "p1.png:1;p2.png:2;p3.png:3;".
        StringBuilder sb = new StringBuilder();
        while (true) {
            assertEquals(sb.length() == 0, file.isFirstInnerFile());
            sb.append(file.getCurOpenInnerFile().title).append(':').append(decodedWidth(file.getPicData())).append(';');
            InnerFileInfo next = file.getNextInnerFile();
            if (next == null) break;
            assertTrue(next.innerFilePath, file.openInnerFile(next.innerFilePath));
        }
        assertTrue(file.isLastInnerFile());
        return sb.toString();
    }

    @Test
    public void folderOfPicturesOpensAtThePictureChosen() throws Exception {
        // The pictures are written out of name order, with a text file among them that must not be
        // counted.
        File dir = tmp.newFolder("comic");
        TestBooks.write(dir, "p2.png", png(2));
        TestBooks.write(dir, "p1.png", png(1));
        TestBooks.write(dir, "p3.png", png(3));
        TestBooks.write(dir, "notes.txt", "x".getBytes(StandardCharsets.US_ASCII));

        IKJPicFile file = openPic("DIR", dir.getPath() + "|p2.png");
        assertEquals("DIR", file.getFormatName());
        assertTrue(file.isPicDir());
        assertEquals(3, file.getPicCount());
        // Positions count from 0 in name order, so p2.png, the second picture, is at 1.
        assertEquals(1, file.getPicPos());
        assertEquals(2, decodedWidth(file.getPicData()));
        assertEquals(dir.getPath() + "|p2.png", file.getFilePath());
        assertEquals(new File(dir, "p2.png").getPath(), ((com.torsaza.framework.model.file.format.pic.KJPicDir) file).getCurFilePath());
        // Stepping back to p1.png makes walk start at the first picture.
        assertTrue(file.openInnerFile(file.getPrevInnerFile().innerFilePath));
        assertEquals("p1.png:1;p2.png:2;p3.png:3;", walk(file));
        // The walk ended on p3.png; opening a non-picture fails and leaves the position at 2.
        assertFalse(file.openInnerFile("notes.txt"));
        assertEquals(2, file.getPicPos());
    }

    @Test
    public void zipAndCbzGivePicturesInNameOrder() throws Exception {
        // The pictures sit in folder b and are stored out of order beside a text file. Three of
        // the four entries count, and titles drop the folder.
        byte[] zip = TestBooks.zip(new String[] {"b/02.png", "b/01.png", "readme.txt", "b/10.png"},
                new byte[][] {png(2), png(1), "x".getBytes(StandardCharsets.US_ASCII), png(10)});
        for (String ext : new String[] {"zip", "cbz"}) {
            File f = TestBooks.write(tmp.getRoot(), "book." + ext, zip);
            IKJPicFile file = openPic(ext, f.getPath());
            assertEquals(ext.toUpperCase(), file.getFormatName());
            assertEquals(3, file.getPicCount());
            // ZIP pictures are handed over as bytes in memory, not as files.
            assertTrue(file.getPicData().isMemPic());
            assertEquals("01.png:1;02.png:2;10.png:10;", walk(file));
            // After the walk the book's path points at the last picture, inner folder included.
            assertEquals(f.getPath() + "|b/10.png", file.getFilePath());
            file.close();
        }
    }

    @Test
    public void rarAndCbrGivePicturesInNameOrder() throws Exception {
        // Two pictures stored in reverse name order, plus a text entry that is skipped.
        byte[] rar = TestBooks.rar(new String[] {"p2.png", "p1.png", "a.txt"}, new byte[][] {png(2), png(1), {'x'}});
        for (String ext : new String[] {"rar", "cbr"}) {
            File f = TestBooks.write(tmp.getRoot(), "book." + ext, rar);
            IKJPicFile file = openPic(ext, f.getPath());
            assertEquals(ext.toUpperCase(), file.getFormatName());
            assertEquals(2, file.getPicCount());
            assertEquals("p1.png:1;p2.png:2;", walk(file));
            file.close();
        }
    }

    @Test
    public void umdComicGivesItsPictures() throws Exception {
        // The three pictures are titled PIC1 to PIC3 in the order they are stored.
        File f = TestBooks.write(tmp.getRoot(), "comic.umd", umdComic(png(1), png(2), png(3)));
        IKJPicFile file = openPic("umd", f.getPath());
        assertEquals("UMD", file.getFormatName());
        assertTrue(file.isComic());
        assertEquals(3, file.getPicCount());
        assertEquals("PIC1:1;PIC2:2;PIC3:3;", walk(file));
        // a UMD text book is no picture book
        File txt = TestBooks.write(tmp.getRoot(), "text.umd", TestBooks.umd("书", new String[] {"一"}, new String[] {"正文"}));
        // A UMD built by TestBooks.umd holds text, and opening it as pictures fails.
        assertFalse(KJFileFactory.createKJPicFile("umd").open(txt.getPath()));
    }

    // ---- books for the web view

    private static byte[] fetch(String url) throws IOException {
        // A status other than 200 comes back as "HTTP <code>" instead of an exception, so a 404
        // can be compared as a string. A refused connection still throws IOException, which the
        // EPUB test relies on after close.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (c.getResponseCode() != 200) return ("HTTP " + c.getResponseCode()).getBytes(StandardCharsets.US_ASCII);
            InputStream in = c.getInputStream();
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    private static String get(String url) throws IOException {
        return new String(fetch(url), StandardCharsets.UTF_8);
    }

    private IKJHtmlFile openHtml(String path) {
        // Chosen by the extension of the path's file part. The file is kept in html so tearDown
        // closes it.
        html = KJFileFactory.createKJHtmlFile(FileInfo.getFileExeName(KJFileUrl.parse(path).filePath));
        assertTrue(path, html.open(path));
        return html;
    }

    @Test
    public void htmlPageOpensAsAFileUrl() throws Exception {
        File page = TestBooks.write(tmp.getRoot(), "page.htm", "<p>页</p>".getBytes(StandardCharsets.UTF_8));
        IKJHtmlFile file = openHtml(page.getPath());
        assertEquals("HTM", file.getFormatName());
        assertEquals("file://" + page.getPath(), file.getHtmlUrl());
        assertFalse(file.isCompositeFile());
        assertFalse(file.openInnerFile(new File(tmp.getRoot(), "missing.htm").getPath()));
    }

    @Test
    public void chmPagesAreServedFromLocalhost() throws Exception {
        File dir = tmp.newFolder("chm");
        // The project lists the pages, the table of contents and the default topic ch1.htm for
        // chmcmd to compile.
        TestBooks.write(dir, "book.hhp", ("[OPTIONS]\r\nCompiled file=book.chm\r\nContents file=toc.hhc\r\nDefault topic=ch1.htm\r\n"
                + "Language=0x804\r\nTitle=Test\r\n\r\n[FILES]\r\nch1.htm\r\nsub/ch2.htm\r\nsub/pic.png\r\n").getBytes(StandardCharsets.US_ASCII));
        TestBooks.write(dir, "ch1.htm", "<html><body><p>chapter one</p></body></html>".getBytes(StandardCharsets.US_ASCII));
        TestBooks.write(dir, "sub/ch2.htm", "<html><body><p>chapter two</p><img src=\"pic.png\"></body></html>".getBytes(StandardCharsets.US_ASCII));
        TestBooks.write(dir, "sub/pic.png", png(4));
        TestBooks.write(dir, "toc.hhc", ("<HTML><BODY><UL>"
                + "<LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"One\"><param name=\"Local\" value=\"ch1.htm\"></OBJECT>"
                + "<LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"Two\"><param name=\"Local\" value=\"sub/ch2.htm\"></OBJECT>"
                + "</UL></BODY></HTML>").getBytes(StandardCharsets.US_ASCII));
        // The external chmcmd tool compiles book.chm in the folder. Its output is read to the end
        // before waitFor so it cannot stall on a full pipe, and it must exit with 0.
        Process p = new ProcessBuilder("chmcmd", "book.hhp").directory(dir).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        IKJHtmlFile file = openHtml(new File(dir, "book.chm").getPath());
        assertEquals("CHM", file.getFormatName());
        String url = file.getHtmlUrl();
        assertTrue(url, url.matches("http://localhost:200\\d/-?\\d+/ch1\\.htm"));
        assertTrue(get(url.replace("localhost", "127.0.0.1")).contains("chapter one"));
        assertTrue(file.isFirstInnerFile());

        assertTrue(file.openInnerFile(file.getNextInnerFile().innerFilePath));   // next chapter
        String url2 = file.getHtmlUrl();
        assertTrue(url2, url2.endsWith("/sub/ch2.htm"));
        assertTrue(get(url2).contains("chapter two"));
        // pic.png is requested from the same folder as sub/ch2.htm, where the page's relative img
        // link points.
        assertArrayEquals("the picture beside it", png(4), fetch(url2.replace("ch2.htm", "pic.png")));
        // A page not in the book gives status 404.
        assertEquals("HTTP 404", get(url2.replace("ch2.htm", "none.htm")));
        assertTrue(file.isLastInnerFile());
        assertTrue(file.openInnerFile(file.getPrevInnerFile().innerFilePath));   // previous chapter
        assertTrue(get(file.getHtmlUrl()).contains("chapter one"));

        // a second book gets its own server; the first keeps answering on its own port
        IKJHtmlFile first = file;
        // The first book is kept in a local variable and closed at the end, and tearDown closes
        // the second.
        html = null;
        IKJHtmlFile second = openHtml(new File(dir, "book.chm").getPath());
        // The two servers differ, so their URLs differ too.
        assertNotEquals(first.getHtmlUrl(), second.getHtmlUrl());
        assertTrue(get(first.getHtmlUrl()).contains("chapter one"));
        first.close();
    }

    @Test
    public void epubPagesAreServedFromLocalhost() throws Exception {
        File f = TestBooks.write(tmp.getRoot(), "book.epub", epub());
        IKJHtmlFile file = openHtml(f.getPath());
        assertEquals("EPUB", file.getFormatName());
        assertEquals(2, file.getInnerFiles().size());
        // Chapter titles are taken from the NCX labels.
        assertEquals("第一章", file.getAllChapters().get(0).title);
        String url = file.getHtmlUrl();
        assertTrue(url, url.matches("http://localhost:200\\d/-?\\d+/OEBPS/text/c1\\.xhtml"));
        assertTrue(get(url).contains("第一章正文"));

        assertTrue(file.openInnerFile(file.getNextInnerFile().innerFilePath));
        assertTrue(get(file.getHtmlUrl()).contains("第二章正文"));
        assertTrue(file.isLastInnerFile());
        // There is no next file past the last one.
        assertNull(file.getNextInnerFile());
        assertTrue(file.openInnerFile(file.getPrevInnerFile().innerFilePath));
        assertTrue(get(file.getHtmlUrl()).contains("第一章正文"));

        // After close, the first page's URL must fail to connect; any answer, even an error
        // status, fails the test.
        file.close();
        assertFalse(file.isOpen());
        try {
            get(url);
            throw new AssertionError("server still answers after close");
        } catch (IOException expected) {
        }
    }

    @Test
    public void anEpubsShelfCoverIsThePictureOfItsCoverPageInASubfolder() throws Exception {
        // One spine page with no NCX, whose image is linked relative to OEBPS/text.
        String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/>"
                + "<manifest><item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/></spine></package>";
        String container = "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
        byte[] cover = png(3);
        File f = TestBooks.write(tmp.getRoot(), "book.epub", TestBooks.zip(
                new String[] {"mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/text/c1.xhtml", "OEBPS/images/cover.png"},
                new byte[][] {"application/epub+zip".getBytes(StandardCharsets.US_ASCII), container.getBytes(StandardCharsets.UTF_8),
                        opf.getBytes(StandardCharsets.UTF_8),
                        "<html><body><img src=\"../images/cover.png\"/></body></html>".getBytes(StandardCharsets.UTF_8), cover}));
        // as the bookshelf asks for an EPUB's cover
        assertArrayEquals(cover, KJHtmlFileEPub.getFaceBook(f.getPath()));
    }

    /**
     * Builds a two-chapter EPUB whose NCX has both navPoints at the same level, unlike the nested
     * one in CompositeTextFormatsTest.
     */
    public static byte[] epub() throws IOException {
        String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
        String ncx = "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"n1\"><navLabel><text>第一章</text></navLabel><content src=\"text/c1.xhtml\"/></navPoint>"
                + "<navPoint id=\"n2\"><navLabel><text>第二章</text></navLabel><content src=\"text/c2.xhtml\"/></navPoint>"
                + "</navMap></ncx>";
        String container = "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
        return TestBooks.zip(new String[] {"mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/toc.ncx", "OEBPS/text/c1.xhtml", "OEBPS/text/c2.xhtml"},
                new byte[][] {"application/epub+zip".getBytes(StandardCharsets.US_ASCII), container.getBytes(StandardCharsets.UTF_8),
                        opf.getBytes(StandardCharsets.UTF_8), ncx.getBytes(StandardCharsets.UTF_8),
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>第一章正文</p></body></html>".getBytes(StandardCharsets.UTF_8),
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>第二章正文</p></body></html>".getBytes(StandardCharsets.UTF_8)});
    }
}
