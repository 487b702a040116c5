/*
 * A tab container whose pages are toolbox grids. A tap on a grid item is turned into that item's
 * command id and handed to a DialogInterface click listener, with a null dialog argument.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.torsaza.framework.hd.R;

import java.util.List;

public class TabMenu extends TabView implements  AdapterView.OnItemClickListener{

	private DialogInterface.OnClickListener listener;

	public TabMenu(final Context ctx){
		super(ctx);
	}

	public ToolboxGrid addToolboxPage(Context ctx, int tabTitleId, List<Integer> itemCmdIdList, List<Integer> iconList, List<Integer> labelList){
		ToolboxGrid itemVw = null;
		// A null or empty id list yields null. Icon and label lists are indexed alongside, so they
		// need at least as many entries as the id list, and no entry may be null since each is
		// unboxed.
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
		// Each array is passed to the grid as is; the page caption is read from the given string
		// resource.
		if(itemCmdIdArray != null && iconArray != null && labelArray != null){
			itemVw = (ToolboxGrid)LayoutInflater.from(ctx)
					.inflate(R.layout.ctrl_toolbox_grid, null);
			itemVw.init(itemCmdIdArray, iconArray, labelArray);
			itemVw.setOnItemClickListener(this);
			addTabView(itemVw, ctx.getString(tabTitleId));
		}
		return itemVw;
	}

	public void removeAllPages(){
		if(flipper != null)
			flipper.removeAllViews();
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener){
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		finish((ToolboxGrid)parent, position);
	}

	/**
	 * A non-negative position is mapped to the grid's command id; a negative one reports -1.
	 */
	protected void finish(ToolboxGrid grid,int index){
		if(listener != null){
			if(index >= 0)
				listener.onClick(null,grid.getCmdId(index));
			else
				listener.onClick(null, -1);
		}
	}
}
