/*
 * Holds one picture's source: always a path, and also the bytes when the picture comes from
 * memory. isMemPic tells the two cases apart by whether bytes are set. Each init call clears both
 * fields first, so no stale bytes carry over.
 */
package com.torsaza.framework.model.file.format.pic;

public class KJPicDataImpl implements IKJPicData {
    protected String picFullPath; // 图片数据全路径
    protected byte[] picMemStream; // 画面数据

    public KJPicDataImpl() {
    }

    // 图片文件来自磁盘
    public void initDiskPicData(String decodeFullPath) {
        clear();
        picFullPath = decodeFullPath;
    }

    // 图片文件来自内存(压缩包里画面)
    public void initMemPicData(String decodeFullPath, byte[] memStream) {
        clear();
        picFullPath = decodeFullPath;
        // Stores the caller's array by reference without copying it.
        picMemStream = memStream;
    }

    public void clear() {
        picFullPath = null;
        picMemStream = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // IKJPicData接口实现
    @Override
    public String getFullPath() {
        return picFullPath;
    }

    @Override
    public boolean isMemPic() {
        return picMemStream != null;
    }

    @Override
    public byte[] getMemPicData() {
        return isMemPic() ? picMemStream : null;
    }
}
