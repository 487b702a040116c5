package com.torsaza.framework.model.file;

import java.util.List;

/**
 * What every opened book has, whatever its kind (text, pictures, html): open/close, its paths and
 * format name, and the inner files of a composite book (archive, CHM, EPUB, ...).
 */
public interface IKJFile {
    boolean open(String filePath);

    boolean close();

    boolean isOpen();

    long getLength();

    CharSequence getFilePath();

    CharSequence getCompositeFilePath();

    CharSequence getFormatName();

    boolean isCompositeFile();

    List<InnerFileInfo> getInnerFiles();

    InnerFileInfo getCurOpenInnerFile();

    int getCurOpenInnerFileIndex();

    InnerFileInfo getPrevInnerFile();

    InnerFileInfo getNextInnerFile();

    boolean isFirstInnerFile();

    boolean isLastInnerFile();

    boolean openInnerFile(String innerFilePath);

    boolean isExistInnerFile(String innerFilePath);

    List<InnerFileInfo> getCompositeFileChapters();
}
