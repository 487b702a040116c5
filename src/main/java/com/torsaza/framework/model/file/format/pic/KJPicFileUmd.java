/*
 * Comic view of a UMD picture document: the given random-access file goes to UmdPicFileInfo, and
 * the book always reports UMD, comic, and not a picture directory.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.format.txt.UmdPicFileInfo;

/**
 * umd漫画：UMD图文文档中的图片，逐个作为内部文件（内存图片）打开
 */
public class KJPicFileUmd extends KJCompositePicFile {
    public KJPicFileUmd(IRandomAccessFile file) {
        super(new UmdPicFileInfo(file));
    }

    @Override
    public CharSequence getFormatName() {
        return "UMD";
    }

    @Override
    public boolean isPicDir() {
        return false;
    }

    @Override
    public boolean isComic() {
        return true;
    }
}
