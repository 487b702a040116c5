/*
 * GridView that shows one cell per command, each with an image and a title resource, from three
 * parallel arrays set by init. init also installs the inner adapter, which reads those same
 * arrays, and getCmdId maps a clicked position back to its command id.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

import java.util.List;

public class ToolboxGrid extends GridView {
	private int   [] cmds;
	private int   [] imgs;
	private int   [] titles;

	public ToolboxGrid(Context context) {
		super(context);
	}

	public ToolboxGrid(Context context, AttributeSet attrs) {
		// Passes Widget_GridView_Toolbox as the default style resource.
		super(context, attrs, 0, R.style.Widget_GridView_Toolbox);
	}

	public ToolboxGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Copies the lists into arrays by index using cmdList's size; a null or empty cmdList leaves
	 * the grid unchanged.
	 */
	public void init(List<Integer> cmdList, List<Integer> imgList, List<Integer> titleList) {
		if (cmdList != null && cmdList.size() > 0) {
			int[] cmds = new int[cmdList.size()];
			int[] imgs = new int[cmdList.size()];
			int[] titles = new int[cmdList.size()];// 标题资源列表，每一个标题对应一个CMD
			for(int i = 0; i < cmds.length; i++) {
				cmds[i] = cmdList.get(i);
				imgs[i] = imgList.get(i);
				titles[i] = titleList.get(i);
			}
			init(cmds, imgs, titles);
		}
	}

	/**
	 * Keeps the arrays by reference; when any of them is null the previous arrays and adapter stay
	 * in place.
	 */
	public void init(int[] cmdList, int[] imgList, int[] titleList) {
		if (cmdList != null && imgList != null && titleList != null) {
			cmds = cmdList;
			imgs = imgList;
			titles = titleList;
			setAdapter(new ToolbarItemAdapter());
		}
	}

	/**
	 * Out-of-range positions yield -1, e.g. position 5 with three commands.
	 */
	public int getCmdId(int pos) {
		return pos >= 0 && pos < cmds.length ? cmds[pos] : -1;
	}
	/**
	 * 工具栏项适配器<br/>
	 * 提供布局，图标和标题的设定
	 * 
	 */
	public class ToolbarItemAdapter extends BaseAdapter {

		public int getCount() {
			// The count follows cmds, so imgs and titles must be at least as long.
			return cmds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, taking its child views from the ViewHolder in its tag
		 * instead of searching again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.ctrl_toolbox_item, parent, false);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both values come from int arrays, so the title and image are set for every cell.
			Integer img = imgs[position];
			Integer title = titles[position];
			if(title != null) {
				holder.textView.setText(title);
			}
			if(img != null) {
				holder.imageView.setImageResource(img);
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView imageView;
			public TextView textView;
		}
	}
}
