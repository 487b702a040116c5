/*
 * Lets a web view show a book: it gives the URL to load and the chapter list. For each requested
 * path, getEntry finds an Entry, and extract then streams that entry's bytes out.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.io.OutputStream;
import java.util.List;

/**
 * html(网页)文件接口：网页视图打开的地址，以及本地HTTP服务读取复合文件（CHM、EPUB）内容的入口
 */
public interface IKJHtmlFile extends IKJFile {
    /** 当前页面在网页视图中打开的URL */
    String getHtmlUrl();

    BookmarkWithContent getBookmark();

    /** 目录 */
    List<InnerFileInfo> getAllChapters();

    /** 根据请求路径找到文件中的内容项，找不到为null */
    Entry getEntry(String path);

    /** 把内容项的数据写到输出流 */
    boolean extract(Entry entry, OutputStream outStream);

    /**
     * 文件中的一个内容项：路径、字节数（HTTP应答的Content-Length）和读取它所用的对象
     */
    class Entry {
        public String path;
        public long htmlFileSize;
        /**
         * Only the implementation that built the Entry in getEntry reads this object back, in
         * extract, to find the data again.
         */
        public Object identify;

        public Entry(String path, long size, Object identify) {
            this.path = path;
            this.htmlFileSize = size;
            this.identify = identify;
        }
    }
}
