/*
 * Reads the 0x0b section body: two skipped bytes, then the total text length before compression,
 * which UmdParser stores in the file info.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**0x0b片段定义，里面包含所有文本的长度，后面是所有文本，经过0x84片段后面的zip算法解压缩，供应用程序使用*/
class UmdContentSizeSection{

    public byte noUsed0;                //0x00
    public byte noUsed9;                //0x90

    public int contentLen = 0;       //有用文本在zip压缩之前的原始长度

    /**
     * Fails when either read returns null, leaving contentLen unchanged.
     */
    public boolean read(IRandomAccessFile file){
        Short no_used = file.readShort();       //no_used[2]
        Integer len = file.readInt();

        boolean ret = false;
        if (no_used != null && len != null){
            contentLen = len;
            ret = true;
        }
        return ret;
    }
}
