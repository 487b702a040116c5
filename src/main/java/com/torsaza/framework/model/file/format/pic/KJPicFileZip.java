/*
 * Picture book inside a ZIP archive, read through ZipPicFileInfo; the format name is upper-cased,
 * so "cbz" and "CBZ" both count as comics.
 */
package com.torsaza.framework.model.file.format.pic;

/**
 * zip/cbz: 压缩包内的图片，逐个作为内部文件（内存图片）打开
 */
public class KJPicFileZip extends KJCompositePicFile {
    private final String formatName;

    public KJPicFileZip(String formatName) {
        super(new ZipPicFileInfo());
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
        return "CBZ".equals(formatName);
    }
}
