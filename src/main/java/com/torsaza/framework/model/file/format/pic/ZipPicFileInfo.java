/*
 * Reuses the archive handling of ZipTxtFileInfo for picture archives. Only two things change: how
 * an extracted entry becomes a file, and how entries are registered.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.RandomAccessMemFile;
import com.torsaza.framework.model.file.format.txt.ZipTxtFileInfo;

public class ZipPicFileInfo extends ZipTxtFileInfo {

    @Override
    protected IKJFile openMemKJFile(byte[] fileData, String subMemFilePath) {
        IRandomAccessFile memFile = new RandomAccessMemFile(fileData, subMemFilePath);
        IKJPicFile curPicFile = KJFileFactory.createKJPicFile(FileInfo.getFileExeName(subMemFilePath), memFile);
        if (curPicFile == null || !curPicFile.open(subMemFilePath)) {
            if (curPicFile != null) {
                curPicFile.close();
            }

            if (memFile != null) {
                memFile.close();
            }
            return null;
        }

        return curPicFile;
    }

    @Override
    protected InnerFileInfo addInnerFile(String innerFilePath, short State) {
        return addInnerPicFile(innerFilePath, State);
    }

}
