/*
 * Stand-in for FBReader's BookReadingException (org.geometerplus.fbreader; not served by any
 * registry): a book file that cannot be opened or read as an EPUB. Part of the plain FBReader
 * stand-in.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class BookReadingException extends Exception {
    public BookReadingException(String message, ZLFile file) {
        super(message + ": " + (file == null ? "?" : file.getPath()));
    }

    public BookReadingException(String message, ZLFile file, Throwable cause) {
        super(message + ": " + (file == null ? "?" : file.getPath()), cause);
    }
}
