/*
 * Handles only single taps on an HTML document. The vertical hit zone of the tap chooses between
 * sending a viewer command, entering full screen, or sending the menu command. The long-press,
 * drop and gesture hooks do nothing, and whatGesture always returns 0.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.KJViewer;

/**
 * Html文档默认查看工具
 */
public class KJViewerHtmlDefaultTool extends KJViewerDefaultTool {

	public KJViewerHtmlDefaultTool() {
	}

	@Override
	// 单击
	protected void onClick(int x, int y) {
		final KJViewer viewer = getViewer();
		// Zones other than 1, 2 and 3 do nothing. Outside full-screen mode, zones 1 and 3 only
		// switch to full screen.
		switch (viewer.setting.workArea.hitTestV(y)) {
		case 1://NOTE 上一页
			if (viewer.setting.isFullScreenMode()) {
				viewer.onViewerCmd(117);
			} else {
				getViewer().setFullScreen(true);
			}
			return;
		case 3://NOTE 下一页
			if (viewer.setting.isFullScreenMode()) {
				viewer.onViewerCmd(116);
			} else {
				getViewer().setFullScreen(true);
			}
			return;
		case 2://NOTE 显示菜单
			if (viewer.setting.txtGesture.gtShowMenu) {
				viewer.onViewerCmd(120);
			}
			return;
		}
	}

    @Override
	// 长按
	protected void onLongPress(int x, int y) {

	}

	@Override
	// 拖动
	protected void onDrop(int x, int y) {
	}

	@Override
	// 手势
	protected void onGestrue(int gesture) {
        //空方法
	}

	@Override
	protected int whatGesture() {
		return 0;
	}

	/**
	 * Value returned by getName.
	 */
	public static final String Name = "Html.PanTool";

	@Override
	public CharSequence getName() {
		return Name;
	}
}
