/*
 * Opens a directory as a picture book, with PicDirFileInfo feeding its files to the composite
 * base; it reports format DIR, is a picture directory and never a comic.
 */
package com.torsaza.framework.model.file.format.pic;

/**
 * 图片目录：目录中的图片按文件名排序，逐个作为内部文件打开
 */
public class KJPicDir extends KJCompositePicFile {
    public KJPicDir() {
        super(new PicDirFileInfo());
    }

    @Override
    public CharSequence getFormatName() {
        return "DIR";
    }

    @Override
    public boolean isPicDir() {
        return true;
    }

    @Override
    public boolean isComic() {
        return false;
    }

    /**
     * 当前图片文件在磁盘上的路径（目录 + "/" + 文件名）
     */
    public String getCurFilePath() {
        // The cast holds because the constructor installs a PicDirFileInfo; the current picture
        // position picks the entry.
        return ((PicDirFileInfo) fileInfo).getInnerFilePath(getPicPos());
    }
}
