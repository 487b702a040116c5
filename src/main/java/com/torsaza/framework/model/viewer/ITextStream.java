package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.txt.IKJTextFile;

/**
 * Character stream over a text file, read forwards (next) and backwards (prev) one character at a
 * time. A bookmark is the stream position in the file's text units.
 */
public interface ITextStream {
    boolean open(IKJTextFile file, int bufCap);

    boolean isOpen();

    boolean close();

    IKJTextFile getTextFile();

    boolean isValidBookmark(long offset);

    long getBookmark();

    boolean setBookmark(long offset);

    /** Drops the buffered text, e.g. after the file switched to another inner file. */
    void clearBuf();

    boolean next(char[] wr);

    boolean prev(char[] wr);

    boolean isEof();

    boolean isBof();
}
