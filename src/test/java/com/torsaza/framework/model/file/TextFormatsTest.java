/*
 * Writes small books of each text format into a temporary folder, opens them through KJFileFactory
 * by extension and checks what comes back. The checks cover the encoder type, the full text as
 * TestBooks.readAll decodes it, chapter lists and the refusal of KEB books. open is the shared
 * path for the format tests. The encoding tests call TextEncoding and TextStream directly, and the
 * last test covers KJFileFactory's document types and its walk between neighbouring files in a
 * folder.
 */
package com.torsaza.framework.model.file;

import static com.torsaza.framework.model.file.TestBooks.GBK;
import static com.torsaza.framework.model.file.TestBooks.concat;
import static com.torsaza.framework.model.file.TestBooks.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.TextStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Single-file text books opened through KJFileFactory as TextDocument opens them. */
public class TextFormatsTest {
    /**
     * Chinese, ASCII punctuation and CRLF line ends, so GBK, UTF-8 and UTF-16 each encode it
     * differently and a wrong encoding guess shows up in the round trip.
     */
    private static final String TEXT = "第一章 开始\r\nHello, 世界。\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The factory is chosen from the extension that FileInfo.getFileExeName returns; a null
     * factory result or a failed open fails the test with the file name as its message.
     */
    private IKJTextFile open(String name, byte[] data) throws Exception {
        File f = TestBooks.write(tmp.getRoot(), name, data);
        IKJTextFile file = KJFileFactory.createKJTextFile(FileInfo.getFileExeName(name));
        assertNotNull(name, file);
        assertTrue(name, file.open(f.getPath()));
        return file;
    }

    @Test
    public void txtInEveryEncodingReadsBack() throws Exception {
        // Each case holds a file name, its bytes and the expected encoder type: 10 for GBK, 1 for
        // UTF-8 with a BOM, 6 without one, and 2 and 3 for UTF-16 little- and big-endian with
        // their BOMs.
        Object[][] cases = {
                {"gbk.txt", TEXT.getBytes(GBK), 10},
                {"bom8.txt", concat(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, TEXT.getBytes(StandardCharsets.UTF_8)), 1},
                {"utf8.txt", TEXT.getBytes(StandardCharsets.UTF_8), 6},
                {"le.txt", concat(new byte[] {(byte) 0xFF, (byte) 0xFE}, TEXT.getBytes(StandardCharsets.UTF_16LE)), 2},
                {"be.txt", concat(new byte[] {(byte) 0xFE, (byte) 0xFF}, TEXT.getBytes(StandardCharsets.UTF_16BE)), 3},
        };
        for (Object[] c : cases) {
            IKJTextFile file = open((String) c[0], (byte[]) c[1]);
            assertEquals((String) c[0], ((Integer) c[2]).byteValue(), file.getEncoder().getType());
            // The decoded text must equal TEXT exactly, so in every BOM case the text positions
            // start after the BOM.
            assertEquals((String) c[0], TEXT, readAll(file));
            file.close();
        }
    }

    @Test
    public void utf8KeepsTheTextAfterACharacterItCannotDecode() throws Exception {
        // a four-byte character leaves its last byte in lead position; the words after it stay
        IKJTextFile file = open("emoji.txt", "\uFEFF前\uD83D\uDE00后文".getBytes(StandardCharsets.UTF_8));
        // The leading U+FEFF in the string becomes the three UTF-8 BOM bytes, so this file opens
        // with a BOM.
        TextStream stream = new TextStream();
        stream.open(file);
        StringBuilder sb = new StringBuilder();
        char[] c = new char[1];
        while (stream.next(c)) sb.append(c[0]);
        // Only the tail is checked: a space must come right before 后文, whatever the four-byte
        // character itself turned into.
        assertTrue(sb.toString(), sb.toString().endsWith(" 后文"));
    }

    @Test
    public void encodingRules() {
        // BOMs, UTF-8 without BOM told from GBK, plain ASCII taken as ANSI
        assertEquals(6, TextEncoding.parseEncodingType(TEXT.getBytes(StandardCharsets.UTF_8), 0, 30));
        assertEquals(10, TextEncoding.parseEncodingType(TEXT.getBytes(GBK), 0, 30));
        // Pure ASCII gets 10, the same type as GBK, not the UTF-8 type 6.
        assertEquals(10, TextEncoding.parseEncodingType("plain text".getBytes(StandardCharsets.US_ASCII), 0, 10));
        assertEquals(2, TextEncoding.parseEncodingType(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x41, 0}, 0, 4));
        assertEquals(3, TextEncoding.parseEncodingType(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 0x41}, 0, 4));
        // the BOM is skipped only where there is one
        assertEquals(0, TextEncoding.create((byte) 6).getFlagSize());
        assertEquals(3, TextEncoding.create((byte) 1).getFlagSize());
        // stepping backwards (TextStream.prev) gives the same characters
        String s = "中文 text 한국어";
        Object[][] cases = {{(byte) 6, StandardCharsets.UTF_8}, {(byte) 2, StandardCharsets.UTF_16LE}, {(byte) 3, StandardCharsets.UTF_16BE}};
        for (Object[] c : cases) {
            ITextEncoding enc = TextEncoding.create((Byte) c[0]);
            byte[] data = s.getBytes((java.nio.charset.Charset) c[1]);
            // Four zero bytes of padding, as in TestBooks.decode.
            byte[] buf = Arrays.copyOf(data, data.length + 4);
            StringBuilder back = new StringBuilder();
            CharsetConvertArg arg = new CharsetConvertArg();
            // Starts at the end; each prevChar call sets nextPos to the start of the char before
            // pos, so chars arrive last first and are reversed before the comparison.
            for (int pos = data.length; pos > 0; pos = arg.nextPos) {
                arg.init(buf, pos);
                assertTrue(enc.prevChar(arg));
                back.append(arg.result);
            }
            assertEquals(s, back.reverse().toString());
        }
    }

    @Test
    public void umdGivesChaptersAndText() throws Exception {
        StringBuilder ch1 = new StringBuilder("第一章\r\n");
        for (int i = 0; i < 1500; i++) ch1.append("春眠不觉晓，处处闻啼鸟。\r\n");  // more than one 32 KB block
        String ch2 = "第二章\r\n夜来风雨声，花落知多少。";
        IKJTextFile file = open("book.umd", TestBooks.umd("春晓", new String[] {"第一章", "第二章"}, new String[] {ch1.toString(), ch2}));
        assertEquals("UMD", file.getFormatName());
        List<BookmarkWithContent> chapters = file.getAllChapters();
        assertEquals(2, chapters.size());
        assertEquals("第二章", chapters.get(1).content.toString());
        // Chapter positions are UTF-16LE byte offsets: chapter 1 is 5 + 1500 × 14 = 21005 chars,
        // so chapter 2 starts at 42010, inside the second 32 KB block.
        assertEquals(ch1.length() * 2, chapters.get(1).txtPos);
        assertEquals(ch1 + ch2, readAll(file));
    }

    @Test
    public void umdChapterTitlesLongerThan127BytesAreKept() throws Exception {
        // The first title is 74 chars, 148 bytes in UTF-16LE, more than a signed length byte
        // holds.
        IKJTextFile file = open("long.umd", TestBooks.umd("书", new String[] {"第一章 " + "长".repeat(70), "第二章"}, new String[] {"甲\r\n", "乙\r\n"}));
        List<BookmarkWithContent> chapters = file.getAllChapters();
        assertTrue(String.valueOf(chapters.get(0).content).startsWith("第一章 长长"));
        assertEquals("第二章", String.valueOf(chapters.get(1).content));
    }

    @Test
    public void kebWhoseDrmDoesNotVerifyIsRefused() throws Exception {
        byte[] drm = new byte[32];
        for (int i = 0; i < drm.length; i++) drm[i] = (byte) (i * 7 + 1);
        String[] titles = {"第一章"};
        String[] texts = {"第一章\r\n正文"};
        // Two drm byte patterns are tried; open must fail for each and leave the file closed.
        for (byte[] d : new byte[][] {drm, new byte[32]}) {
            File f = TestBooks.write(tmp.getRoot(), "book.keb", TestBooks.keb(d, "书", titles, texts));
            // The factory is asked by type name here, not by file extension.
            IKJTextFile file = KJFileFactory.createKJTextFile("KEB");
            assertFalse(file.open(f.getPath()));
            assertFalse(file.isOpen());
        }
    }

    @Test
    public void pdbCompressedReadsBack() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 400 lines with repeated phrases give 11890 GBK bytes, so palmCompress produces
        // back-references and the text spans three 4096-byte records.
        for (int i = 0; i < 400; i++) sb.append("第").append(i).append("行 The quick brown fox.\r\n");
        String text = sb.toString();
        IKJTextFile file = open("book.pdb", TestBooks.pdb(text.getBytes(GBK), true));
        assertEquals("PDB", file.getFormatName());
        // getTextLength reports the uncompressed GBK byte count, 11890 here.
        assertEquals(text.getBytes(GBK).length, file.getTextLength());
        assertEquals(text, readAll(file));
    }

    @Test
    public void fb2KeepsParagraphsAndLastCharacter() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info><book-title>T</book-title></title-info></description>"
                + "<body><section><title><p>第一章</p></title><p>床前明月光</p><poem><stanza><v>疑是地上霜</v></stanza></poem></section></body></FictionBook>";
        IKJTextFile file = open("book.fb2", xml.getBytes(StandardCharsets.UTF_8));
        // Title, paragraph and verse each end in CRLF, the last one included.
        assertEquals("第一章\r\n床前明月光\r\n疑是地上霜\r\n", readAll(file));
        file.close();
        assertFalse(file.isOpen());
    }

    @Test
    public void factoryPicksDocumentTypeAndNeighbourBooks() throws Exception {
        assertEquals(1, KJFileFactory.getDocumentType("umd"));
        assertEquals(1, KJFileFactory.getDocumentType("EPUB2"));
        assertEquals(4, KJFileFactory.getDocumentType("epub"));
        assertEquals(2, KJFileFactory.getDocumentType("htm"));   // the web view (a page in a ZIP is read as text)
        assertEquals(3, KJFileFactory.getDocumentType("cbz"));
        // Files with the same single byte; the jpg and the folder named e.txt must be skipped by
        // the neighbour walk, so nothing follows d.txt.
        for (String n : new String[] {"a.txt", "b.umd", "c.jpg", "d.txt"}) TestBooks.write(tmp.getRoot(), n, new byte[] {1});
        tmp.newFolder("e.txt");
        String a = new File(tmp.getRoot(), "a.txt").getPath();
        String b = new File(tmp.getRoot(), "b.umd").getPath();
        String d = new File(tmp.getRoot(), "d.txt").getPath();
        assertEquals(b, KJFileFactory.getNextFile(1, a));
        assertEquals(d, KJFileFactory.getNextFile(1, b));
        assertEquals(null, KJFileFactory.getNextFile(1, d));
        assertEquals(null, KJFileFactory.getPrevFile(1, a));
        // Only the path before the '|' counts, so the book before d.txt is b.umd.
        assertEquals(b, KJFileFactory.getPrevFile(1, d + "|inner.htm"));
    }
}
