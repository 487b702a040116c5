/*
 * Picture book inside a RAR archive, read through RarTxtFileInfo; the upper-cased format name
 * decides whether it counts as a CBR comic.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.format.txt.RarTxtFileInfo;

/**
 * rar/cbr: 压缩包内的图片，解压到缓存后逐个作为内部文件打开
 */
public class KJPicFileRar extends KJCompositePicFile {
    private final String formatName;

    public KJPicFileRar(String formatName) {
        // KJTextFileRar passes true to the same info class for text books.
        super(new RarTxtFileInfo(false));
        // Upper-casing lets isComic match "cbr" as well as "CBR".
        this.formatName = formatName.toUpperCase();
    }

    @Override
    public CharSequence getFormatName() {
        return formatName;
    }

    @Override
    public boolean isPicDir() {
        return false;
    }

    @Override
    public boolean isComic() {
        return "CBR".equals(formatName);
    }
}
