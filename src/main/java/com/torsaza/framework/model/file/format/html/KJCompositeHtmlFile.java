/*
 * Shows a book stored as an archive of HTML files through a local HTTP server. open parses the
 * path as a KJFileUrl, opens the CompositeHtmlFileInfo on the real file, starts an
 * HtmlLocalHttpServer on a port from 2000 to 2009, and then opens either the inner file the URL
 * names or the first inner file. getHtmlUrl builds localhost/fileId/innerPath, and getEntry strips
 * the fileId segment off again when the server asks for content. Navigation queries go straight to
 * fileInfo, and close stops the server before closing fileInfo.
 */
package com.torsaza.framework.model.file.format.html;

import android.net.Uri;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.html.http.HtmlLocalHttpServer;
import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.io.OutputStream;
import java.util.List;

/**
 * 复合类型的html文件,基类
 * 根据IKJCompositeFile的接口回调, 实现浏览模式下,窗口请求内容URL的解析
 */
public abstract class KJCompositeHtmlFile implements IKJHtmlFile {
    /**
     * Static and shared by every instance; it holds the last port tried, and startService moves on
     * from it.
     */
    public static int PORT = 2000;

    protected KJFileUrl fileUrl;
    protected CompositeHtmlFileInfo fileInfo;
    protected HtmlLocalHttpServer server;

    protected KJCompositeHtmlFile(CompositeHtmlFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    @Override
    public boolean open(String filePath) {
        if (isOpen()) {
            close();
        }

        // 解析路径
        fileUrl = KJFileUrl.parse(filePath);
        // The checks short-circuit in order, so fileInfo.open runs only for a valid, non-null URL.
        if (fileUrl == null || !fileUrl.isValid() || !fileInfo.open(fileUrl.getRealFilePath())) {
            return false;
        }

        startService();

        // When the URL names an inner file that cannot be opened, everything is closed again and
        // open fails.
        if (fileUrl.isCompositeFile()) {
            if (openInnerFile(fileUrl.innerFilePath)) {
                return true;
            }
            close();
        } else if (fileInfo.isOpen()) {
            return loadFirstInnerFile();
        } else {
            close();
        }

        return false;
    }

    @Override
    public boolean close() {
        boolean ret = false;
        // The server is stopped even when the file is not open.
        stopService();
        if (isOpen()) {
            fileInfo.close();
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean isOpen() {
        return fileInfo != null && fileInfo.isOpen();
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public CharSequence getFilePath() {
        return fileInfo.getFullPath();
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return fileInfo.composeFilePath;
    }

    @Override
    public boolean isCompositeFile() {
        return true;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return fileInfo.isOpen() ? fileInfo.getInnerFiles() : null;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return fileInfo.getCurOpenInnerFile();
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return fileInfo.getCurOpenIndex();
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        return fileInfo.getPrevInnerFile();
    }

    @Override
    public InnerFileInfo getNextInnerFile() {
        return fileInfo.getNextInnerFile();
    }

    @Override
    public boolean isFirstInnerFile() {
        if (isCompositeFile()) {
            List<InnerFileInfo> files = getInnerFiles();
            if (files != null && files.size() >= 1) {
                // The comparison is by identity, so this is true only when the current inner file
                // is the very object at index 0.
                return files.get(0) == getCurOpenInnerFile();
            }
        }

        return false;
    }

    @Override
    public boolean isLastInnerFile() {
        if (isCompositeFile()) {
            List<InnerFileInfo> files = getInnerFiles();
            if (files != null && files.size() >= 1) {
                return files.get(files.size() - 1) == getCurOpenInnerFile();
            }
        }

        return false;
    }

    @Override
    public boolean openInnerFile(String path) {
        if (!fileInfo.isOpen() || path == null) {
            return false;
        }

        int index = fileInfo.find(path);
        // A leading slash is dropped on a second try; for example, "/Text/a.html" is looked up
        // again as "Text/a.html".
        if (index == -1 && path.startsWith("/") && path.length() > 1) {
            index = fileInfo.find(path.substring(1));
        }

        return loadInnerFile(index);
    }

    @Override
    public boolean isExistInnerFile(String url) {
        return isOpen() && url != null && fileInfo.find(url) >= 0;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return fileInfo != null ? fileInfo.getChapters() : null;
    }

    protected boolean loadFirstInnerFile() {
        return loadInnerFile(0);
    }

    protected boolean startService() {
        stopService();
        // The ports 2000-2009 are tried in turn, from the one after the last used, until one is free.
        for (int i = 0; i < 10 && isOpen() && server == null; i++) {
            if (++PORT > 2009) {
                PORT = 2000;
            }

            server = new HtmlLocalHttpServer(this, PORT);
            // A start() result of 0 counts as failure, and the next port is tried; the loop also
            // stops once the file is closed.
            if (server.start() == 0) {
                server = null;
            }
        }

        return server != null;
    }

    protected void stopService() {
        if (server != null) {
            server.stop();
        }

        server = null;
    }

    /**
     * 加载指定内容文件
     */
    protected boolean loadInnerFile(int index) {
        List<InnerFileInfo> innerFiles = getInnerFiles();
        // An index of -1 from find, or any index out of range, fails without changing the current
        // inner file.
        if (innerFiles != null && index >= 0 && index < innerFiles.size()) {
            fileInfo.openInnerFile(index);
            return isOpen();
        }

        return false;
    }

    protected String getFileId() {
        // The id is the decimal hashCode of the file path, and it can be negative, such as
        // "-1234".
        return Integer.toString(fileUrl.filePath.hashCode());
    }

    public String getHost() {
        // With no running server, the port last stored in PORT is used.
        return "http://localhost:" + (server != null ? server.getPort() : PORT);
    }

    @Override
    public String getHtmlUrl() {
        // 内容路径  /1234567898/text/abc.html     格式为int32批文件路径的哈希值/zip文件路径
        return getHost() + "/" + getFileId() + fileInfo.getCurOpenInnerFile().innerFilePath;
    }

    @Override
    public BookmarkWithContent getBookmark() {
        return KJHtmlFileBase.EMPTY_BOOKMARK;
    }

    @Override
    public Entry getEntry(String entryName) {
        // [ /文件id/zip文件路径 ]
        entryName = Uri.decode(entryName);
        // The search starts at index 1 to find the slash after the file id; for example,
        // "/123/Text/a%20b.html" is decoded and becomes "/Text/a b.html".
        int index = entryName.indexOf('/', 1);
        return fileInfo.getEntry(index != -1 ? entryName.substring(index) : entryName);
    }

    @Override
    public boolean extract(Entry entry, OutputStream outStream) {
        return fileInfo.extract(entry, outStream);
    }

    @Override
    public List<InnerFileInfo> getAllChapters() {
        return this.fileInfo != null ? this.fileInfo.getChapters() : null;
    }
}
