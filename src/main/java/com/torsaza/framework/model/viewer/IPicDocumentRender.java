package com.torsaza.framework.model.viewer;

/**
 * Render of picture documents: decodes the document's current picture (loadPic) and releases it
 * (unloadPic).
 */
public interface IPicDocumentRender extends IDocumentRender {
    boolean loadPic(IPicDocument doc);

    boolean unloadPic(IPicDocument doc);
}
