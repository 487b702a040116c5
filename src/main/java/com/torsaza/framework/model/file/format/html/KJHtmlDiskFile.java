package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.KJFileUrl;

/**
 * 根据IKJCompositeFile的接口回调，从文件系统中获取文件对应的URL
 */
public class KJHtmlDiskFile extends KJHtmlFileBase {
    public static final String BASE_URI = "file://";

    protected String htmlFilePath;

    public KJHtmlDiskFile(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public String getFormatName() {
        return "HTM";
    }

    @Override
    public boolean close() {
        super.close();
        htmlFilePath = null;
        return true;
    }

    @Override
    public boolean isOpen() {
        return htmlFilePath != null;
    }

    @Override
    public boolean open(String filePath) {
        boolean ret = false;
        // a link from a page on disk comes as "page|linked page" (AndroidKJFileHtmlView)
        KJFileUrl url = KJFileUrl.parse(filePath);
        // The file is opened only to check that it can be, and is closed at once; a second open
        // while already open fails.
        if (url != null && !isOpen() && file.open(url.filePath)) {
            htmlFilePath = url.filePath;
            file.close();
            // A linked page named in the URL must exist, or htmlFilePath is reset and open returns
            // false.
            ret = url.innerFilePath == null || openInnerFile(url.innerFilePath);
            if (!ret) {
                htmlFilePath = null;
            }
        }

        return ret;
    }

    @Override
    public CharSequence getFilePath() {
        return htmlFilePath;
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return null;
    }

    @Override
    public boolean openInnerFile(String url) {
        boolean ret = false;
        if (isExistInnerFile(url)) {
            // The linked page replaces the current page path, so isOpen stays true.
            htmlFilePath = url;
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean isExistInnerFile(String url) {
        return url != null && FileSystem.fileIsExist(url);
    }

    @Override
    public String getHtmlUrl() {
        // URL:  file://file-path
        return BASE_URI + htmlFilePath;
    }
}
