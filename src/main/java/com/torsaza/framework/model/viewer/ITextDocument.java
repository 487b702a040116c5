package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.txt.IKJTextFile;

import java.util.List;

/**
 * A text document (type 1): scrolling, search, selection, links, annotations and chapters on top
 * of IDocument.
 */
public interface ITextDocument extends IDocument {
    /** One auto-scroll or drag step; lines is the drag offset (0 for a timed step). */
    boolean autoScroll(int lines);

    void startDragScroll(float velocity);

    boolean stopDragScroll();

    SearchResult search(Bookmark bm, String key, SearchCallback callback);

    SearchResult search(Bookmark bm, int charDelta, String key, SearchCallback callback);

    TextRange selectText(int cursorX, int cursorY);

    void setSelection(TextRange range);

    HyperLink hitHyperLink(int cursorX, int cursorY);

    boolean jumpToLink(HyperLink link);

    Annotation hitAnnotation(int cursorX, int cursorY);

    Annotations getAnnotations();

    void saveAnnotations();

    boolean jumpNextChapter();

    boolean jumpPrevChapter();

    List<BookmarkWithContent> findAllChapter(char prefix, char postfix);

    IKJTextFile getITextFile();
}
