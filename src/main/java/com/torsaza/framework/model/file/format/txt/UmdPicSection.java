/*
 * Reads the nine-byte header before each picture in a UMD picture document: a '$' marker, an
 * ignored int and a length.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**0x0E片段类型*/
class UmdPicSection{

    public byte firstChar2 = 0;	    //$
    public int noUsed1 = 0;         //一直是0x00000000
    public int picLength = 0;       //当前zip文件的长度

    public int getLength(){
        // The image size is the stored length minus 9: a stored length of 5009 gives 5000 bytes,
        // which readPicFile records and then skips.
        return picLength - 9;
    }

    public boolean isValid(){
        return firstChar2 == '$';
    }

    public boolean read(IRandomAccessFile file){
        Byte first = file.readByte();
        file.readInt();
        Integer len = file.readInt();

        boolean ret = false;
        if (len != null){
            firstChar2 = first;
            picLength = len;
            ret = true;
        }
        return ret;
    }
}
