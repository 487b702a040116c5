/*
 * Turns raw one- and two-finger touch events on a viewer document into clicks, long presses,
 * drags, swipe gestures and pinch distances, and leaves the reaction to subclasses through the
 * abstract hooks. A press records its start point in path. Moves of more than one pixel switch
 * status to drag and add points. The release then decides between click, drop and gesture before
 * onDeactive clears all per-press state. A delayed Runnable on an Android Handler reports a long
 * press if the finger has barely moved by then. Two-finger events skip path and track the distance
 * between the fingers instead.
 */
package com.torsaza.framework.model.viewer.tool;

import android.os.Handler;

import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.ViewerSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档默认处理工具
 */
@SuppressWarnings("unused")
public abstract class KJViewerDefaultTool extends KJViewerToolBase {

	protected IDocument doc = null;

	/**
	 * These values are stored in status and only compared for equality, so their numbers carry no
	 * order.
	 */
	public static final int TS_IDLE = 0;

	public static final int TS_MOUSE_DOWN = 1;

	public static final int TS_DRAG = 2;

	public static final int TS_GESTURE = 4;

	public static final int TS_LONG_PRESS = 3;

	public static final int TS_MULTI_POINT = 5;

	/**
	 * Holds one value at a time; onDeactive and onPoint2Up return it to TS_IDLE.
	 */
	protected int status = 0;

	/**
	 * Start time of the current press. The long-press Runnable compares it with its captured copy
	 * so that a timer left from an earlier press does nothing.
	 */
	protected long pressTime = 0;
	protected long drawTime = 0;
	/**
	 * Time of the last release inside the click area; a later click that arrives within
	 * gtClickInterval milliseconds of it is dropped.
	 */
	protected long clickTime = 0;

	protected Runnable longPressRunnable = null;

	/**
	 * Created lazily by startLongPressTimer, so it binds to the Looper of the thread that delivers
	 * the first press.
	 */
	protected Handler handler = null;

	// 设置状态
	protected final void setStatus(int status) {
		this.status = status;
	}

	public final boolean isIdleStatus() {
		return status == TS_IDLE;
	}

	public final boolean isMouseDownStatus() {
		return status == TS_MOUSE_DOWN;
	}

	public final boolean isGestureStatus() {
		return status == TS_GESTURE;
	}

	public final boolean isDragStatus() {
		return status == TS_DRAG;
	}

	public final boolean isLongPressStatus() {
		return status == TS_LONG_PRESS;
	}

	public final boolean isMultiPointStatus() {
		return status == TS_MULTI_POINT;
	}

	// 距离mouse按下的时间
	protected final long getPressTime() {
		return System.currentTimeMillis() - pressTime;
	}

	// 点移动的路径信息
	protected List<Point> path = new ArrayList<Point>();

	// multi-point 相关变量
	protected Point multiPt1 = new Point();
	protected Point multiPt2 = new Point();
	/**
	 * multiDist1 is the finger distance at two-finger down; lastMultiDist is the distance last
	 * passed to onMultiPoint.
	 */
	protected double multiDist1 = 0;
	protected double lastMultiDist = 0;

	KJViewerDefaultTool() {
		doc = null;
		setStatus(TS_IDLE);
	}

	// 单击
	protected abstract void onClick(int x, int y);

	// 长按
	protected abstract void onLongPress(int x, int y);

	// 拖动
	protected abstract void onDrop(int x, int y);

	// 手势
	protected abstract void onGestrue(int gesture);

	// 拖动中，记录路径点
	protected void onDrag(int x, int y, int dx, int dy) {
		// The base version only records the point, so overrides call super first to keep the path
		// complete.
		path.add(new Point(x, y));
	}

	// 多点（2点触摸操作）
	protected void onMultiPoint(int x1, int y1, int x2, int y2, double preDist, double postDist) {
	}

	// 手势识别
	@Override
	public boolean onPointDown(int PointID, int x, int y) {
		// A press that arrives while a press, drag or multi-point is under way is ignored, but
		// true is still returned.
		if (isIdleStatus()) {
			path.add(new Point(x, y));
			setStatus(TS_MOUSE_DOWN);
			pressTime = System.currentTimeMillis();
			drawTime = 0;
			startLongPressTimer();
		}
		return true;
	}

	@Override
	public boolean onPointMove(int iPointID, int x, int y) {
		if (!isLongPressStatus() && (isMouseDownStatus() || isDragStatus())) {
			// The delta is taken from the last recorded point, not from the previous event, so
			// slow creep adds up. With a last point of (100,100), an event at (101,101) is ignored
			// and one at (103,100) starts a drag.
			int dx = x - path.get(path.size() - 1).x;
			int dy = y - path.get(path.size() - 1).y;
			// move
			if ((Math.abs(dx) > 1 || Math.abs(dy) > 1) && path.size() > 0) {
				setStatus(TS_DRAG);
				onDrag(x, y, dx, dy);
			}
		}
		return true;
	}

	@Override
	public boolean onPointUp(int iPointID, int x, int y) {
		// After a long press has fired, the release skips every callback and only resets state.
		if (!isLongPressStatus()) {
			path.add(new Point(x, y));
			if (isMouseDownStatus() || isDragStatus()) {
				// A drag that never left the click radius still counts as a click, and setting
				// TS_IDLE here keeps it from also being handled as a drop.
				if (inClickArea()) {
					long now = System.currentTimeMillis();
					// clickTime is updated even when the click is suppressed, so a rapid run of
					// taps stays suppressed until a gap longer than the interval occurs.
					if (now - clickTime > getSetting().txtGesture.gtClickInterval) {
						onClick(x, y);
					}
					status = TS_IDLE;
					clickTime = now;
				}
			}
			if (isDragStatus()) {
				onDrop(x, y);
			}
			// Only onDrop can set TS_GESTURE, so this check has to come after the drop step.
			if (isGestureStatus()) {
				onGestrue(whatGesture());
			}
		}
		// Resets on every release, whatever status it found.
		onDeactive();
		return true;
	}

	@Override
	public boolean onPoint2Down(int iPointID, int x1, int y1, int x2, int y2) {
		// Once a long press has fired, a second finger is ignored.
		if (!isLongPressStatus()) {
			stopLongPressTimer();
			setStatus(TS_MULTI_POINT);
			multiPt1.init(x1, y1);
			multiPt2.init(x2, y2);
			// Straight-line distance between the fingers; for example (0,0) and (30,40) give 50.
			multiDist1 = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
			lastMultiDist = multiDist1;
		}
		return true;
	}

	@Override
	public boolean onPoint2Move(int iPointID, int x1, int y1, int x2, int y2) {
		if (isMultiPointStatus()) {
			// A start distance of one pixel or less gives no pinch reports.
			if (multiDist1 > 1) {
				double dist2 = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
				// Reports only when the distance has changed by more than one pixel since the last
				// report. preDist is always the start distance, so a subclass can scale relative
				// to the start of the pinch.
				if (Math.abs(dist2 - lastMultiDist) > 1) {
					onMultiPoint(x1, y1, x2, y2, multiDist1, dist2);
					lastMultiDist = dist2;
				}
			}
		}
		return true;
	}

	@Override
	public boolean onPoint2Up(int iPointID, int x1, int y1, int x2, int y2) {
		// Reports the final finger positions before going idle.
		onPoint2Move(iPointID, x1, y1, x2, y2);
		setStatus(TS_IDLE);
		return true;
	}

	@Override
	public void onDeactive() {
		setStatus(TS_IDLE);
		path.clear();
		pressTime = 0;
		drawTime = 0;
		lastMultiDist = 0;
		multiDist1 = 0;
		stopLongPressTimer();
	}

	@Override
	public void onActive() {
		// Each activation starts from cleared state.
		onDeactive();
	}

	@Override
	public void onCreate(IDocument doc) {
		this.doc = doc;
	}

	// 返回一个手势
	protected abstract int whatGesture();

	/**
	 * Classifies the path as a swipe. Horizontal travel wins when its absolute sum is larger,
	 * giving 1 for positive net x and 2 for negative. Otherwise the result is 4 for positive net y
	 * and 3 for negative. For (0,0),(30,5),(60,-5), the x sum is 60 and the y sum is 15, so the
	 * result is 1.
	 */
	protected int whatGestureEx() {
		int gesture = 0;
		do {
			if (path.size() < 2) {
				break;
			}
			Point pt = path.get(path.size() - 1);
			// An end point within 1.5 times the touch slop of the start is too short to be a
			// swipe, so the result stays 0.
			if (isClick(pt.x, pt.y, 1.5f)) {
				break;
			}
			int xTotal = 0, yTotal = 0;
			int xAbsTotal = 0, yAbsTotal = 0;
			for (int i = 1; i < path.size(); i++) {
				int dx = path.get(i).x - path.get(i - 1).x;
				int dy = path.get(i).y - path.get(i - 1).y;
				xTotal += dx;
				yTotal += dy;
				xAbsTotal += Math.abs(dx);
				yAbsTotal += Math.abs(dy);
			}
			// Equal sums go to the vertical branch.
			if (xAbsTotal > yAbsTotal) {
				gesture = xTotal > 0 ? 1 : 2;
			} else {
				gesture = yTotal > 0 ? 4 : 3;
			}
		} while (false);
		return gesture;
	}

	/**
	 * 启动/停止长按计时器
	 */
	protected void startLongPressTimer() {
		stopLongPressTimer();
		// Captured so the Runnable can tell whether the press that started it is still the current
		// one.
		final long curPressTime = pressTime;
		longPressRunnable = new Runnable() {
			public void run() {
				stopLongPressTimer();
				if ((isMouseDownStatus() || isDragStatus()) && inClickArea()) {
					// The press must be the same one, have at most three recorded points and stay
					// within the click radius, and getZoomArea must return 0.
					if ((curPressTime == pressTime) && (path.size() <= 3)) {
						final int zoomArea = getZoomArea();
						if (zoomArea == 0) {
							setStatus(TS_LONG_PRESS);
							// Reported at the start point of the press, not at the latest point.
							onLongPress(path.get(0).x, path.get(0).y);
						}
					}
				}
			}
		};
		if (null == handler) {
			handler = new Handler();
		}
		handler.postDelayed(longPressRunnable, ToolConstant.LONG_PRESS_TIMEOUT);
	}

	protected void stopLongPressTimer() {
		if (longPressRunnable != null) {
			// Removing the pending callback means a stopped timer cannot fire later.
			handler.removeCallbacks(longPressRunnable);
		}
		longPressRunnable = null;
	}

	/**
	 * 判断是否“在单击区域”<br>
	 */
	protected boolean inClickArea() {
		// A path of one point counts as inside; otherwise every point must lie within one touch
		// slop of the start.
		boolean inclick = true;
		if (path.size() > 1) {
			for (Point pt : path) {
				if (!isClick(pt.x, pt.y, 1.0f)) {
					inclick = false;
					break;
				}
			}
		}
		return inclick;
	}

	/**
	 * 根据与起点的距离判断是不是”点击“操作<br>
	 */
	protected boolean isClick(int xCur, int yCur, float fTP) {
        // With fewer than two points there is no start to compare with, so the result is true.
        // Otherwise the squared distance is compared with (TOUCH_SLOP*fTP)^2, which avoids a
        // square root; fTP widens or narrows the radius.
        boolean isclick = true;
		if (this.path.size() >= 2) {
			float dx = this.path.get(0).x - xCur;
			float dy = this.path.get(0).y - yCur;
            isclick = dx * dx + dy * dy <= ToolConstant.TOUCH_SLOP * ToolConstant.TOUCH_SLOP * fTP * fTP;
		}
		return isclick;
	}

	/**
	 * 计算路径起点与首个移出点击范围的点是否处于同一区域<br>
	 * 相同时返回该区域<br>
	 * 否则返回0<br>
	 */
	protected int getZoomArea() {
		// area1 stays 0 when no point leaves the click radius, so a nonzero result needs the start
		// and the first point outside the radius to lie in the same nonzero strip.
		if (path.size() >= 2) {
			int area0 = getZoomArea(path.get(0).x, path.get(0).y);
			int area1 = 0;
			int i = 1;
			for (; i < path.size(); i++) {
				if (isClick(path.get(i).x, path.get(i).y, 1.0f))
					continue;
				area1 = getZoomArea(path.get(i).x, path.get(i).y);
				break;
			}
			if (area0 == area1) {
				return area1;
			}
		}
		return 0;
	}

	/**
	 * 判断当前位置在哪个区域<br>
	 */
	protected int getZoomArea(int x, int y) {
		final KJViewer viewer = getViewer();
		final Rect area = viewer.setting.workArea.area;

		// Each strip is one eighth of the shorter work-area side; an 800 by 1200 area gives
		// 100-pixel strips.
		int delta = Math.min(area.width(), area.height()) / 8;

		do {
			// The right strip is tested first, so 3 wins where the strips overlap.
			if (viewer.setting.txtGesture.gtrt2tbIsDynaimcZoom || viewer.getDocType() != 1) {
				rightArea.init(area.right - delta, area.top, area.right, area.bottom);
				if (rightArea.ptInRect(x, y)) {
					return 3;
				}
			}
			if (viewer.setting.txtGesture.gtlt2lbIsAdjustBrightness) {
				leftArea.init(area.left, area.top, area.left + delta, area.bottom);
				if (leftArea.ptInRect(x, y)) {
					return 1;
				}
			}
		} while (false);
		return 0;
	}

	protected Rect leftArea = new Rect();
	protected Rect rightArea = new Rect();

	protected final ViewerSetting getSetting() {
		// Both return null until onCreate has supplied a document.
		return doc == null ? null : doc.getViewer().setting;
	}

	protected final KJViewer getViewer() {
		return doc == null ? null : doc.getViewer();
	}
}
