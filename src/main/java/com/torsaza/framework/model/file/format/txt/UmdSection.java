/*
 * Holds the header of one section read from a random-access file: a single byte followed by a
 * short type code. The FLAG_* constants name type codes as plain integers. The constructor zeroes
 * both fields, and read overwrites them only when both values come back non-null.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

class UmdSection {
    public static final int FLAG_NOUSED1 = 10;
    public static final int FLAG_TITLE = 2;
    public static final int FLAG_AUTHOR = 3;
    public static final int FLAG_YEAR = 4;
    public static final int FLAG_MONTH = 5;
    public static final int FLAG_DAY = 6;
    public static final int FLAG_GENDER = 7;
    public static final int FLAG_PUBLISHER = 8;
    public static final int FLAG_VENDOR = 9;
    public static final int FLAG_COVER = 130;
    public static final int FLAG_CHAPTER_OFF = 131;
    public static final int FLAG_CHAPTER_CONTENT = 132;
    public static final int FLAG_CONTENT_LEN = 11;
    public static final int FLAG_FINISH = 12;
    public static final int FLAG_NOUSED2 = 129;
    public static final int FLAG_NOUSED3 = 241;
    public static final int FLAG_PIC1 = 14;
    public static final int FLAG_PIC2 = 15;
    public byte firstChar;
    public short type;

    public UmdSection() {
        this.firstChar = (byte)0;
        this.type = (short)0;
    }

    public boolean read(IRandomAccessFile file) {
        // Both values are read in file order, byte then short, before either is checked. If one is
        // null the method returns false and the fields keep their previous values.
        Byte first = file.readByte();
        Short sectionType = file.readShort();
        if((first == null) || (sectionType == null)) {
            return false;
        }

        this.firstChar = first.byteValue();
        this.type = sectionType.shortValue();
        return true;
    }
}
