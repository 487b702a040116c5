/*
 * Holds the KEB package header. read fills the fields in declaration order: three flag bytes, a
 * 32-byte DRM block, firstChar, two shorts, type and pkgSeed. The other methods check the K-E-B
 * flags and the type, and test, overwrite or compare the DRM bytes.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

// 开卷包头
class KebHeader {

    public byte    flag1;            // 首标识'K'
    public byte    flag2;            // 首标识'E'
    public byte    flag3 = 0;        // 首标识'B'

    /**
     * Its length of 32 is the exact size that writeDRM and vertifyDRM require.
     */
    public byte[]  drm   = new byte[32];   // 32个字节的DRM信息

    public byte    firstChar = 0;
    public short   noused    = 0;
    public short   noused1   = 0;

    public byte    type      = 0;    // 01=文本，02=图文
    public short   pkgSeed   = 0;

    // 从文件读取包头各字段
    public boolean read(IRandomAccessFile file) {
        // The field order here fixes the header layout; read returns true even if the file runs
        // short.
        flag1 = file.readByte();
        flag2 = file.readByte();
        flag3 = file.readByte();
        file.read(drm);
        firstChar = file.readByte();
        noused = file.readShort();
        noused1 = file.readShort();
        type = file.readByte();
        pkgSeed = file.readShort();
        return true;
    }

    public boolean isValidUmdFormat() {
        return (flag1 == 'K') && (flag2 == 'E') && (flag3 == 'B');
    }

    /**
     * A constant that does not depend on any field read.
     */
    public int nextOffset() {
        return 11;
    }

    public boolean isTextDoc() {
        return type == 1;
    }

    public boolean isPicDoc() {
        return type == 2;
    }

    // 是否为空的DRM
    public boolean isEmptyDRM() {
        // True only when all 32 DRM bytes are zero.
        boolean ret = true;
        for (int ii = 0; ii < drm.length; ii++) {
            if (drm[ii] != 0) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    // 写入DRM
    public boolean writeDRM(byte drm_buf[]) {
        boolean ret = false;

        // The input must be exactly as long as drm; otherwise drm is left unchanged and false is
        // returned.
        if (null != drm_buf && drm_buf.length == drm.length) {
            for (int ii = 0; ii < drm.length; ii++) {
                drm[ii] = drm_buf[ii];
            }
            ret = true;
        }

        return ret;
    }

    // 验证DRM
    public boolean vertifyDRM(byte drm_buf[]) {
        boolean ret = false;

        // A null or wrong-length input returns false without comparing; a match requires every
        // byte to be equal.
        if (null != drm_buf && drm_buf.length == drm.length) {
            ret = true;
            for (int ii = 0; ii < drm.length; ii++) {
                if (drm[ii] != drm_buf[ii]) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }
}
