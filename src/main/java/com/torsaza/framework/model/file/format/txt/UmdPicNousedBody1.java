package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**用于图片之后0x0A片段的其余部分（UmdPicNousedSection 已读出 '#' 和类型）*/
class UmdPicNousedBody1 {

    public byte flag = 0;           //0x00
    public byte length = 0;         //片段长度，含已读的3字节
    public int num = 0;             //随机数

    /** Reads the rest of the section and leaves the file just after it. */
    public boolean read(IRandomAccessFile file) {
        Byte f = file.readByte();
        Byte len = file.readByte();
        if (f == null || len == null) return false;
        flag = f;
        length = len;
        int rest = (length & 0xFF) - 5;
        if (rest == 4) {
            Integer n = file.readInt();
            if (n == null) return false;
            num = n;
        } else if (rest > 0) {
            file.seek(file.getCurPos() + rest);
        }
        return true;
    }
}
