package com.torsaza.framework.os.android.model.tool;

import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.model.viewer.tool.KJViewerToolBase;
import com.torsaza.framework.model.viewer.tool.ToolConstant;

/**
 * The "paper" tool: pages are turned like paper, by dragging them. A drag that ends to the left
 * of where it began turns to the next page, one to the right to the previous page (the page-turn
 * animation of the view plays either way). A tap turns the page too, in the left or right part of
 * the work area, and shows or hides the menu bars in the middle. It serves text, picture and epub
 * documents alike, through the viewer's page commands 116 and 117.
 */
public class AndroidKJViewerDragTool extends KJViewerToolBase {
	public static final String Name = "Text.DragTool";

	protected IDocument doc = null;
	private boolean pressed = false;
	private int downX, downY;

	public AndroidKJViewerDragTool() {
	}

	@Override
	public CharSequence getName() {
		return Name;
	}

	@Override
	public void onCreate(IDocument doc) {
		this.doc = doc;
	}

	@Override
	public void onActive() {
		pressed = false;
	}

	@Override
	public void onDeactive() {
		pressed = false;
	}

	@Override
	public boolean onPointDown(int pointId, int x, int y) {
		// A finger on the page stops a fling that is still scrolling the text.
		if (doc instanceof ITextDocument) {
			((ITextDocument) doc).stopDragScroll();
		}
		pressed = true;
		downX = x;
		downY = y;
		return true;
	}

	@Override
	public boolean onPointMove(int pointId, int x, int y) {
		return pressed;
	}

	@Override
	public boolean onPointUp(int pointId, int x, int y) {
		if (!pressed) {
			return false;
		}
		pressed = false;
		KJViewer viewer = doc == null ? null : doc.getViewer();
		if (viewer == null || !viewer.isOpen()) {
			return false;
		}

		int dx = x - downX;
		int dy = y - downY;
		int slop = ToolConstant.TOUCH_SLOP;
		if (dx * dx + dy * dy <= slop * slop) {
			onTap(viewer, x);
		} else if (Math.abs(dx) >= Math.abs(dy)) {
			viewer.onViewerCmd(dx < 0 ? 116 : 117);
		}
		return true;
	}

	@Override
	public boolean onPoint2Down(int pointId, int x1, int y1, int x2, int y2) {
		// A second finger cancels the drag.
		pressed = false;
		return true;
	}

	private void onTap(KJViewer viewer, int x) {
		switch (viewer.setting.workArea.hitTestH(x)) {
			case WorkArea.LEFT:
				viewer.onViewerCmd(117);
				break;
			case WorkArea.RIGHT:
				viewer.onViewerCmd(116);
				break;
			case WorkArea.CENTER:
				if (viewer.setting.txtGesture.gtShowMenu) {
					viewer.setFullScreen(!viewer.setting.isFullScreenMode());
				}
				break;
		}
	}
}
