/*
 * Reads the header of the 0x83 section, which is followed by one four-byte text offset per
 * chapter. getCount tells UmdParser.readChapterOff how many offsets to read.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**0x83片段定义，存储每个目录项在实际文本中存储的位置*/
class UmdChapterOffSection {

    public byte noUsed1;                //0x00
    public int number = 0;              //0x00000001
    public byte firstChar2 = 0;			//$
    public int number2 = 0;             //0x00000001
    public int length = 0;              //section长度
    public byte noUsed9;

    /**返回总章节数量*/
    public int getCount(){
        // A stored length of 49 gives (49 - 9) / 4 = 10 chapters. Leftover bytes that do not fill
        // a whole entry are dropped by integer division.
        return (length - 9) / 4;
    }

    public boolean isValid(){
        return firstChar2 == '$';
    }

    /**
     * Reads the same 15-byte layout as the 0x84 header and reports success from the final length
     * int.
     */
    public boolean read(IRandomAccessFile file){
        file.readShort();               //no_used[2]
        Integer num1 = file.readInt();
        Byte first = file.readByte();
        Integer num2 = file.readInt();
        Integer len = file.readInt();

        boolean ret = false;
        if (len != null){
            number = num1;
            firstChar2 = first;
            number2 = num2;
            length = len;

            ret = true;
        }
        return ret;
    }
}
