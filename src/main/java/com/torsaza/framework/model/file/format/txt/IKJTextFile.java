package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

/**
 * A book read as text: its text bytes in the encoding getEncoder() names, read from a text
 * position, with the chapters and links the format carries.
 */
public interface IKJTextFile extends IKJFile {
    long getTextLength();

    void setTextPos(long pos);

    long getTextPos();

    ITextEncoding getEncoder();

    int read(byte[] buf);

    boolean canBuildChapters();

    List<BookmarkWithContent> getAllChapters();

    HyperLinks getHypterLinks();

    String getHyperLinkPath(HyperLink link);
}
