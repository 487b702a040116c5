package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.IKJFile;

/**
 * 图片文件接口：一个图片，或由多个图片组成的图片书（目录、ZIP/CBZ、RAR/CBR、UMD漫画）
 */
public interface IKJPicFile extends IKJFile {
    /** 是否为图片目录 */
    boolean isPicDir();

    /** 是否为漫画格式 */
    boolean isComic();

    /** 图片文件中图片的数量 */
    int getPicCount();

    /** 当前图片的索引位置 */
    int getPicPos();

    /** 当前图片的数据 */
    IKJPicData getPicData();
}
