/*
 * Loads an HTML file into a RichTextModel through HtmlParser and resolves links to other local
 * text files. open reads the whole file and keeps the parsed model and its encoder.
 * getHyperLinkPath turns a link into a file path only when it points to an existing file of a text
 * type.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.viewer.HyperLink;

// Html file.
public class KJTextFileHtml extends KJTextFileRichTextBase {
    public KJTextFileHtml(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public CharSequence getFormatName() {
        return "HTML";
    }

    @Override
    public boolean open(String filepath) {
        boolean r = false;
        if (isOpen()) close();
        if (file != null) {
            if (file.open(filepath)) {
                // Exceptions and Errors from reading or parsing are printed and counted as
                // failure, which closes the file below.
                try {
                    byte[] txt = readWholeFile();
                    if (txt != null) {
                        model = HtmlParser.parse(txt);
                        if (model != null) {
                            encoder = model.encoder;
                            r = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                if (!r) close();
            }
        }
        return r;
    }

    @Override
    public String getHyperLinkPath(HyperLink hl) {
        String ret = null;
        if (hl != null) {
            // The bookmark part is dropped; a link that is only a bookmark gives an empty path and
            // returns null.
            String path = FileInfo.getFilePathWithoutBookmark(hl.url);
            if (path != null && path.length() > 0) {
                // Relative links resolve against the directory of the current file.
                String dir = FileInfo.getFilePath((String)getFilePath());
                path = FileInfo.convertPath(dir, path);
                if (path != null && FileSystem.fileIsExist(path)) {
                    if (KJFileFactory.isTextFile(FileInfo.getFileExeName(path))) {
                        ret = path;
                    }
                }
            }
        }
        return ret;
    }
}
