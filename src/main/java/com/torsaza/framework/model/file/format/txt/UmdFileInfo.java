package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.util.ArrayList;
import java.util.List;

/**
 * What UmdParser/KEBParser read from a UMD or KEB book: the book data, the text length, the
 * compressed blocks of the text (or the pictures), the chapters and the cover.
 */
public class UmdFileInfo {
    public String title;
    public String author;
    public String year;
    public String mouth;
    public String day;
    public String gender;
    public String publisher;
    public String vendor;

    public long txtLength;                                  // 解压后的文本长度（字节）
    public FileBlockInfos zipSegs = new FileBlockInfos();   // 压缩块
    public List<BookmarkWithContent> chapters = new ArrayList<BookmarkWithContent>();

    public int coverPos;
    public int coverLength;
    public byte[] cover;
}
