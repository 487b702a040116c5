package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;

/**
 * A tool of a document's KJViewerToolPool: the active tool gets the touch and key input. Each
 * handler returns true when it used the event. getSketchesRender may give a render that replaces
 * the document's own while the tool is active.
 */
public interface IKJViewerTool {
    boolean onPointDown(int pointId, int x, int y);

    boolean onPointUp(int pointId, int x, int y);

    boolean onPointMove(int pointId, int x, int y);

    boolean onPoint2Down(int pointId, int x1, int y1, int x2, int y2);

    boolean onPoint2Up(int pointId, int x1, int y1, int x2, int y2);

    boolean onPoint2Move(int pointId, int x1, int y1, int x2, int y2);

    boolean onKeyDown(int code);

    boolean onKeyUp(int code);

    IDocumentRender getSketchesRender();

    void onActive();

    void onDeactive();

    void onCreate(IDocument doc);

    CharSequence getName();
}
