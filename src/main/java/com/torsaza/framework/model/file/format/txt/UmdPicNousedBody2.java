/*
 * Reads the header that follows a 0x81 section. UmdParser.readNoUsedSection2 then skips getLength
 * bytes.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**用于0x81片段之后的段落*/
class UmdPicNousedBody2 {

    public byte flag1 = 0;          //0x00
    public byte flag9 = 0;          //0x00
    public int num1 = 0;            //0x0001
    public byte firstChar2 = 0;     //$
    public int num2 = 0;            //0x0000
    public int length = 0;          //片段后面部分长度

    public int getLength(){
        // Rounds the remaining length down to a multiple of four: a stored length of 30 gives 21
        // and then 20.
        return (length - 9) / 4 * 4;
    }

    /**
     * Consumes 15 bytes: two single bytes, an int, the marker byte and two ints. Success depends
     * only on the final length int.
     */
    public boolean read(IRandomAccessFile file){
        Byte no_used = file.readByte();
        Byte no_used2 = file.readByte();
        Integer any = file.readInt();
        Byte first = file.readByte();
        Integer any2 = file.readInt();
        Integer len = file.readInt();

        boolean ret = false;
        if (len != null){
            flag1 = no_used.byteValue();
            flag9 = no_used2.byteValue();
            num1 = any;
            firstChar2 = first;
            num2 = any2;

            length = len;

            ret = true;
        }
        return ret;
    }
}
