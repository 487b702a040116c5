/*
 * Part of the plain FBReader stand-in (org.geometerplus.*, not served by any registry): reads an
 * EPUB into a BookModel. From the package (OPF) file it takes the manifest and the spine; each spine
 * page's text becomes paragraphs (XHTMLTextReader), and a page without text becomes the picture
 * HtmlImageReader finds in it; each spine page starts a new screen page. The table of contents comes
 * from the NCX file (as TocEntry items), else one entry per page. Pages and ids become anchors for
 * links and contents entries.
 */
package org.geometerplus.fbreader.formats.oeb;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.BookReadingException;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.formats.util.MiscUtil;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLFileImage;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Readers and the book share state through the fields: PackageReader fills the id-to-href map, the
 * spine list and the NCX id while readBook parses the OPF, and readBook throws when that parse
 * fails or gives no itemref. A spine "toc" attribute replaces an NCX id first taken from a
 * manifest item's media type. Before XHTMLTextReader reads a page, its path is anchored at the
 * current paragraph count. That anchor also marks where a picture goes when the page adds no
 * paragraph. The contents are built only after all pages are read, because readNcx and
 * contentsFromPages look paragraphs up through those anchors. In readNcx, a level deeper than the
 * open chain allows is clamped: levels 1 then 3 put the second entry under the first.
 */
public final class OEBBookReader {
    private static final int FALLBACK_TITLE_LENGTH = 40;

    private final BookModel myModel;
    private final Map<String, String> myHrefById = new HashMap<String, String>();
    private final List<String> mySpine = new ArrayList<String>();
    private String myNcxId;

    public OEBBookReader(BookModel model) {
        myModel = model;
    }

    public void readBook() throws BookReadingException {
        ZLFile opf = myModel.Book.getOpfFile();
        if (!new PackageReader().readQuietly(opf) || mySpine.isEmpty()) {
            throw new BookReadingException("noSpine", opf);
        }
        String prefix = MiscUtil.htmlDirectoryPrefix(opf);
        ZLTextModel text = myModel.BookTextModel;
        List<ZLFile> pages = new ArrayList<ZLFile>();
        for (String idref : mySpine) {
            String href = myHrefById.get(idref);
            if (href == null) {
                continue;
            }
            ZLFile page = ZLFile.createFileByPath(prefix + MiscUtil.decodeHtmlReference(href));
            pages.add(page);
            int before = text.getParagraphsNumber();
            text.addAnchor(page.getPath(), before);
            text.addPageBreak(before);
            new XHTMLTextReader(text, page).readQuietly(page);
            if (text.getParagraphsNumber() == before) {
                ZLFileImage image = HtmlImageReader.imageFromFile(page);
                if (image != null) {
                    text.addImage(image);
                }
            }
        }
        if (text.getParagraphsNumber() == 0) {
            throw new BookReadingException("noText", myModel.Book.File);
        }
        String ncx = myNcxId != null ? myHrefById.get(myNcxId) : null;
        if (ncx == null || !readNcx(ZLFile.createFileByPath(prefix + MiscUtil.decodeHtmlReference(ncx)))) {
            contentsFromPages(pages);
        }
    }

    /** The manifest (id to href) and the spine (idrefs) of the OPF file, and the NCX id. */
    private final class PackageReader extends ZLXMLReaderAdapter {
        @Override
        public boolean processNamespaces() {
            return true;
        }

        @Override
        public boolean startElementHandler(String tag, ZLStringMap attributes) {
            if ("item".equals(tag)) {
                String id = attributes.getValue("id");
                String href = attributes.getValue("href");
                if (id != null && href != null) {
                    myHrefById.put(id, href);
                }
                if (myNcxId == null && "application/x-dtbncx+xml".equals(attributes.getValue("media-type"))) {
                    myNcxId = id;
                }
            } else if ("spine".equals(tag) && attributes.getValue("toc") != null) {
                myNcxId = attributes.getValue("toc");
            } else if ("itemref".equals(tag) && attributes.getValue("idref") != null) {
                mySpine.add(attributes.getValue("idref"));
            }
            return false;
        }
    }

    /** Reads the NCX navMap into the table of contents; false when it gives no entry. */
    private boolean readNcx(final ZLFile ncx) {
        final List<TocEntry> entries = new ArrayList<TocEntry>();
        final List<Integer> levels = new ArrayList<Integer>();
        ZLXMLReaderAdapter reader = new ZLXMLReaderAdapter() {
            private int myLevel;
            private boolean myInText;
            private final StringBuilder myTitle = new StringBuilder();

            @Override
            public boolean processNamespaces() {
                return true;
            }

            @Override
            public boolean startElementHandler(String tag, ZLStringMap attributes) {
                if ("navPoint".equals(tag)) {
                    myLevel++;
                    myTitle.setLength(0);
                } else if ("text".equals(tag)) {
                    myInText = true;
                } else if ("content".equals(tag) && myLevel > 0 && attributes.getValue("src") != null) {
                    entries.add(new TocEntry(myTitle.toString().trim(), attributes.getValue("src")));
                    levels.add(myLevel);
                }
                return false;
            }

            @Override
            public boolean endElementHandler(String tag) {
                if ("navPoint".equals(tag)) {
                    myLevel--;
                } else if ("text".equals(tag)) {
                    myInText = false;
                }
                return false;
            }

            @Override
            public void characterDataHandler(char[] ch, int start, int length) {
                if (myInText && myLevel > 0) {
                    myTitle.append(ch, start, length);
                }
            }
        };
        if (!reader.readQuietly(ncx) || entries.isEmpty()) {
            return false;
        }
        String prefix = MiscUtil.htmlDirectoryPrefix(ncx);
        List<TOCTree> open = new ArrayList<TOCTree>();
        open.add(myModel.TOCTree);
        int lastParagraph = 0;
        for (int i = 0; i < entries.size(); i++) {
            TocEntry entry = entries.get(i);
            int level = Math.min(levels.get(i), open.size());
            while (open.size() > level) {
                open.remove(open.size() - 1);
            }
            TOCTree node = new TOCTree(open.get(open.size() - 1));
            open.add(node);
            node.setText(entry.Title);
            Integer paragraph = resolve(prefix, entry.HRef);
            // An entry whose target is not in the book keeps the place of the entry before it.
            lastParagraph = paragraph != null ? paragraph : lastParagraph;
            node.setReference(lastParagraph);
        }
        return true;
    }

    private Integer resolve(String prefix, String href) {
        int hash = href.indexOf('#');
        String file = hash < 0 ? href : href.substring(0, hash);
        String path = file.isEmpty() ? null : ZLFile.createFileByPath(prefix + MiscUtil.decodeHtmlReference(file)).getPath();
        ZLTextModel text = myModel.BookTextModel;
        Integer p = path != null && hash >= 0 ? text.getAnchor(path + href.substring(hash)) : null;
        return p != null || path == null ? p : text.getAnchor(path);
    }

    /** One contents entry per page: its first words, or its file name. */
    private void contentsFromPages(List<ZLFile> pages) {
        ZLTextModel text = myModel.BookTextModel;
        for (ZLFile page : pages) {
            Integer p = text.getAnchor(page.getPath());
            if (p == null || p >= text.getParagraphsNumber()) {
                continue;
            }
            String title = text.getParagraph(p).getText();
            if (title == null || title.trim().isEmpty()) {
                title = page.getShortName();
            }
            title = title.trim();
            TOCTree node = new TOCTree(myModel.TOCTree);
            node.setText(title.length() > FALLBACK_TITLE_LENGTH ? title.substring(0, FALLBACK_TITLE_LENGTH) : title);
            node.setReference(p);
        }
    }
}
