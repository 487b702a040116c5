package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.html.IKJHtmlFile;

/**
 * An html document (type 2), shown by an IHtmlDocumentRender; positions are in the render's
 * content units.
 */
public interface IHtmlDocument extends IDocument {
    long getContentLength();

    IKJHtmlFile getIKJHtmlFile();
}
