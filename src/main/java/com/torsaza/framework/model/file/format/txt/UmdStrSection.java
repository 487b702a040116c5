/*
 * Holds a two-byte string-section header: an ignored byte and a length byte, which read fills from
 * a random-access file.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

class UmdStrSection {
    public byte noUsed1;
    public byte strLen;

    public UmdStrSection() {
        super();
    }

    /**
     * Gives the stored length minus 5, cut back to a byte: strLen 20 gives 15, and strLen 3 gives
     * -2.
     */
    public byte getStrLen() {
        return (byte)(this.strLen - 5);
    }

    public boolean read(IRandomAccessFile file) {
        Byte unused = file.readByte();
        Byte len = file.readByte();
        if((unused == null) || (len == null)) {
            return false;
        }

        this.noUsed1 = unused.byteValue();
        this.strLen = len.byteValue();
        return true;
    }
}
