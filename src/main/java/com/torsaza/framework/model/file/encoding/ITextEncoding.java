package com.torsaza.framework.model.file.encoding;

import com.torsaza.framework.model.file.CharsetConvertArg;

/**
 * Decodes a text one char at a time, forwards or backwards, from a byte buffer. The type codes are
 * those of TextEncoding.create; the flag is the byte-order mark that starts a file in this
 * encoding.
 */
public interface ITextEncoding {
    byte getType();

    byte getMaxByteCount();

    byte getFlagSize();

    byte[] getFlag();

    boolean isFixedBytes();

    boolean nextChar(CharsetConvertArg arg);

    boolean prevChar(CharsetConvertArg arg);
}
