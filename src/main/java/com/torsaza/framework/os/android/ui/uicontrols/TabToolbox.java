/*
 * A tab dialog whose pages are toolbox grids. It closes after one outcome, reporting either the
 * tapped item's command id or -1 on cancel to a DialogInterface click listener that receives this
 * dialog.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.torsaza.framework.hd.R;

import java.util.List;

public class TabToolbox extends TabDialog 
implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener
{

	private DialogInterface.OnClickListener listener;

	public TabToolbox(Context ctx){
		super(ctx);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Cancelling, by back key or touch outside, routes through onCancel to finish, so a cancel
		// reports -1 to the listener.
		setOnCancelListener(this);
		clearBlurBehind();
	}

	public ToolboxGrid addToolboxPage(Context ctx, int tabTitleId, List<Integer> itemCmdIdList, List<Integer> iconList, List<Integer> labelList){
		ToolboxGrid itemVw = null;
		// A null or empty id list yields null, and the icon and label lists must be at least as
		// long with no null entries, since each is unboxed by index.
		if(itemCmdIdList != null && iconList != null && itemCmdIdList.size() > 0){
			int[] idArray = new int[itemCmdIdList.size()];
			int[] iconArray = new int[itemCmdIdList.size()];
			int[] labelArray = new int[itemCmdIdList.size()];

			for(int i = 0; i < idArray.length; ++i){
				idArray[i] = itemCmdIdList.get(i);
				iconArray[i] = iconList.get(i);
				labelArray[i] = labelList.get(i);
			}
			itemVw = addToolboxPage(ctx, tabTitleId, idArray, iconArray, labelArray);
		}
		return itemVw;
	}

	public ToolboxGrid addToolboxPage(Context ctx, int tabTitleId, int[] itemCmdIdArray, int[] iconArray, int[] labelArray){
		ToolboxGrid itemVw = null;
		if(itemCmdIdArray != null && iconArray != null && labelArray != null){
			itemVw = (ToolboxGrid)LayoutInflater.from(ctx)
					.inflate(R.layout.ctrl_toolbox_grid, null);
			itemVw.init(itemCmdIdArray, iconArray, labelArray);
			itemVw.setOnItemClickListener(this);
			addTabView(itemVw, ctx.getString(tabTitleId));
		}
		return itemVw;
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener){
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		finish((ToolboxGrid)parent, position);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish(null, -1);
	}

	/**
	 * Dismisses whether or not a listener is set, so each item tap closes the dialog.
	 */
	protected void finish(ToolboxGrid grid,int index){
		if(listener != null){
			if(index >= 0)
				listener.onClick(this,grid.getCmdId(index));
			else
				listener.onClick(this, -1);
		}
		dismiss();
	}
}
