/*
 * Base for a file that holds exactly one picture. It is never a picture directory, its count is
 * fixed at 1 and its position at 0.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.IRandomAccessFile;

public abstract class KJPicFile extends KJPicFileBase {

    protected KJPicFile() {
    }

    protected KJPicFile(IRandomAccessFile file) {
        super(file);
    }

    @Override
    public boolean isPicDir() {
        return false;
    }

    /**
     * 获取图片文件中图片的数量
     */
    @Override
    public int getPicCount() {
        return 1;
    }

    /**
     * 获取当前图片文件中的图片索引位置
     */
    @Override
    public int getPicPos() {
        return 0;
    }

}
