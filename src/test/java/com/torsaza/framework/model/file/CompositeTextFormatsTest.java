/*
 * Builds archive and EPUB books in memory with TestBooks, writes them to a temporary folder and
 * opens them through KJFileFactory as text books. Each test checks the format name, the list of
 * inner files and the text read from them. Opening lands on the first text entry in name order,
 * openInnerFile switches to another, and readAll reads the current one. One test opens a damaged
 * RAR twice and expects both opens to fail.
 */
package com.torsaza.framework.model.file;

import static com.torsaza.framework.model.file.TestBooks.GBK;
import static com.torsaza.framework.model.file.TestBooks.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.os.android.model.ApplicationInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Books made of inner files (archives, EPUB as text), opened through KJFileFactory. */
@RunWith(RobolectricTestRunner.class)
public class CompositeTextFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before every test, so the unpack cache is set before any book is opened.
     */
    @Before
    public void setUp() {
        ApplicationInfo.loadConfig(RuntimeEnvironment.getApplication());   // points the unpack cache at the app's folder
    }

    /**
     * The factory is chosen by the extension of the path's file part. For "book.epub2" that
     * extension is "epub2", which picks the EPUB-as-text reader. The assertion message is the
     * path.
     */
    private IKJTextFile open(String path) {
        IKJTextFile file = KJFileFactory.createKJTextFile(FileInfo.getFileExeName(KJFileUrl.parse(path).filePath));
        assertTrue(path, file.open(path));
        return file;
    }

    /**
     * Each entry becomes level, title, "=", inner path, then ";" for a leaf or "+;" for an entry
     * with children. For example, "1第一章=OEBPS/text/c1.xhtml+;" is a level-1 chapter that has
     * sub-chapters.
     */
    private static String titles(List<InnerFileInfo> files) {
        StringBuilder sb = new StringBuilder();
        for (InnerFileInfo f : files) sb.append(f.nodeLevel).append(f.title).append('=').append(f.innerFilePath).append(f.isLeafNode ? ";" : "+;");
        return sb.toString();
    }

    @Test
    public void zipOfTextBooks() throws Exception {
        // The entries are stored out of name order, and one of them is a picture, so the expected
        // list shows both the sorting and the filtering.
        byte[] zip = TestBooks.zip(new String[] {"b/2.htm", "a/1.txt", "cover.jpg"},
                new byte[][] {"<p>第二篇</p>".getBytes(GBK), "第一篇 正文".getBytes(GBK), new byte[] {1, 2, 3}});
        File f = TestBooks.write(tmp.getRoot(), "books.zip", zip);
        IKJTextFile file = open(f.getPath());
        assertEquals("ZIP", file.getFormatName());
        // a/1.txt comes first although it is stored second, and cover.jpg is not listed.
        assertEquals("11.txt=a/1.txt;12.htm=b/2.htm;", titles(file.getInnerFiles()));
        assertEquals("第一篇 正文", readAll(file));
        // The book's path and the current inner path are joined with "|".
        assertEquals(f.getPath() + "|a/1.txt", file.getFilePath());
        assertTrue(file.openInnerFile("b/2.htm"));
        // The paragraph tag of the HTML entry is read as a line break before its text.
        assertEquals("\r\n第二篇", readAll(file));
        assertTrue(file.isLastInnerFile());
    }

    @Test
    public void rarOfTextBooks() throws Exception {
        // a.txt is UTF-16LE behind an FF FE byte-order mark, while b.txt is UTF-8 with no mark.
        // Both must decode to the expected text.
        byte[] a = TestBooks.concat(new byte[] {(byte) 0xFF, (byte) 0xFE}, "甲篇".getBytes(StandardCharsets.UTF_16LE));
        byte[] rar = TestBooks.rar(new String[] {"b.txt", "a.txt", "c.jpg"}, new byte[][] {"乙篇 text".getBytes(StandardCharsets.UTF_8), a, {9}});
        File f = TestBooks.write(tmp.getRoot(), "books.rar", rar);
        IKJTextFile file = open(f.getPath());
        assertEquals("RAR", file.getFormatName());
        assertEquals(2, file.getInnerFiles().size());
        // a.txt is read first although it is stored second.
        assertEquals("甲篇", readAll(file));
        assertTrue(file.openInnerFile(file.getNextInnerFile().innerFilePath));
        assertEquals("乙篇 text", readAll(file));
    }

    @Test
    public void aRarEntryThatFailsToUnpackIsNotReadLaterFromTheCache() throws Exception {
        byte[] rar = TestBooks.rar(new String[] {"a.txt"}, new byte[][] {"甲篇正文".getBytes(StandardCharsets.UTF_8)});
        rar[rar.length - 8] ^= 1;   // a damaged byte in the entry: its checksum fails while unpacking
        File f = TestBooks.write(tmp.getRoot(), "books.rar", rar);
        // The second pass would find a copy in the unpack cache if the first failed unpack had
        // left one there; both passes must fail.
        for (int i = 0; i < 2; i++) {
            // Here the reader is picked by format name rather than by extension.
            IKJTextFile file = KJFileFactory.createKJTextFile("RAR");
            assertFalse(file.open(f.getPath()));
            file.close();
        }
    }

    @Test
    public void epubReadAsText() throws Exception {
        String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
        // n2 is nested inside n1, so the chapter tree puts 第二章 at level 2 under 第一章.
        String ncx = "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"n1\"><navLabel><text>第一章</text></navLabel><content src=\"text/c1.xhtml\"/>"
                + "<navPoint id=\"n2\"><navLabel><text>第二章</text></navLabel><content src=\"text/c2.xhtml\"/></navPoint></navPoint>"
                + "</navMap></ncx>";
        String container = "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
        byte[] epub = TestBooks.zip(new String[] {"mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/toc.ncx", "OEBPS/text/c1.xhtml", "OEBPS/text/c2.xhtml"},
                new byte[][] {"application/epub+zip".getBytes(StandardCharsets.US_ASCII), container.getBytes(StandardCharsets.UTF_8),
                        opf.getBytes(StandardCharsets.UTF_8), ncx.getBytes(StandardCharsets.UTF_8),
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>第一章正文</p></body></html>".getBytes(StandardCharsets.UTF_8),
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>第二章正文</p></body></html>".getBytes(StandardCharsets.UTF_8)});
        File f = TestBooks.write(tmp.getRoot(), "book.epub", epub);

        // The path passed in is the file's path with "2" appended. The opened reader keeps that
        // suffix in getFilePath.
        IKJTextFile file = open(f.getPath() + "2");
        assertEquals("EPUB2", file.getFormatName());
        // Inner files are the spine items, titled by their manifest ids, all at level 1 with no
        // children.
        assertEquals("1c1=OEBPS/text/c1.xhtml;1c2=OEBPS/text/c2.xhtml;", titles(file.getInnerFiles()));
        // Chapters come from the NCX, nested as in it.
        assertEquals("1第一章=OEBPS/text/c1.xhtml+;2第二章=OEBPS/text/c2.xhtml;", titles(file.getCompositeFileChapters()));
        assertEquals("\r\n第一章正文", readAll(file));
        assertEquals(f.getPath() + "2|OEBPS/text/c1.xhtml", file.getFilePath());
        assertTrue(file.openInnerFile("OEBPS/text/c2.xhtml"));
        assertEquals("\r\n第二章正文", readAll(file));
    }
}
