/*
 * Stand-in for FBReader's BookModel (org.geometerplus.fbreader; not served by any registry): an
 * opened book's text (ZLTextModel) and table of contents, read from the EPUB by OEBBookReader. Part
 * of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.formats.oeb.OEBBookReader;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

public final class BookModel {
    public final Book Book;
    public final ZLTextModel BookTextModel = new ZLTextModel();
    public final TOCTree TOCTree = new TOCTree();

    /** A model with no book: no text, an empty table of contents. */
    public BookModel() {
        Book = null;
    }

    private BookModel(Book book) {
        Book = book;
    }

    public static BookModel createModel(Book book) throws BookReadingException {
        BookModel model = new BookModel(book);
        new OEBBookReader(model).readBook();
        return model;
    }
}
