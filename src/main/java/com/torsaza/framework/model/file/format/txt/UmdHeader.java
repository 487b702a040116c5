package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

// UMD包头
class UmdHeader {

    /**
     * Header layout in read order: the 4-byte mark 89 9B 9A DE, then the first section '#', its
     * type 0x0001, a byte, the section length 8, the document type and a short, 12 bytes in all.
     */
    public static final int UMD_FLAG = 0xde9a9b89;

    public Integer flag      = null;   // 首标识 0xde9a9b89
    public Byte    firstChar = null;   // '#'
    public Short   sectionType = null; // 0x0001
    public Byte    noused    = null;
    public Byte    length    = null;   // 8

    public byte    type      = 0;      // 01=文本，02=图文
    public short   pkgSeed   = 0;

    // 从文件读取包头各字段
    public boolean read(IRandomAccessFile file) {
        flag = file.readInt();
        firstChar = file.readByte();
        sectionType = file.readShort();
        noused = file.readByte();
        length = file.readByte();
        Byte t = file.readByte();
        Short seed = file.readShort();
        if (t == null || seed == null) return false;
        type = t;
        pkgSeed = seed;
        return true;
    }

    public boolean isValidUmdFormat() {
        return flag != null && flag == UMD_FLAG && firstChar != null && firstChar == '#'
                && sectionType != null && sectionType == 1;
    }

    public boolean isTextDoc() {
        return type == 1;
    }

    public boolean isPicDoc() {
        return type == 2;
    }
}
