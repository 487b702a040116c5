/*
 * Wraps an EPUB container while giving outside callers paths whose container part carries a
 * trailing "2". open strips that character before delegating to the parent open, and
 * getCompositeFilePath and getFilePath add it back. A path handed out can therefore be passed to
 * open again.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.KJFileUrl;

//epub2
//对外的文件路径在epub路径后加"2"，打开时再去掉
public class KJTextFileEpub extends KJCompositeTextFile {
    public KJTextFileEpub(){
        super(new EpubFileInfo());
    }

    @Override
    public boolean open(String filepath) {
        boolean ret = false;
        KJFileUrl url = KJFileUrl.parse(filepath);
        if (url != null && url.isValid()) {
            // For example, "book.epub2" becomes "book.epub", with any inner path joined back on;
            // paths without the suffix reach the parent open unchanged.
            if (url.filePath.toUpperCase().endsWith("EPUB2")) {
                filepath = url.filePath.substring(0, url.filePath.length() - 1);
                if (url.innerFilePath != null) {
                    filepath = KJFileUrl.makePath(filepath, url.innerFilePath);
                }
            }
            ret = super.open(filepath);
        }
        return ret;
    }

    @Override
    public CharSequence getFilePath() {
        if (fileInfo.getFullPath() != null && fileInfo.composeFilePath != null) {
            KJFileUrl url = KJFileUrl.parse((String)fileInfo.getFullPath());
            if (url != null) {
                return KJFileUrl.makePath((String)getCompositeFilePath(), url.innerFilePath);
            }
        }
        return null;
    }

    @Override
    public CharSequence getCompositeFilePath() {
        // Appends the last character of the format name, '2', to the container path.
        return (fileInfo.composeFilePath != null) ? (fileInfo.composeFilePath + getFormatName().charAt(getFormatName().length() - 1)) : null;
    }

    @Override
    public CharSequence getFormatName() {
        return "EPUB2";
    }
}
