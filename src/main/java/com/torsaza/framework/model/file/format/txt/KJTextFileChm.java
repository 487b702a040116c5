/*
 * Opens a CHM container and shows one of its inner files as text. open parses the path with
 * KJFileUrl and opens the container through the shared ChmFileInfo. It then passes either the
 * inner file named in the path or the container's default file to openInnerFile. openInnerFile
 * releases the current inner reader and installs the one ChmFileInfo returns, marked to be closed
 * on release. Inner paths always go through getRealPath, so opening, existence checks and
 * hyperlink targets all use the same resolved, bookmark-free form.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLink;

import java.util.List;

import org.chm.ChmTopicsTree;

//chm
public class KJTextFileChm extends KJCompositeTextFile {
    public KJTextFileChm(){
        super(new ChmFileInfo());
    }

    @Override
    public boolean open(String filepath) {
        // Reopening an open instance first releases the previous container and inner file.
        if (isOpen()) {
            close();
        }
        boolean ret = false;
        KJFileUrl url = KJFileUrl.parse(filepath);
        if (url != null && url.isValid()) {
            if (!fileInfo.open(url.getRealFilePath())) {
                ret = false;
            } else {
                //chm文件
                if (url.isCompositeFile()) {
                    //指定了打开内部文件
                    ret = openInnerFile(url.innerFilePath);
                } else {
                    //没有指定内部文件，打开默认内部文件
                    if (fileInfo.isOpen() && openInnerFile( ((ChmFileInfo)fileInfo).getDefaultOpenFile())) {
                        // The open succeeds only when the default inner file opens; otherwise the
                        // container is closed again, so a failed open holds nothing.
                        ret = true;
                    } else {
                        // 打开默认内部文件失败，说明chm文件有问题
                        close();
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public boolean openInnerFile(String innerFilePath) {
        boolean ret = false;
        if (fileInfo.isOpen() && innerFilePath != null) {
            // The previous inner reader is released before the next is installed, and success is
            // judged by whether the new one reports open.
            closeImpl();
            String realPath = getRealPath(innerFilePath);
            init((IKJTextFile)((ChmFileInfo)fileInfo).openInnerFile(realPath), true);
            ret = isOpen();
        }
        return ret;
    }

    @Override
    public boolean isExistInnerFile(String innerFilePath) {
        boolean ret = false;
        ChmFileInfo file = (ChmFileInfo)fileInfo;
        String realPath = getRealPath(innerFilePath);
        if (realPath != null) {
            ret = file.innerFileIsExist(realPath);
        }
        return ret;
    }

    @Override
    public CharSequence getFormatName() {
        return "CHM";
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    @Override
    public List<BookmarkWithContent> getAllChapters() {
        return null;
    }

    @Override
    public String getHyperLinkPath(HyperLink hl) {
        String ret = null;
        if (hl != null) {
            ChmFileInfo file = (ChmFileInfo)fileInfo;
            String realPath = getRealPath(hl.url);
            // A link becomes a composite path (container path plus resolved inner path) only when
            // that inner file exists; otherwise the result is null.
            if (realPath != null && file.innerFileIsExist(realPath)) {
                ret = KJFileUrl.makePath((String)getCompositeFilePath(), realPath);
            }
        }
        return ret;
    }

    /**
     * Resolves the path against the container through ChmFileInfo, then strips any bookmark part
     * so the result names a file.
     */
    private final String getRealPath(String innerFilePath) {
        String realPath = ((ChmFileInfo)fileInfo).getRealPath(innerFilePath);
        return FileInfo.getFilePathWithoutBookmark(realPath);
    }

    public ChmTopicsTree getChmTopics() {
        return ((ChmFileInfo)fileInfo).getChmTopics();
    }
}
