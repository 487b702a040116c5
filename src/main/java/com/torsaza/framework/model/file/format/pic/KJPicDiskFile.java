/*
 * Opens one picture through an IRandomAccessFile only long enough to build its KJPicDataImpl. A
 * memory-backed file hands over its bytes, and a disk file hands over just its path. Open state
 * follows picFilePath rather than the underlying file, which is closed as soon as open finishes.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.IRandomAccessFile;

public class KJPicDiskFile extends KJPicFile {
    protected String picFilePath; // 图片文件路径
    protected KJPicDataImpl picData;

    public KJPicDiskFile(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public String getFormatName() {
        return "DIR";
    }

    @Override
    public boolean close() {
        // Returns true whatever the base close reports, and drops the path and picture data.
        super.close();

        picFilePath = null;
        picData = null;
        return true;
    }

    @Override
    public boolean isOpen() {
        return picFilePath != null;
    }

    @Override
    public boolean open(String filePath) {
        // Refuses to reopen while already open, so callers must close first.
        if (isOpen() || !file.open(filePath)) {
            return false;
        }

        if (file.isMemFile()) {
            byte[] decodeData = file.getMemFileData();
            // A memory file that gives no bytes counts as a failed open, and the file is released.
            if (decodeData == null) {
                file.close();
                return false;
            }

            picData = new KJPicDataImpl();
            picData.initMemPicData(filePath, decodeData);
        } else {
            picData = new KJPicDataImpl();
            picData.initDiskPicData(filePath);
        }
        picFilePath = filePath;

        // 释放文件资源(如果文件不需要了)
        file.close();
        return true;
    }

    /**
     * 根据编号获取图片数据
     */
    @Override
    public IKJPicData getPicData() {
        return picData;
    }
}
