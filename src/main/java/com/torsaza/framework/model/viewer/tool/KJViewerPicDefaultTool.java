/*
 * Image-document tool built on the default touch handling. Drags pan the picture, pinches rescale
 * it within 0.2 to 5.0, taps run page or screen-mode actions by hit zone, and horizontal swipes
 * call onPrevPage or onNextPage when zoomMode allows. At press start it copies the image draw
 * rectangle so onDrop can restore it when no feedback offset is available. Pan state (lastMovePos,
 * offPosTotal) and zoom state (scaleBeforeZoom, hitZoomArea, baseValue) last for one press and are
 * reset in onPointDown and onDeactive. Scale and screenLight values are reported through
 * fireQuickAdjustment with kinds 3 and 1.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IPicDocument;
import com.torsaza.framework.model.viewer.ImageDisplayInfo;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.RectF;
import com.torsaza.framework.model.viewer.config.ViewerSetting;

public class KJViewerPicDefaultTool extends KJViewerDefaultTool {
	
	public KJViewerPicDefaultTool() {
	}

	// 操作图像时，保存图像的缩放比例
	private float scaleBeforeZoom = 0;
	
	// 操作图像对象时，上次移动点的位置(当为（-1，-1）时，表示第一次移动)
	private Point lastMovePos = new Point(-1, -1); 
	
	/**
	 * Running sum of the pan offsets applied since the first pan step of the press.
	 */
	private Point offPosTotal = new Point(0, 0);
	/**
	 * Reused by move, so a pan step does not allocate a Point.
	 */
	private Point tmpPt = new Point(0, 0);
	
	/**
	 * A value of 1 selects the screenLight branch in the zoom methods; any other value selects
	 * image scale.
	 */
	private int hitZoomArea = 0;
	/**
	 * screenLight at zoom start, with 50 used when the stored value is negative.
	 */
	private int baseValue = 0;

	private RectF saveImageDrawArea = null;

	@Override
	public boolean onPointDown(int iPointID, int x, int y) {
		hitZoomArea = 0;
		lastMovePos.init(-1, -1);
		// The cast requires a PicDocument. The copy is taken before super so that it holds the
		// position from before this press.
		saveImageDrawArea = (RectF)((PicDocument)getPicDoc()).getImgDisplayInfo().imgDrawArea.clone();	// 保存当前位置信息
		return super.onPointDown(iPointID, x, y);
	}
	
	@Override
	protected int whatGesture() {
		if (getPicDoc() instanceof PicDocument) {
			ImageDisplayInfo info = ((PicDocument) getPicDoc()).getImgDisplayInfo();
			if (info.isReady()) {
				// Swipes are classified only when the info is ready and zoomMode is 1 or 2;
				// otherwise the result is 0 and no page action follows.
				if (info.zoomMode == 1 || info.zoomMode == 2) {
					return super.whatGestureEx();
				}
			}
		}
		return 0;
	}

	@Override
	protected void onDrag(int x, int y, int dx, int dy) {
		super.onDrag(x, y, dx, dy);
		// While the path holds only the down point and this one, a move within the touch slop is
		// removed again. This keeps the path short enough for the long-press limit of three
		// points.
		if (path.size() <= 2 && isClick(x, y, 1.0f)) {
			path.remove(path.size() - 1);
		} else {
			// pan operation
			if (!getPicDoc().wholeImgInTheScreen()) {
				// (-1,-1) marks the first pan step of a press; onPointDown and onDeactive restore it.
				if (lastMovePos.x == -1 && lastMovePos.y == -1) {
					lastMovePos.init(path.get(0));
					offPosTotal.init(0, 0);
				}
				// Difference between the newest point and the last applied position. For a last
				// position of (100,100) and a newest point of (110,95), the difference is (10,-5)
				// and the screen is offset by (-10,5).
				Point curPos = new Point(path.get(path.size() - 1));
				curPos.x -= lastMovePos.x; 
				curPos.y -= lastMovePos.y;
				// Steps of one pixel or less do not advance lastMovePos, so they add up into a
				// later step.
				if (Math.abs(curPos.x) > 1 || Math.abs(curPos.y) > 1) {
					move(-curPos.x, -curPos.y);
					offPosTotal.x -= curPos.x;
					offPosTotal.y -= curPos.y;
					lastMovePos.init(path.get(path.size()-1));
				}
			}
		}
	}
	
	@Override
	protected void onDrop(int x, int y) {
		// When getZoomArea reports the right strip (3), the release ends a zoom instead of
		// settling a pan.
		if (isZoomMode()) {
			onZoomEnd(x, y);
		} else {
			ImageDisplayInfo img = ((PicDocument)getPicDoc()).getImgDisplayInfo();
			Point off = img.calcFeedbackScreenOffset();
			if (off == null) {
				if (saveImageDrawArea != null) {
					img.imgDrawArea.init(saveImageDrawArea);
				}
				saveImageDrawArea = null;
			} else if (off.x != 0 || off.y != 0) {
				scroll(off);
			}
			getViewer().refresh(false, null);
			// onPointUp checks for gesture status after it calls onDrop, so setting TS_GESTURE
			// here makes it pass whatGesture to onGestrue.
			if (this.whatGesture() != 0) {
				this.setStatus(KJViewerDefaultTool.TS_GESTURE);
			}
		}
	}
	
	@Override
	protected void onGestrue(int gesture) {
		KJViewer viewer = getViewer();
		// 1 means net positive x travel and 2 net negative; the vertical codes 3 and 4 do nothing.
		switch (gesture) {
		case 1:
			if (viewer.setting.txtGesture.gtl2rIsTurnPage) {
				onPrevPage();
			}
			break;
		case 2:
			if (viewer.setting.txtGesture.gtl2rIsTurnPage) {
				onNextPage();
			}
			break;
		}
	}

	@Override
	protected void onLongPress(int x, int y) {
		
	}

	@Override
	protected void onClick(int x, int y) {
		int hitHResult = getSetting().workArea.hitTestH(x);
		int hitVResult = getSetting().workArea.hitTestV(y);
		// If either hit test returns 0, the tap is ignored.
		if (hitHResult == 0 || hitVResult == 0) {
			return;
		}
		KJViewer viewer = getViewer();
		ViewerSetting setting = viewer.setting;
		// gtclkMode 0 uses the horizontal zone; any other value uses the vertical zone.
		int btnIdx = setting.txtGesture.gtclkMode == 0 ? hitHResult : hitVResult;

		// Outside normal mode, a tap only restores normal mode and redraws.
		if (!viewer.isNormalMode()) {
            viewer.setNormalMode();
            viewer.refresh(true, null);
            return;
        }
            switch (btnIdx) {
            case 1:
                if (viewer.setting.isFullScreenMode()) {
                    onPrevPage();
                } else {
                    onChangeScreenMode();
                }
                break;
            case 2:
                if (setting.txtGesture.gtShowMenu) {
                    onChangeScreenMode();
                }
                break;
            case 3:
                if (viewer.setting.isFullScreenMode()) {
                    onNextPage();
                } else {
                    onChangeScreenMode();
                }
                break;
            }
        return;
	}

	@Override
	public boolean onPoint2Down(int iPointID, int x1, int y1, int x2, int y2) {
		super.onPoint2Down(iPointID, x1, y1, x2, y2);
		// The base ignores a second finger during a long press, so the scale is captured only when
		// multi-point status was actually entered.
		if (isMultiPointStatus()) {
			scaleBeforeZoom = ((PicDocument)getPicDoc()).getZoomScale();
		}
		return true;
	}

	@Override
	protected void onMultiPoint(int x1, int y1, int x2, int y2, double preDist, double postDist) {
		if (preDist > 0 && postDist > 0) {
			// The scale is relative to the start of the pinch. With a start scale of 1.0, fingers
			// spreading from 100 to 250 px give 2.5. Spreading to 600 px gives 6.0, which is
			// clamped to 5.0 and reported as 500.
			float scale = (float) (scaleBeforeZoom * (postDist / preDist));
			PicDocument pdoc = (PicDocument) getPicDoc();
			KJViewer viewer = pdoc.getViewer();
			if (scale < 0.2f) {
				scale = 0.2f;
			}
			if (scale > 5.0f) {
				scale = 5.0f;
			}
			if (scale != pdoc.getZoomScale()) {
				pdoc.setZoomScale(scale);
				viewer.fireQuickAdjustment(new KJViewerQuickAdjustmentEventArgs(viewer, 3, (int)(scale*100)));
			}
		}
	}
	
	// 前进/后退
	protected void onGoFront() {
		getViewer().onViewerCmd(123);
	}
	protected void onGoBack() {
		getViewer().onViewerCmd(124);
	}
	
	protected void onNextPage() {
		// The command is sent only while the viewer reports a document open.
		if (getViewer().isOpen()) {
			getViewer().onViewerCmd(116);
		}
	}
	
	protected void onPrevPage() {
		if (getViewer().isOpen()) {
			getViewer().onViewerCmd(117);
		}
	}
	
	protected void onChangeScreenMode() {
		KJViewer viewer = getViewer();
		viewer.setFullScreen(!viewer.setting.isFullScreenMode());
	}
	
	@Override
	public void onDeactive() {
		// The base onActive calls onDeactive, so these resets also run on activation.
		super.onDeactive();

		scaleBeforeZoom = 0;
		lastMovePos.init(-1, -1);
		offPosTotal.init(0, 0);
		hitZoomArea = 0;
	}

	private boolean isZoomMode() {
		// getZoomArea(x,y) returns 3 for the right edge strip.
		return getZoomArea() == 3;
	}

	@SuppressWarnings("unused")
	private void onZoomBegin(int x, int y) {
		KJViewer viewer = getViewer();
		KJViewerQuickAdjustmentEventArgs args = null;
		if (hitZoomArea == 1) {
			baseValue = viewer.setting.globSetting.screenLight;
			baseValue = baseValue < 0 ? 50 : baseValue;
			args = new KJViewerQuickAdjustmentEventArgs(viewer, 1, baseValue);
		} else {
			scaleBeforeZoom = getPicDoc().getZoomScale();
			args = new KJViewerQuickAdjustmentEventArgs(viewer, 3, (int)(scaleBeforeZoom * 100));
		}
		viewer.fireQuickAdjustment(args);
	}
	
	private void onZoom(int x, int y) {
		KJViewer viewer = getViewer();
		if (hitZoomArea == 1) {
			// Vertical travel from the start is divided by twice the work-area height. Upward
			// travel scales toward 100 and downward travel toward 2. With a height of 1000, 200 px
			// up and baseValue 50: delta 0.1, change 5, new value 55.
			float delta = (float) (path.get(0).y - y) / viewer.setting.workArea.height() / 2;
			float change = 0;
			if (delta < 0) {
				change = delta * (baseValue - 2); 
			} else {
				change = delta * (100 - baseValue); 
			}
			int newValue = (int) (change + baseValue);
			newValue = newValue < 2 ? 2 : newValue;
			newValue = newValue > 100 ? 100 : newValue;
			if (viewer.setting.globSetting.screenLight != newValue) {
				viewer.fireQuickAdjustment(new KJViewerQuickAdjustmentEventArgs(viewer, 1, newValue));
			}
		} else {
			if (scaleBeforeZoom > 0) {
				int delta = (int) (path.get(0).y - y);
				// Each twentieth of the work-area height adds one step of 0.1, with partial steps
				// truncated. A height of 1000 and 200 px up give ratio 4, so the new scale is
				// scaleBeforeZoom plus 0.4.
				int ratio = (int) (delta / (getViewer().setting.workArea.area.height() / 20.0f));
				float newScale = ratio * 0.1f + scaleBeforeZoom;
				PicDocument pdoc = (PicDocument)getPicDoc();
				newScale = newScale < 0.2f ? 0.2f : newScale;
				newScale = newScale > 5.0f ? 5.0f : newScale;
				if (newScale != pdoc.getZoomScale()) {
					viewer.fireQuickAdjustment(new KJViewerQuickAdjustmentEventArgs(viewer, 3, (int)(newScale * 100)));
				}
			}
		}
	}
	
	private void onZoomEnd(int x, int y) {
		KJViewer viewer = getViewer();
		// The closing event carries only the kind, with no value.
		viewer.refresh(false, null);
		scaleBeforeZoom = 0;
		KJViewerQuickAdjustmentEventArgs args = null;
		if (hitZoomArea == 1) {
			args = new KJViewerQuickAdjustmentEventArgs(viewer, 1);
		} else {
			args = new KJViewerQuickAdjustmentEventArgs(viewer, 3);
		}
		viewer.fireQuickAdjustment(args);
	}
	
	private void move(int dx, int dy) {
		tmpPt.init(dx, dy);
		getPicDoc().offsetScreen(tmpPt);
	}
	
	private void scroll(Point off) {
		getPicDoc().offsetScreen(off);
	}
	
	protected final IPicDocument getPicDoc() {
		// The cast throws ClassCastException if the document given to onCreate is not an
		// IPicDocument.
		return (IPicDocument) doc;
	}

	public static final String Name = "Pic.PanTool";

	@Override
	public CharSequence getName() {
		return Name;
	}
}
