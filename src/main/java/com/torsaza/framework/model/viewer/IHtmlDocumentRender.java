package com.torsaza.framework.model.viewer;

/**
 * Render of html documents (a web view): it loads a page and owns the reading position in it.
 */
public interface IHtmlDocumentRender extends IDocumentRender {
    void loadHtml(String url, Bookmark bookmark);

    void unload();

    long getContentLength();

    BookmarkWithContent getBookmark();

    long getCurPos();

    void setCurPos(long pos);

    float getPercent();

    boolean setPercent(float percent);
}
