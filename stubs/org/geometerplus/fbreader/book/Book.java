/*
 * Stand-in for FBReader's Book (org.geometerplus.fbreader; not served by any registry): an EPUB file
 * checked to be one: a ZIP whose META-INF/container.xml names the package (OPF) file, which must
 * exist. Part of the plain FBReader stand-in.
 */
package org.geometerplus.fbreader.book;

import org.geometerplus.fbreader.bookmodel.BookReadingException;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

/**
 * Checks the file as an EPUB: takes a rootfile's full-path from its META-INF/container.xml as the
 * OPF entry, and throws BookReadingException when the file, container, path or OPF entry is
 * missing.
 */
public class Book {
    public final ZLFile File;
    private final ZLFile myOpfFile;

    public Book(ZLFile file) throws BookReadingException {
        if (file == null || !file.exists()) {
            throw new BookReadingException("fileNotFound", file);
        }
        ZLFile container = ZLFile.createFileByPath(file.getPath() + ":META-INF/container.xml");
        final String[] opfPath = new String[1];
        ZLXMLReaderAdapter reader = new ZLXMLReaderAdapter() {
            @Override
            public boolean processNamespaces() {
                return true;
            }

            @Override
            public boolean startElementHandler(String tag, ZLStringMap attributes) {
                if ("rootfile".equals(tag) && attributes.getValue("full-path") != null) {
                    opfPath[0] = attributes.getValue("full-path");
                    return true;
                }
                return false;
            }
        };
        if (!container.exists() || !reader.readQuietly(container) || opfPath[0] == null) {
            throw new BookReadingException("notAnEpub", file);
        }
        myOpfFile = ZLFile.createFileByPath(file.getPath() + ":" + opfPath[0]);
        if (!myOpfFile.exists()) {
            throw new BookReadingException("opfNotFound", myOpfFile);
        }
        File = file;
    }

    public ZLFile getOpfFile() {
        return myOpfFile;
    }
}
