package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.pic.IKJPicFile;

/**
 * A picture document (type 3): one picture per page, with zoom and pan.
 */
public interface IPicDocument extends IDocument {
    IKJPicFile getIKJPicFile();

    float getZoomScale();

    boolean wholeImgInTheScreen();

    void offsetScreen(Point offset);
}
