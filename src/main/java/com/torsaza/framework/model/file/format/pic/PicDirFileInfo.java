/*
 * Treats a directory on disk as a composite picture file. open registers the directory's regular
 * files, sorted by name, as inner picture entries. openInnerFile builds a picture file for one
 * entry, chosen by its file extension, and records it as the current one.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.PathFileInfo;

import java.io.File;

public class PicDirFileInfo extends CompositeFileInfo {

    /**
     * 根据文件路径打开文件(如：[File:xx/xxx/xxx/dir])
     */
    @Override
    public boolean open(String filePath) {
        // Clears entries from any earlier open so two directories never mix.
        close();

        if (!FileSystem.dirIsExist(filePath)) {
            return false;
        }

        // The file list can be null. Only entries marked isFile are added, so subdirectories are
        // skipped.
        PathFileInfo files = new PathFileInfo(new File(filePath), null);
        if (files.files != null) {
            files.sortByName();

            // 添加子文件
            for (FileInfo file : files.files) {
                if (file.isFile) {
                    addInnerPicFile(file.fileOrDir, (short) 1);
                }
            }
        }

        // 默认文件总是打开的
        composeFilePath = filePath;
        // An existing but empty directory still counts as opened.
        return true;
    }

    /**
     * 打开子文件
     */
    @Override
    public IKJPicFile openInnerFile(int theFileIndex) {
        // Returns null when there are no entries or the index is past the end.
        if (innerFiles == null || theFileIndex >= innerFiles.size()) {
            return null;
        }

        String fullFilePath = composeFilePath + "/" + innerFiles.get(theFileIndex).innerFilePath;
        // The file extension picks the picture class. If creation or open fails, the half-made
        // file is closed and null is returned.
        IKJPicFile subFile = KJFileFactory.createKJPicFile(FileInfo.getFileExeName(fullFilePath));
        if (subFile == null || !subFile.open(fullFilePath)) {
            if (subFile != null) {
                subFile.close();
            }
            return null;
        }

        // The current index and path change only after a successful open, so a failure keeps the
        // previous current entry.
        curOpenFileIndex = theFileIndex;
        curOpenFileFullPath = KJFileUrl.makePath(composeFilePath, innerFiles.get(curOpenFileIndex).innerFilePath);
        return subFile;
    }

    public String getInnerFilePath(int index) {
        // Joins the directory and entry name with "/", the same way openInnerFile builds the path
        // it opens, and gives null past the end.
        return innerFiles == null || index >= innerFiles.size() ? null : composeFilePath + "/" + innerFiles.get(index).innerFilePath;
    }

}
