package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**0xF1片段的内容（标志、长度和16字节的数据），不使用，跳过*/
class UmdPicNousedBody3 {

    public byte flag = 0;           //0x00
    public byte length = 0;         //片段长度，含段头3字节，通常为0x15
    public byte[] data;

    /** Reads the rest of the section and leaves the file just after it. */
    public boolean read(IRandomAccessFile file) {
        Byte f = file.readByte();
        Byte len = file.readByte();
        if (f == null || len == null) return false;
        flag = f;
        length = len;
        int rest = (length & 0xFF) - 5;
        if (rest < 0) return false;
        data = new byte[rest];
        return rest == 0 || file.read(data) == rest;
    }
}
