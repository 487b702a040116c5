package com.torsaza.framework.model.viewer;

/**
 * Draws a document on a display. area is the document's work area, clip the part to redraw.
 * Renders are registered per document type in DocumentRenderFactory.
 */
public interface IDocumentRender {
    void draw(IDisplay display, IDocument doc, Rect area, Rect clip);
}
