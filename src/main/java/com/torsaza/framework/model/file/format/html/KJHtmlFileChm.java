/*
 * Reads CHM help files through a ChmFileInfo passed to the composite base. Every path given by a
 * caller is first mapped by the ChmFileInfo and then stripped of its bookmark part before it is
 * opened or checked. The first page shown is the home file, falling back to the default page, and
 * the inner file list is reused as the chapter list.
 */
package com.torsaza.framework.model.file.format.html;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;

import java.util.List;

/**
 * 提供chm文件的解析支持
 */
public class KJHtmlFileChm extends KJCompositeHtmlFile {

    public KJHtmlFileChm() {
        super(new ChmFileInfo());
    }

    @Override
    public CharSequence getFormatName() {
        return "CHM";
    }

    @Override
    protected boolean loadFirstInnerFile() {
        // Tries the CHM home file first; if it is null or fails to open, it falls back to the
        // default open file.
        ChmFileInfo chmFileInfo = (ChmFileInfo) fileInfo;
        String filePath = chmFileInfo.getHomeFile();
        return (filePath != null && openInnerFile(filePath))
                || openInnerFile(chmFileInfo.getDefaultOpenFile());
    }

    @Override
    public boolean openInnerFile(String filePath) {
        // Opening needs an open CHM and a non-null path, and the path is resolved and stripped of
        // its bookmark before it reaches the CHM reader.
        return fileInfo.isOpen() && filePath != null && ((ChmFileInfo) fileInfo).openInnerFile(getRealPath(filePath));
    }

    @Override
    public boolean isExistInnerFile(String filePath) {
        ChmFileInfo chmFileInfo = (ChmFileInfo) fileInfo;
        filePath = getRealPath(filePath);
        return filePath != null && chmFileInfo.innerFileIsExist(filePath);
    }

    /**
     * 得到实际的文件路径(去掉书签部分)
     */
    private final String getRealPath(final String filePath) {
        // The ChmFileInfo maps the path first, and the bookmark part is removed afterwards, so an
        // anchor never reaches the inner-file lookup.
        return FileInfo.getFilePathWithoutBookmark(((ChmFileInfo) fileInfo).getRealPath(filePath));
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return getInnerFiles(); // 用得到的内部文件作为章节列表！
    }
}
