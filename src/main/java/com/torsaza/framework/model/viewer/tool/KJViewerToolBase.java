/*
 * Default tool in which every touch and key handler returns false, getSketchesRender and getName
 * return null, and the lifecycle methods do nothing. A subclass overrides only the events it
 * handles, as KJViewerDefaultTool does to build its touch state handling.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;

public abstract class KJViewerToolBase implements IKJViewerTool {

	@Override
	public boolean onPointDown(int PointID, int x, int y) {
		return false;
	}

	@Override
	public boolean onPointUp(int iPointID, int x, int y) {
		return false;
	}

	@Override
	public boolean onPointMove(int iPointID, int x, int y) {
		return false;
	}

	@Override
	public boolean onPoint2Down(int iPointID, int x1, int y1, int x2, int y2) {
		return false;
	}

	@Override
	public boolean onPoint2Up(int iPointID, int x1, int y1, int x2, int y2) {
		return false;
	}

	@Override
	public boolean onPoint2Move(int iPointID, int x1, int y1, int x2, int y2) {
		return false;
	}

	@Override
	public boolean onKeyDown(int code) {
		return false;
	}

	@Override
	public boolean onKeyUp(int code) {
		return false;
	}

	@Override
	public IDocumentRender getSketchesRender() {
		return null;
	}

	@Override
	public void onDeactive() {

	}

	@Override
	public void onActive() {

	}

	@Override
	public void onCreate(IDocument doc) {

	}

	@Override
	public CharSequence getName() {

		return null;
	}

}
