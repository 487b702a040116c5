/*
 * Reads a section marker of one byte plus a short type, which is compared with the FLAG constants.
 * Each constant is a small code added to a base of 256, 384 or 240; e.g. FLAG_TITLE is 0x02 + 256
 * = 258 and FLAG_COVER is 0x02 + 384 = 386.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

class KebSection {
    public static final int FLAG_TITLE = 0x02 + 256;
    public static final int FLAG_AUTHOR = 0x03 + 256;
    public static final int FLAG_YEAR = 0x04 + 256;
    public static final int FLAG_MONTH = 0x05 + 256;
    public static final int FLAG_DAY = 0x06 + 256;

    public static final int FLAG_GENDER = 0x07 + 256;

    public static final int FLAG_PUBLISHER = 0x08 + 256;
    public static final int FLAG_VENDOR = 0x09 + 256;
    public static final int FLAG_COVER = 0x02 + 384;
    public static final int FLAG_CHAPTER_OFF = 0x03 + 384;
    public static final int FLAG_CHAPTER_CONTENT = 0x04 + 384;
    public static final int FLAG_CONTENT_LEN = 0x11 + 256;
    public static final int FLAG_FINISH = 0x12 + 256;
    public static final int FLAG_NOUSED1 = 0x10 + 256;
    public static final int FLAG_NOUSED2 = 0x01 + 384;
    public static final int FLAG_NOUSED3 = 0x01 + 240;
    public static final int FLAG_PIC1 = 0x0e;
    public static final int FLAG_PIC2 = 0x0f;

    // 本结构体长度为3
    public byte firstChar = 0;
    public short type = 0; // 扩展段类型

    public boolean read(IRandomAccessFile file) {
        // Values are held as Byte and Short so that a null read is caught; then both fields keep
        // their old values and false is returned.
        Byte b1 = file.readByte();
        Short s1 = file.readShort();
        if (null != b1 && null != s1) {
            firstChar = b1;
            type = s1;
            return true;
        }
        return false;
    }
}
