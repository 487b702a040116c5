/*
 * Declares what the viewer needs from an open book: moving by position, percent, page or inner
 * file, keeping bookmarks and chapters, drawing through a render onto an IDisplay, and handling
 * commands, keys and timers.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.util.List;

/**
 * A book opened in a KJViewer. Document types (getDocType): 1 text, 2 html, 3 pictures, 4 epub.
 * Positions (getCurPos, Bookmark.txtPos) are in the document's own unit; percent runs from 0 to 1.
 */
public interface IDocument {
    KJViewerContextInfo getContextInfo();

    void setContextInfo(KJViewerContextInfo info);

    float getPercent();

    boolean setPercent(float percent);

    long getCurPos();

    /**
     * The picture slide show calls setCurPos(0) to go back to the first picture after the last one
     * when loop is set, and then refreshes the viewer.
     */
    boolean setCurPos(long pos);

    CharSequence getFullPath();

    CharSequence getRealPath();

    boolean isOpen();

    boolean close();

    CharSequence getFormatName();

    int getDocType();

    /** The inner path of url when it names a file inside this document, otherwise null. */
    String getInnerFile(String url);

    boolean openPrevFile();

    boolean openNextFile();

    boolean isEof();

    boolean isBof();

    List<InnerFileInfo> getCompositeFileChapters();

    boolean canBuildChapters();

    List<InnerFileInfo> getInnerFiles();

    InnerFileInfo getCurOpenInnerFile();

    int getCurOpenInnerFileIndex();

    boolean openNextInnerFile();

    boolean openPrevInnerFile();

    boolean openInnerFile(String innerFile, Bookmark bm);

    boolean isCompositeFile();

    boolean isNetFile();

    BookmarkWithContent getBookmark();

    boolean addBookmark(BookmarkWithContent bm, boolean checkDup);

    List<BookmarkWithContent> getBookmarks();

    void saveBookmarks(boolean isOnline);

    List<BookmarkWithContent> getChapters();

    void setChapters(List<BookmarkWithContent> chapters);

    void saveChapters();

    boolean prevPage();

    boolean nextPage();

    /**
     * Takes the same area and clip as IDocumentRender.draw.
     */
    void draw(IDisplay display, Rect area, Rect clip);

    /**
     * The byte return limits a width to at most 127.
     */
    byte getWidth(char ch);

    IDocumentRender getDocRender();

    KJViewer getViewer();

    KJViewerToolPool getToolPool();

    /**
     * cmd uses the command numbers that Keyboard assigns to keys, e.g. 116 next page and 117
     * previous page.
     */
    boolean onViewerCmd(int cmd);

    boolean viewerCmdIsEnable(int cmd);

    boolean onKeyDown(int keyCode);

    boolean onKeyUp(int keyCode);

    void onTimer(int timerId);

    int[] getActiveToolbar();

    int[] getActiveToolbarCandiCmds();

    void resetActiveToolbar();

    Keyboard getActiveKeyboard();

    void setNormalMode();

    boolean isNormalMode();

    void startScroll();

    /**
     * The picture slide show calls stopScroll itself after the last picture when loop is off.
     */
    void stopScroll();
}
