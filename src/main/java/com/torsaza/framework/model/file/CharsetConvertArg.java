package com.torsaza.framework.model.file;

/**
 * In/out argument of ITextEncoding.nextChar/prevChar: the bytes, the position to start from, and
 * on return the decoded char and the position of the next (or previous) char.
 */
public final class CharsetConvertArg {
    public byte[] fromBuf;
    public int    beginPos;
    public int    nextPos;
    public char   result;

    public void init(byte[] fromBuf, int beginPos) {
        this.fromBuf = fromBuf;
        this.beginPos = beginPos;
        this.nextPos = beginPos;
        this.result = 0;
    }
}
