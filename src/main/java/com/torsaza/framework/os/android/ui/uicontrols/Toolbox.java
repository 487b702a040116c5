/*
 * Dialog that shows a grid of command icons with titles and reports the user's choice to one
 * DialogInterface.OnClickListener. The static show methods build the dialog, fill its ToolboxGrid,
 * register the dialog as its own cancel and item-click listener and show it. Both a tap and a
 * cancel end in finish, which passes the chosen command id, or -1 on cancel, and then dismisses.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.torsaza.framework.hd.R;

import java.util.List;

/**
 * 一个简单的工具箱对话框，该对话框没有按钮，其选择结果通过监听回调返回。
 *
 */

public class Toolbox extends BaseDialog implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {
	private DialogInterface.OnClickListener listener;
	private ToolboxGrid grid;

	public Toolbox(Context context) {
		super(context);
		// The layout's root is the ToolboxGrid itself, so the inflated view is cast directly.
		View view = LayoutInflater.from(context).inflate(R.layout.ctrl_toolbox_grid, null);
		grid = (ToolboxGrid) view;
		setContentView(view);
	}
	
	/**
	 * Copies the lists into arrays by index, with cmdIds setting the length, so imgIds and
	 * titleIds need at least as many entries. Returns null for null or empty command lists.
	 */
	public static Toolbox show(Context context,
							   int titleId,
							   List<Integer> cmdIds,
							   List<Integer> imgIds,
							   List<Integer> titleIds,
							   DialogInterface.OnClickListener listener)
	{
		Toolbox dlg = null;
		if (cmdIds != null && imgIds != null && cmdIds.size() > 0) {
			int[] cmds = new int[cmdIds.size()];
			int[] imgs = new int[cmdIds.size()];
			int[] titles = new int[cmdIds.size()];// 标题资源列表，每一个标题对应一个CMD
			for(int i = 0; i < cmds.length; i++) {
				cmds[i] = cmdIds.get(i);
				imgs[i] = imgIds.get(i);
				titles[i] = titleIds.get(i);
			}
			dlg = show(context, titleId, cmds, imgs, titles, listener);
		}
		return dlg;
	}

	/**
	 * Returns null without showing anything when any array is null.
	 */
	public static Toolbox show(Context context,
							   int titleId,
							   int[] cmdIds,
							   int[] imgIds,
							   int[] titleIds,
							   DialogInterface.OnClickListener listener)
	{
		Toolbox dlg = null;
		if (cmdIds != null && imgIds != null && titleIds != null) {
			dlg = new Toolbox(context);
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(true);
			dlg.setOnCancelListener(dlg);

			dlg.grid.init(
					cmdIds,
					imgIds,
					titleIds
			);
			dlg.grid.setOnItemClickListener(dlg);

			// Leaves the content behind the dialog neither dimmed nor blurred.
			dlg.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND |
							WindowManager.LayoutParams.FLAG_BLUR_BEHIND
			);// 去除背景变暗和模糊

			dlg.setTitle(titleId);
			dlg.listener = listener;
			dlg.show();
		}
		return dlg;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		finish(position);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish(-1);
	}

	/**
	 * pos is a grid position mapped to its command id, e.g. position 2 of commands {10, 20, 30}
	 * reports 30; a negative pos reports -1. The dialog is dismissed whether or not a listener is
	 * set.
	 */
	protected void finish(int pos) {
		if (listener != null) {
			if (pos >= 0)
				listener.onClick(this, grid.getCmdId(pos));
			else
				listener.onClick(this, -1);
		}
		dismiss();
	}
}
