package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

import java.util.Iterator;

/**
 * A list of ListItem rows (a picture, a title, a detail line, a label, a mark and, in the download
 * style, a progress bar). The rows come from initDataModel; fill(style) binds them to the list.
 * Styles: 2 files (file browser, import), 3 downloads (with progress), 5 inner files, 6 the choice
 * list of a dialog, 15 chapters. getListView() gives the list itself, whose getRefreshableView()
 * is the ListView the rows are shown in.
 */
public class BookList extends FrameLayout implements Iterable<ListItem> {
	public static final int STYLE_FILE = 2;
	public static final int STYLE_DOWNLOAD = 3;
	public static final int STYLE_INNER_FILE = 5;
	public static final int STYLE_DIALOG = 6;
	public static final int STYLE_CHAPTER = 15;

	/** The list view of a BookList; the rows are shown in getRefreshableView(). */
	public static class RefreshListView extends ListView {
		public RefreshListView(Context context) {
			super(context);
		}

		public ListView getRefreshableView() {
			return this;
		}
	}

	private RefreshListView listView;
	private BookListAdapter adapter;

	public BookList(Context context) {
		this(context, null);
	}

	public BookList(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new RefreshListView(context);
		listView.setId(R.id.list);
		listView.setCacheColorHint(0);
		listView.setSelector(R.drawable.book_list_selector);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public RefreshListView getListView() {
		return listView;
	}

	/** Creates the adapter on first use; fill and the other accessors work on this model. */
	public void initDataModel(ListDataModel dataModel) {
		if (adapter == null)
			adapter = new BookListAdapter();
		adapter.initDataModel(dataModel);
	}

	/** Binds the model to the list, showing its rows in the given style. */
	public void fill(int style) {
		if (adapter != null) {
			adapter.style = style;
			if (listView.getAdapter() != adapter)
				listView.setAdapter(adapter);
			else
				adapter.notifyDataSetChanged();
		}
	}

	/** null for a position out of the rows. */
	public ListItem getListItem(int pos) {
		return (adapter != null && pos >= 0 && pos < adapter.dataModel.size()) ? adapter.dataModel.get(pos) : null;
	}

	public int getListItemCount() {
		return adapter != null ? adapter.dataModel.size() : 0;
	}

	public ListDataModel getDataModel() {
		return adapter != null ? adapter.dataModel : null;
	}

	public void invalidateDataSet() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Scrolls the row at pos to the top and selects it. */
	public void setSelectionItem(int pos) {
		if (pos >= 0 && pos < getListItemCount()) {
			listView.setSelection(pos);
		}
	}

	public void clearAll() {
		if (adapter != null) {
			adapter.dataModel.clear();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public Iterator<ListItem> iterator() {
		return (adapter != null ? adapter.dataModel : new ListDataModel()).iterator();
	}

	private class BookListAdapter extends BaseAdapter {
		ListDataModel dataModel = new ListDataModel();
		int style;

		void initDataModel(ListDataModel ds) {
			dataModel = ds != null ? ds : new ListDataModel();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataModel.size();
		}

		@Override
		public Object getItem(int position) {
			return dataModel.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.ctrl_book_list_item, parent, false);
				holder = new ViewHolder();
				holder.cover = (ImageView) view.findViewById(R.id.cover);
				holder.demo = (TextView) view.findViewById(R.id.tv_tag);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.detail = (TextView) view.findViewById(R.id.tv_detail);
				holder.progress = (ProgressBar) view.findViewById(R.id.progress_bar);
				holder.bookmark = (ImageView) view.findViewById(R.id.bookmark);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ListItem item = dataModel.get(position);
			holder.cover.setImageDrawable(item.cover);
			holder.cover.setVisibility(item.cover != null ? View.VISIBLE : View.GONE);
			setText(holder.title, item.spanTitle != null ? item.spanTitle : item.title);
			setText(holder.detail, item.spanDetail != null ? item.spanDetail : item.detail);
			setText(holder.demo, item.spanDemo != null ? item.spanDemo : item.demo);
			if (style == STYLE_DOWNLOAD) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress(item.percent);
			} else {
				holder.progress.setVisibility(View.GONE);
			}
			holder.bookmark.setVisibility(item.showBm ? View.VISIBLE : View.GONE);
			// the current inner file or chapter is also shown in the title's colour
			holder.title.setSelected(item.showBm);
			return view;
		}

		private void setText(TextView tv, CharSequence text) {
			tv.setText(text);
			tv.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private static class ViewHolder {
		ImageView cover;
		TextView demo;
		TextView title;
		TextView detail;
		ProgressBar progress;
		ImageView bookmark;
	}
}
