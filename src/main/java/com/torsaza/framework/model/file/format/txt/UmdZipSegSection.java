/*
 * Holds a 9-byte segment header (byte, short, byte, byte, int), which read fills in that order
 * from a random-access file. The predicates classify the header by its first byte and its short
 * field. firstChar 35 together with short 241 or 10 counts as unused, and 35 with 129 marks the
 * end. A header is valid only when firstChar is 35 or 36.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

final class UmdZipSegSection {
    byte firstChar;
    short noUsed1;
    byte noUsed2;
    byte noUsed3;
    int length;

    UmdZipSegSection() {
        super();
        this.firstChar = (byte)0;
        this.noUsed1 = (short)0;
        this.noUsed2 = (byte)0;
        this.noUsed3 = (byte)0;
        this.length = 0;
    }

    /**
     * Subtracts 9, the total size of the fields read here (1+2+1+1+4 bytes). For example, length
     * 100 gives 91. The subtraction is done in int before widening to long.
     */
    public long getCount() {
        return this.length - 9;
    }

    public boolean isNoused() {
        if(this.firstChar == 35) {
            if((this.noUsed1 == 241 || this.noUsed1 == 10)) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Same test as isNoused, except the second accepted value is 272 instead of 10.
     */
    public boolean kebIsNoused() {
        if(this.firstChar == 35) {
            if((this.noUsed1 == 241 || this.noUsed1 == 272)) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Only the short value 241 yields 12 bytes to skip. Every other value yields 0, and firstChar
     * is not checked.
     */
    public int getSkipNousedBytes() {
        if(this.noUsed1 == 241) {
            return 12;
        }

        return (int)0;
    }

    public boolean isEnd() {
        if(this.firstChar == 35) {
            if(this.noUsed1 != 129) {
                return false;
            }

            return true;
        }

        return false;
    }

    public boolean isValid() {
        if(this.firstChar != 36 && this.firstChar != 35) {
            return false;
        }

        return true;
    }

    /**
     * All five reads happen before any field is assigned. The result depends only on whether the
     * int read returned null.
     */
    public boolean read(IRandomAccessFile file) {
        Byte first = file.readByte();
        Short unused1 = file.readShort();
        Byte unused2 = file.readByte();
        Byte unused3 = file.readByte();
        Integer len = file.readInt();
        if(len == null) {
            return false;
        }

        this.firstChar = first.byteValue();
        this.noUsed1 = unused1.shortValue();
        this.noUsed2 = unused2.byteValue();
        this.noUsed3 = unused3.byteValue();
        this.length = len.intValue();
        return true;
    }
}
