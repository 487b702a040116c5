/*
 * Text selection tool. On activation it selects the text at the stored long-press context point,
 * or the page's middle line when there is none, and clears that context. Each later press, move
 * and release moves whichever selection end is nearer the touched word. isSelectedMode, set on
 * activation, makes moves and the release ignored until the next press. Deactivation clears the
 * selection. doc is set only by onCreate, which must run before the other callbacks.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.KJViewerContextInfo;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.TextRange;

public class KJViewerTxtSelTool extends KJViewerToolBase {
    public static final String Name = "Text.SelTool";
    protected IDocument doc = null;
    /**
     * One-element array passed to hitWord; afterward its value is read as an index into the hit
     * line's textPos.
     */
    protected int[] loc = new int[1];
    protected boolean isSelectedMode = false;

    public KJViewerTxtSelTool() {
    }

    @Override
    public boolean onPointDown(int pointId, int x, int y) {
        isSelectedMode = false;
        updateTextRange(x, y);
        return true;
    }

    @Override
    public boolean onPointMove(int pointId, int x, int y) {
        if (!isSelectedMode) {
            updateTextRange(x, y);
        }
        return true;
    }

    @Override
    public boolean onPointUp(int pointId, int x, int y) {
        if (!isSelectedMode) {
            updateTextRange(x, y);
        }
        isSelectedMode = false;
        return true;
    }

    protected void updateTextRange(int x, int y) {
        TextDocument doc = (TextDocument) this.doc;
        TextRange sel = doc.getSelection();
        // Nothing changes when there is no selection or no word is hit.
        if (sel != null) {
            TextLine line = doc.hitWord(x, y, loc);
            if (line != null) {
                // The hit position is compared with the selection midpoint: at or before it, begin
                // moves to the hit; after it, end moves to one past the hit. For example, with
                // selection 100..120 and midpoint 110, a hit at 115 sets end to 116 and a hit at
                // 104 sets begin to 104.
                long mid = (sel.begin + sel.end) / 2L;
                long pos = line.textPos[loc[0]];
                if (pos <= mid) {
                    sel.begin = pos;
                } else {
                    sel.end = 1 + pos;
                }
                doc.getViewer().refresh(true, null);
            }
        }
    }

    @Override
    public void onDeactive() {
        TextDocument doc = (TextDocument) this.doc;
        if (doc != null) {
            doc.setSelection(null);
            doc.getViewer().refresh(true, null);
        }
    }

    @Override
    public void onActive() {
        TextDocument doc = (TextDocument) this.doc;
        TextPage page = doc == null ? null : doc.getPage();
        if (page != null) {
            KJViewerContextInfo context = doc.getContextInfo();
            TextRange sel = context != null ? doc.selectText(context.x, context.y) : null;
            if (sel == null) {
                // Without a context point, or when selectText finds nothing there, the page's
                // middle line becomes the selection.
                sel = page.getMidLine();
            }
            doc.setContextInfo(null);
            doc.setSelection(sel);
            doc.getViewer().refresh(true, null);
            isSelectedMode = true;
        }
    }

    @Override
    public void onCreate(IDocument doc) {
        this.doc = doc;
    }

    @Override
    public CharSequence getName() {
        return Name;
    }
}
