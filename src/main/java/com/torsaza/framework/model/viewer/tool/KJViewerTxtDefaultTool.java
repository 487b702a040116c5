/*
 * Default touch tool for text documents. It turns single-finger input into page turns, fling
 * scrolls, drag scrolling, screen-mode toggles, link jumps and quick brightness or font-size
 * adjustments, and it turns two-finger input into font zoom. It overrides the base tool's drag,
 * drop, click, long-press and multi-point hooks and works on the inherited pointer path. For each
 * stroke it decides whether it is a zoom-area adjustment (hitZoomArea is nonzero; this is reset on
 * every press) or a page gesture. Actions go to the viewer as numeric onViewerCmd commands, and
 * value changes go out as quick-adjustment events.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerContextInfo;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.config.ViewerSetting;

public class KJViewerTxtDefaultTool extends KJViewerDefaultTool {
    /**
     * Returned by getName; the pool's findByName matches it without regard to case.
     */
    public static final String Name = "Text.PanTool";

    /**
     * True when the latest press stopped a running drag scroll; onClick then ignores that tap, so
     * stopping the scroll does not also act as a tap.
     */
    protected boolean isStopDragScrollMode = false;
    /**
     * 0 while the stroke is not a zoom-area adjustment; 1 means brightness and any other nonzero
     * value means font size.
     */
    protected int hitZoomArea = 0;
    /**
     * Brightness or font size captured at the start of an adjustment; onZoom and onMultiPoint
     * compute new values relative to it.
     */
    protected int baseValue = 0;

    public KJViewerTxtDefaultTool() {
    }

    @Override
    public boolean onPointDown(int pointId, int x, int y) {
        // stop automatic scroll
        isStopDragScrollMode = getTxtDoc().stopDragScroll();
        hitZoomArea = 0;
        return super.onPointDown(pointId, x, y);
    }

    @Override
    public void onDeactive() {
        isStopDragScrollMode = false;
        hitZoomArea = 0;
        super.onDeactive();
    }

    @Override
    public CharSequence getName() {
        return Name;
    }

    @Override
    protected int whatGesture() {
        // Gestures 3 and 4 are masked to 0 here, so onDrag only switches status for gestures 1 and
        // 2; onDrop reads 3 and 4 through whatGestureEx.
        int curGesture = whatGestureEx();
        if (curGesture == 4 || curGesture == 3) {
            return 0;
        }
        return curGesture;
    }

    @Override
    protected void onGestrue(int curGesture) {
        // if not drag page,  do gesture
        KJViewer viewer = getViewer();
        // 1 and 2 turn pages back and forward when gtl2rIsTurnPage is set. 3 and 4 start a fling
        // when gtt2bIsAniScroll is set, and in auto-scroll mode they also send 115 for gesture 3
        // or 114 for gesture 4.
        switch (curGesture) {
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
            case 3:
            case 4:
                if (viewer.setting.txtGesture.gtt2bIsAniScroll) {
                    onScroll();
                }
                if (viewer.setting.txtSetting.isAutoScrollMode()) {
                    viewer.onViewerCmd(curGesture == 3 ? 115 : 114);
                }
                break;
        }
    }

    @Override
    protected void onDrag(int x, int y, int dx, int dy) {
        super.onDrag(x, y, dx, dy);

        // Filters jitter. While the path holds at most two points, a move that isClick accepts
        // with factor 1.5 is dropped from the path. Later, a move with |dy| <= 1 is dropped.
        // Dropped moves neither scroll nor count toward gesture detection.
        if (path.size() <= 2) {
            if (isClick(x, y, 1.5f)) {
                path.remove(path.size() - 1);
                return;
            }
        } else if (Math.abs(dy) <= 1) {
            path.remove(path.size() - 1);
            return;
        }

        // The zoom area is chosen once per stroke, on the first move that survives the filter;
        // every later move in that stroke goes to onZoom.
        if (hitZoomArea == 0) {
            hitZoomArea = getZoomArea();
            if (hitZoomArea != 0) {
                onZoomBegin(x, y);
            } else {
                switch (whatGesture()) {
                    case 1:
                    case 2:
                        whatGesture();
                        setStatus(4);
                        break;
                }

                if (isDragStatus() && getViewer().setting.txtGesture.gtt2bIsAniScroll) {
                    long start = System.currentTimeMillis();
                    dragPage(dx, dy);
                    // Drag time is added to drawTime, which onDrop adds to the gesture timeout, so
                    // slow redraws do not push a quick flick past the limit.
                    drawTime += System.currentTimeMillis() - start;
                }
            }
        } else {
            onZoom(x, y);
        }
    }

    @Override
    protected void onDrop(int x, int y) {
        if (hitZoomArea != 0) {
            onZoomEnd(x, y);
        } else {
            // Gestures 3 and 4 become a fling only when the press lasted less than GESTURE_TIMEOUT
            // plus drawTime; otherwise, and for every other gesture, the drop goes to dropPage.
            int curGesture = whatGestureEx();
            if ((curGesture == 4 || curGesture == 3)
                    && (getPressTime() < ((float) ToolConstant.GESTURE_TIMEOUT + drawTime))) {
                onGestrue(curGesture);
            } else {
                dropPage(x, y);
            }
        }
    }

    @Override
    protected void onClick(int x, int y) {
        // The tap's column and row in the work area are found first; a 0 from either hit test, or
        // a tap that just stopped scrolling, is ignored.
        int col = getSetting().workArea.hitTestH(x);
        int row = getSetting().workArea.hitTestV(y);
        if (col == 0 || row == 0 || isStopDragScrollMode) {
            return;
        }
        KJViewer viewer = getViewer();
        // Any nonzero gtclkMode swaps row and column. Vertical typesetting then uses the row, with
        // 1 and 3 swapped when gtclkMode is 0, and horizontal typesetting uses the column. For
        // example, horizontal text with gtclkMode 0 tapped at column 3, row 1 gives row = 3, the
        // next-page zone.
        if (viewer.setting.txtGesture.gtclkMode != 0) {
            int temp = row;
            row = col;
            col = temp;
        }
        if (viewer.setting.txtTypeset.isVertical) {
            if (viewer.setting.txtGesture.gtclkMode == 0) {
                if (row == 3) {
                    row = 1;
                } else if (row == 1) {
                    row = 3;
                }
            }
        } else {
            row = col;
        }

        // Outside normal mode, and when not in drag-page mode, a tap first restores normal mode;
        // only a middle-zone tap goes on to the checks below.
        if (!viewer.isNormalMode() && !viewer.setting.txtSetting.isDragPageMode()) {
            viewer.setNormalMode();
            if (row != 2) {
                viewer.refresh(true, null);
                return;
            }
        }
        // Links take priority over the info area and the page zones; the link is marked read and
        // the page is redrawn before the jump.
        HyperLink link = viewer.hitHyperLink(x, y);
        if (link != null) {
            link.hasRead = true;
            viewer.refresh(true, null);
            viewer.jumpToHyperLink(link);
            return;
        }

        int infoAreaHitTest = viewer.setting.infoAreaHitTest(x, y);
        if (infoAreaHitTest != 0) {
            onHitInfoArea(infoAreaHitTest);
            return;
        }

        // In full screen the outer zones turn pages, and out of full screen they toggle screen
        // mode; the middle zone toggles screen mode only when gtShowMenu is set.
        switch (row) {
            case 1:
                if (viewer.setting.isFullScreenMode()) {
                    onPrevPage();
                } else {
                    onChangeScreenMode();
                }
                break;

            case 2: {// middle
                if (viewer.setting.txtGesture.gtShowMenu)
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
    }

    @Override
    protected void onLongPress(int x, int y) {
        try {
            KJViewer viewer = getTxtDoc().getViewer();
            // doc is cast to ITextDocument; any exception here is caught and printed instead of
            // leaving the handler.
            Annotation note = ((ITextDocument) doc).hitAnnotation(x, y);
            KJViewerContextInfo context = new KJViewerContextInfo(viewer, x, y, note);
            // KJViewerTxtSelTool.onActive reads the context stored below to choose its first
            // selection.
            if (note != null) {
                // context menu
                viewer.showContextMenu(context);
            } else if (viewer.setting.txtGesture.gtlongClkMode == 131) {
                viewer.doc.setContextInfo(context);
                viewer.onViewerCmd(131);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    protected void onHitInfoArea(int infoAreaStyle) {
        KJViewer viewer = getViewer();
        if (!viewer.isOpen()) {
            return;
        }
        switch (infoAreaStyle) {
            case 1:
                // Area 1 sends 162 when the book is both inline and offline, and 118 otherwise.
                // Area 2 sends 112. Area 3 only flips the battery-icon flag and redraws.
                if(viewer.setting.offlineModeSeting.isinlineBook&&viewer.setting.offlineModeSeting.isoffline){
                    viewer.onViewerCmd(162);
                }else{
                    viewer.onViewerCmd(118);
                }
                break;
            case 2:
                viewer.onViewerCmd(112);
                break;
            case 3:
                viewer.setting.infoArea.showBatteryIcon =
                        !viewer.setting.infoArea.showBatteryIcon;
                viewer.refresh(true, null);
                break;
        }
    }

    protected void onNextPage() {
        if (getViewer().isOpen())
            getViewer().onViewerCmd(116);
    }

    protected void onPrevPage() {
        if (getViewer().isOpen())
            getViewer().onViewerCmd(117);
    }

    protected void onChangeScreenMode() {
        getViewer().setFullScreen(!getViewer().setting.isFullScreenMode());
    }

    protected void onGoFront() {
        getViewer().onViewerCmd(123);
    }

    protected void onGoBack() {
        getViewer().onViewerCmd(124);
    }

    protected void onScroll() {
        // Speed is the y distance from the first path point to the last, positive for an upward
        // swipe, scaled by (GESTURE_TIMEOUT - 100) / press time with the offset's sign kept. For
        // example, if the timeout were 500, a 120-pixel upward swipe held for 200 ms gives 120 *
        // 400 / 200 = 240.
        int offset = path.get(0).y - path.get(path.size() - 1).y;
        float velocity = offset;
        long timeDiff = getPressTime();
        velocity = (offset < 0 ? -1 : 1) * Math.abs((Math.abs(offset) * ((float) (ToolConstant.GESTURE_TIMEOUT - 100) / timeDiff)));
        getTxtDoc().startDragScroll(velocity);
    }

    protected void dragPage(int dx, int dy) {
        KJViewer viewer = getViewer();
        if (!viewer.isOpen()) {
            return;
        }
        if (viewer.setting.txtSetting.isAutoScrollMode()) {
            return;
        }
        // The first real drag switches the text setting into drag-page mode; onClick checks that
        // mode before leaving non-normal mode.
        if (!viewer.setting.txtSetting.isDragPageMode()) {
            viewer.setting.txtSetting.setDragPageMode();
        }
        // a drag that started in a zoom area does not scroll
        int hitZoomArea = getZoomArea(path.get(0).x, path.get(0).y);
        if (hitZoomArea != 0) {
            return;
        }
        // The negated finger delta is passed to autoScroll; a zero delta is skipped.
        int yOffset = -dy;
        if (yOffset != 0) {
            getTxtDoc().autoScroll(yOffset);
        }
    }

    protected void dropPage(int x, int y) {
        KJViewer viewer = getViewer();
        if (!viewer.isOpen()) {
            return;
        }
        // In auto-scroll mode the drop changes nothing; otherwise it only redraws.
        if (viewer.setting.txtSetting.isAutoScrollMode()) {
            return;
        }
        viewer.refresh(true, null);
    }

    protected final ITextDocument getTxtDoc() {
        return (ITextDocument) doc;
    }

    protected void onZoomBegin(int x, int y) {
        KJViewer viewer = getViewer();
        int contextMode;
        // Zone 1 adjusts screen brightness and falls back to 50 when the stored value is negative;
        // any other zone adjusts font size. The starting value goes out with the first event.
        if (hitZoomArea == 1) {
            contextMode = 1;
            baseValue = viewer.setting.globSetting.screenLight;
            if (baseValue < 0) {
                baseValue = 50;
            }
        } else {
            contextMode = 2;
            baseValue = viewer.setting.txtTheme.font.size;
        }
        KJViewerQuickAdjustmentEventArgs eventArgs = new KJViewerQuickAdjustmentEventArgs(viewer, contextMode, baseValue);
        viewer.fireQuickAdjustment(eventArgs);
    }

    protected void onZoom(int x, int y) {
        // Moves outside the stroke's starting zone are ignored, so the value stays at its last
        // level.
        if (getZoomArea(x, y) != getZoomArea(path.get(0).x, path.get(0).y)) {
            return;
        }
        KJViewer viewer = getViewer();
        int contextMode;
        int minValue, maxValue;

        // Travel up from the stroke's start is measured as a fraction of 90% of the work area
        // height. Upward moves interpolate from baseValue toward maxValue, downward moves toward
        // minValue, and the result is clamped. For example, brightness base 50 with height 1000
        // and the finger 450 above its start gives scale 0.5 and value 50 + 50 * 0.5 = 75.
        float scale = (path.get(0).y - y) / (viewer.setting.workArea.height() * 0.9f);
        int value;
        if (hitZoomArea == 1) {
            minValue = 2;
            maxValue = 100;
        } else {
            minValue = ViewerSetting.Constant.MIN_FONT_SIZE;
            maxValue = ViewerSetting.Constant.MAX_FONT_SIZE;
        }

        if (scale < 0) {
            value = (int) (baseValue + (baseValue - minValue) * scale);
        } else {
            value = (int) (baseValue + (maxValue - baseValue) * scale);
        }
        if (value < minValue) {
            value = minValue;
        }
        if (value > maxValue) {
            value = maxValue;
        }
        if (hitZoomArea == 1) {
            // No event fires when the clamped value already equals the current setting.
            if (viewer.setting.globSetting.screenLight == value) {
                return;
            }
            contextMode = 1;
        } else {
            if (viewer.setting.txtTheme.font.size == value) {
                return;
            }
            contextMode = 2;
        }
        KJViewerQuickAdjustmentEventArgs eventArgs = new KJViewerQuickAdjustmentEventArgs(viewer, contextMode, value);
        viewer.fireQuickAdjustment(eventArgs);
    }

    protected void onZoomEnd(int x, int y) {
        // The final position is applied only if it is still in the starting zone; then an event
        // carrying just the mode is fired.
        if (getZoomArea(x, y) == getZoomArea(path.get(0).x, path.get(0).y)) {
            onZoom(x, y);
        }
        KJViewer viewer = getViewer();
        int contextMode = (hitZoomArea == 1) ? 1 : 2;
        KJViewerQuickAdjustmentEventArgs eventArgs = new KJViewerQuickAdjustmentEventArgs(viewer, contextMode);
        viewer.fireQuickAdjustment(eventArgs);
    }

    @Override
    public boolean onPoint2Down(int x0, int y0, int x1, int y1, int trackCount) {
        super.onPoint2Down(x0, y0, x1, y1, trackCount);
        // When the base class has entered multi-point status, the current font size becomes the
        // pinch base; the method returns true whatever the base call returned.
        if (isMultiPointStatus()) {
            baseValue = getViewer().setting.txtTheme.font.size;
        }

        return true;
    }

    @Override
    protected void onMultiPoint(int x0, int y0, int x1, int y1, double dist, double scale) {
        if (!getViewer().setting.txtGesture.gtMultiPtsZoom) {
            return;
        }
        // The negated comparisons reject zero, negative and NaN values alike.
        if (!(dist > 0) || !(scale > 0)) {
            return;
        }
        KJViewer viewer = getViewer();

        // scale - dist is divided by a tenth of the work area width and truncated toward zero,
        // then added to baseValue and clamped. For example, width 1000, dist 200 and scale 450
        // give 250 / 100 = 2.5, so the size grows by 2.
        int offsetX = (int) ((scale - dist) / (viewer.setting.workArea
                .width() / 10));
        int minValue = ViewerSetting.Constant.MIN_FONT_SIZE;
        int maxValue = ViewerSetting.Constant.MAX_FONT_SIZE;
        int value = baseValue + offsetX;
        if (value < minValue) {
            value = minValue;
        }
        if (value > maxValue) {
            value = maxValue;
        }
        if (viewer.setting.txtTheme.font.size == value) {
            return;
        }
        KJViewerQuickAdjustmentEventArgs eventArgs = new KJViewerQuickAdjustmentEventArgs(viewer,
                2, value);
        viewer.fireQuickAdjustment(eventArgs);
    }
}
