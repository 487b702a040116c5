/*
 * Reads EPUB books through an EpubHtmlFileInfo. Pages are served under a URL built from the host,
 * a file id and the inner file path. Incoming request paths are decoded and lose their first
 * segment, which leaves the path inside the archive. A static helper opens a book by its book URL,
 * reads only its cover image and closes it again.
 */
package com.torsaza.framework.model.file.format.html;

import android.net.Uri;

import com.torsaza.framework.model.file.KJFileUrl;

/**
 * 提供Epub文件的解析支持
 */
public class KJHtmlFileEPub extends KJCompositeHtmlFile {
    public KJHtmlFileEPub() {
        super(new EpubHtmlFileInfo());
    }

    @Override
    public CharSequence getFormatName() {
        return "EPUB";
    }

    @Override
    public String getHtmlUrl() {
        // Needs an open inner file, because its path is the last URL segment, giving
        // host/fileId/innerPath.
        return getHost() + "/" + getFileId() + "/" + fileInfo.getCurOpenInnerFile().innerFilePath;
    }

    @Override
    public Entry getEntry(String path) {
        // Decodes percent-escapes first, so an encoded slash counts as a separator in the split
        // below.
        path = Uri.decode(path);

        // Starting at index 1 skips a leading slash; for "/abc/OEBPS/ch1.html" pos is 4 and the
        // lookup uses "OEBPS/ch1.html". A path with no second slash is used whole.
        int pos = path.indexOf('/', 1);
        if (pos != -1) {
            path = path.substring(pos + 1); // 去掉开头的第一段路径
        }

        return fileInfo.getEntry(path);
    }

    /**
     * 读取epub的封面图片数据
     *
     * @param filePath 当前epub的bookUrl
     */
    public static byte[] getFaceBook(String filePath) {
        if (null == filePath) {
            return null;
        }

        byte[] trans = null;

        try {
            KJFileUrl bookUrl = KJFileUrl.parse(filePath);
            if (null == bookUrl) {
                return null;
            }
            String epubPath = bookUrl.filePath;
            if (null == epubPath) {
                return null;
            }

            // A separate reader, so building a thumbnail does not disturb any book already open in
            // this object.
            EpubHtmlFileInfo epubHtmlFileInfo = new EpubHtmlFileInfo();
            try {
                if (epubHtmlFileInfo.open(epubPath)) {
                    String coverPath = epubHtmlFileInfo.coverPath;
                    if (null != coverPath) {
                        trans = epubHtmlFileInfo.unzip(coverPath);
                    }
                }
            } finally {
                // Runs even when open or unzip fails, so the archive handle opened for the cover
                // is released.
                epubHtmlFileInfo.close();
            }

        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return trans;
    }
}
