/*
 * Reads the header of the 0x82 cover section. UmdParser.readCoverFile then reads the getLength
 * bytes of image data that follow it.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**0x82片段定义，封面部分，支持在section里面定义读取封面，不过不是所有的umd都支持*/
class UmdCoverSection{

    public byte noUsed1;                //0x00
    public byte noUsed10;               //0x01
    public byte noUsed11;               //0x00
    public int number = 0;              //0x00000001
    public byte firstChar2 = 0;			//$
    public int number2 = 0;             //0x00000001
    public int fileLength = 0;          //封面图片的长度

    public boolean isValid(){
        return firstChar2 == '$';
    }

    public int getLength(){
        // A stored length of 1009 gives 1000 bytes. Lengths under 9 clamp to 0, which yields an
        // empty cover rather than a negative array size.
        return fileLength >= 9 ? fileLength - 9 : 0;
    }

    /**
     * Consumes 16 bytes and fails unless every int and the marker byte were read.
     */
    public boolean read(IRandomAccessFile file){
        file.readShort();               //no_used[2]
        file.readByte();                //no_used
        Integer num1 = file.readInt();
        Byte first = file.readByte();
        Integer num2 = file.readInt();
        Integer len = file.readInt();

        boolean ret = false;
        if (num1 != null && first != null && num2 != null && len != null){
            number = num1;
            number2 = num2;
            firstChar2 = first;
            fileLength = len;

            ret = true;
        }
        return ret;
    }
}
