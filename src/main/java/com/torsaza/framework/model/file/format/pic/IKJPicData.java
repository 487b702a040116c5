package com.torsaza.framework.model.file.format.pic;

/**
 * 一张图片的数据：磁盘上的图片文件，或内存中的图片内容（压缩包里的图片）
 */
public interface IKJPicData {
    /** 图片的全路径 */
    String getFullPath();

    /** 图片数据是否在内存中 */
    boolean isMemPic();

    /** 内存中的图片数据，不在内存时为null */
    byte[] getMemPicData();
}
