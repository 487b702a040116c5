package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;

/**
 * An online ("KOT") book read chapter by chapter: the path is the book's descriptor
 * "<online cache>/<user>/<book name>.kot" with the chapter index as inner file ("book.kot|3").
 * The book is the OnlineResource known for that path (OnlineResourceFactory); each chapter is
 * opened as plain text from the chapter cache file (.koc) or the server.
 */
public class KJTextFileKot extends KJCompositeTextFile {
    public KJTextFileKot() {
        super(new OnlineResource());
    }

    public OnlineResource getOnlineResource() {
        return (OnlineResource) fileInfo;
    }

    @Override
    public CharSequence getFormatName() {
        return "KOT";
    }

    @Override
    public boolean open(String filePath) {
        KJFileUrl url = KJFileUrl.parse(filePath);
        if (url == null || !url.isValid()) {
            return false;
        }
        OnlineResource res = OnlineResourceFactory.openKot(url.getRealFilePath());
        if (res == null) {
            return false;
        }
        if (isOpen()) {
            close();
        }
        fileInfo = res;
        return super.open(filePath);
    }
}
