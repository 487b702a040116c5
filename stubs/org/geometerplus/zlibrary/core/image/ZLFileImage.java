/*
 * Stand-in for FBReader's ZLFileImage (org.geometerplus.zlibrary; not served by any registry): a
 * picture kept in a file (e.g. an EPUB entry), decoded by ZLAndroidImageManager when drawn. Part of
 * the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.image;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.util.MimeType;

import java.io.IOException;
import java.io.InputStream;

public class ZLFileImage {
    private final MimeType myMimeType;
    private final ZLFile myFile;

    public ZLFileImage(MimeType mimeType, ZLFile file) {
        myMimeType = mimeType;
        myFile = file;
    }

    public MimeType getMimeType() {
        return myMimeType;
    }

    public ZLFile getFile() {
        return myFile;
    }

    public InputStream inputStream() throws IOException {
        return myFile.getInputStream();
    }
}
