/*
 * A seven-column grid that shows book items from a list model. Items appear only after both steps
 * have run, in this order: initDataModel creates the adapter and gives it the data. Then fill
 * picks a layout strategy and connects the adapter to the grid. The strategy supplies the item
 * layout and copies each item's fields into its views. It reuses holders kept in the view tags.
 * Bit flags in each item's type choose how the book shelf style shows titles.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.StringUtil;

import java.lang.reflect.Field;

public class BookGrid extends GridView {
	private BookGridAdapter adapter;
	/**
	 * Bit flags that are combined in ListItem.type and tested with a bitwise AND, so one item can
	 * carry several of them.
	 */
	public static final int SHELF_TYPE_ONLINE = 0x1;//网络书城
	public static final int SHELF_TYPE_UPDATE  = 0x1<<1;//在线更新
	public static final int SHELF_TYPE_HIDE_TXT= 0x1<<2;//txt书籍隐藏
	public static final int SHELF_TYPE_TOOL = 0x1<<3;//工具列表
	public static final int SHELF_TYPE_OFFLINE= 0x1<<4;//offline书籍

	/**
	 * Style codes for fill; only the book shelf style and the theme style choose a layout
	 * strategy.
	 */
	public static final int BookShelfSytle = 1;
	public static final int BookmarkSytle = 2;
	public static final int ThemeStyle = 3;
	

	public BookGrid(Context context) {
		this(context, null);
	}

	public BookGrid(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public BookGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setNumColumns(7);
		// Columns stretch to share the grid's width, so the column count stays fixed at seven.
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		setScrollingCacheEnabled(true);
		setFastScrollEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Uses reflection to reach the private fast scroller and swap its thumb image. If any
		// field is missing or access fails, the error is swallowed and the default thumb stays.
		try {
			Field f = AbsListView.class.getDeclaredField("mFastScroller");
			f.setAccessible(true);
			Object o = f.get(this);
			f = f.getType().getDeclaredField("mThumbDrawable");
			f.setAccessible(true);
			Drawable scrollBarDrawable = (Drawable) f.get(o);
			f.set(o, getResources().getDrawable(R.drawable.scrollbar_handle_accelerated_anim2));
		} catch (Exception ex) {
		} catch (Error err) {
		}
	}


    /**
     * Creates the adapter on first use and keeps it for later calls. It does not attach the
     * adapter to the grid; the strategy set up by fill does that.
     */
    public void initDataModel(ListDataModel dataModel){
    	if (adapter == null)
    		adapter = new BookGridAdapter();
    	adapter.initDataModel(dataModel);
    }

	/**
	 * Reads the adapter without a null check, so initDataModel must have run first.
	 */
	public ListItem getListItem(int pos){
		return (pos >= 0 && pos < adapter.dataModel.size()) ? adapter.dataModel.get(pos) : null;
	}

	public int getListItemCount(){
		return adapter != null ? adapter.dataModel.size() : 0;
	}

	
	public ListDataModel getDataModel(){
	    return (adapter != null)? adapter.dataModel : null;
	}

	public void fill(int style) {
		if (adapter != null)
			adapter.fill(this, style);
	}

	/**
	 * Sends both the changed and the invalidated notifications to any observers of the adapter.
	 */
	public void invalidateDataSet() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * With turbo off, getView inflates a new item view every time instead of reusing the recycled
	 * one.
	 */
	public void disableTurbo(boolean disable) {
		if (adapter != null) {
			adapter.enableTurbo = !disable;
		}
	}


	public class BookGridAdapter extends BaseAdapter {
		ListDataModel dataModel = new ListDataModel();
		/**
		 * Supplies the item layout and the data binding; it stays null until fill runs with a
		 * handled style.
		 */
		IGridViewLayoutStrategy stratery;
		LayoutInflater inflater;
		boolean enableTurbo = true;

		public BookGridAdapter() {
			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return dataModel != null ? dataModel.size() : 0;
		}

		/**
		 * Returns the position itself, not the item; use getListItem to get the data.
		 */
		public Object getItem(int index) {
			return index;
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View view, ViewGroup parent) {
			ListItem item = dataModel.get(index);
			// Needs a strategy, so fill must have chosen one before the grid asks for views.
			if (view == null || !enableTurbo) {
				view = inflater.inflate(stratery.getItemLayoutId(), null);
			}
			stratery.setItemData(item, view, index);
			return view;
		}

		public void clearAll(boolean clear) {
			dataModel.clear();
			// Dropping the strategy means fill must run again before any more views are built.
			stratery = null;
			notifyDataSetChanged();
		}

		public void initDataModel(ListDataModel ds) {
			dataModel = ds;
			notifyDataSetChanged();
		}

		public void add(ListItem item) {
			if (item != null) {
				dataModel.add(item);
				notifyDataSetChanged();
			}
		}

		public void fill(GridView grid, int style) {
			// The context must be an Activity for this cast. Pixel sizes are dp values times
			// density, e.g. at density 2 the shelf's vertical spacing is 20 px.
			float density = AndroidHardware.getDensity((Activity) getContext());
			switch (style) {
			case BookShelfSytle:
				grid.setHorizontalSpacing((int) (0 * density));
				grid.setVerticalSpacing((int) (10 * density));
				stratery = new BookShelfGridViewLayoutStrategy();
				break;
			case ThemeStyle:
				grid.setColumnWidth((int) (65*density));
				grid.setHorizontalSpacing((int) (5 * density));
				stratery = new ThemeGridViewLayoutStrategy();
				setSelector(getResources().getDrawable(
						R.drawable.book_list_selector));
				break;
			// Other styles, including BookmarkSytle, change nothing here; a strategy chosen
			// earlier is still initialized again below.
			default:
				break;
			}

			if (stratery != null) {
				stratery.init(BookGrid.this, this);
			}
		}
	}

	public interface IGridViewLayoutStrategy {
		void init(GridView gridView, BookGridAdapter adapter);

		void setItemData(ListItem item, View view, int index);

		int getItemLayoutId();
	}

	public abstract class GridViewLayoutStrategyBase implements
			IGridViewLayoutStrategy {
		protected GridView gridView;
		protected BookGridAdapter adapter;
		protected int layoutId;

		protected GridViewLayoutStrategyBase(int itemLayoutId) {
			layoutId = itemLayoutId;
		}

		public void init(GridView gridView, BookGridAdapter adapter) {
			this.gridView = gridView;
			this.adapter = adapter;
			// The adapter becomes the grid's adapter only here, when a strategy is initialized.
			this.gridView.setAdapter(this.adapter);
		}

		public void setItemData(ListItem item, View view, int index) {
		}

		public int getItemLayoutId() {
			return layoutId;
		}

		// 书架显示内容
		protected void setTitle(TextView titleView, ListItem item) {
		}

		/**
		 * Each field is checked for null, so a strategy can look up only some views and share this
		 * binding.
		 */
		final protected void fill(ViewHolder holder, ListItem item) {
			if (holder.cover != null) {
				// A non-empty URL loads through the web image view with a size limit: 320, or 160
				// on a tablet. Otherwise the item's drawable is used.
				if (!StringUtil.isEmpty(item.coverUrl)){
					int maxSize = 320; 
					if (AndroidHardware
							.isTabletDevice(getContext())) {
						//平板
						maxSize = 160;
					}
					((WebImageView) holder.cover).setImageUrl(item.coverUrl,maxSize);
				} else
					holder.cover.setImageDrawable(item.cover);
			}
			if (holder.bookmark != null) {
				holder.bookmark.setVisibility(item.showBm ? View.VISIBLE
						: View.GONE);
			}
			if (holder.title != null) {
				// Styled text is shown when present; otherwise the plain string is used. The same
				// rule applies to detail and demo.
				if (item.spanTitle != null) {
					holder.title.setText(item.spanTitle);
				} else {
					holder.title.setText(item.title);
				}
			}
			if (holder.detail != null) {
				if (item.spanDetail != null) {
					holder.detail.setText(item.spanDetail);
				} else {
					holder.detail.setText(item.detail);
				}
			}
			if (holder.demo != null) {
				if (item.spanDemo != null) {
					holder.demo.setText(item.spanDemo);
				} else {
					holder.demo.setText(item.demo);
				}
			}
			if(holder.progress != null){
				holder.progress.setProgress(item.percent);
			}
			if (holder.tips != null) {
			}
			return;
		}

		/**
		 * Caches the child views found in an item view, so the lookups happen once for each
		 * inflated view.
		 */
		class ViewHolder {
			public ImageView cover;
			public ImageView bookmark;
			public TextView title;
			public ImageView tips;
			public TextView detail;
			public TextView demo;
			public ProgressBar progress;
			public TextView percent;
		}
	}

	private class BookShelfGridViewLayoutStrategy extends
			GridViewLayoutStrategyBase {
		public BookShelfGridViewLayoutStrategy() {
			super(R.layout.ctrl_book_grid_item);
		}

		@Override
		public void setItemData(ListItem item, View view, int index) {
			// The holder is kept in the view's tag, so a reused view skips findViewById.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.cover = (ImageView) view.findViewById(R.id.cover);
				holder.bookmark = (ImageView) view.findViewById(R.id.bookmark);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.tips = (ImageView) view.findViewById(R.id.tips);
				view.setTag(holder);
			}
			fill(holder, item);
			// Each flag is tested separately; e.g. a type of 0x4 | 0x8 hides the title and also
			// gives it the tool background. INVISIBLE keeps the title's space in the layout.
			if ((item.type & SHELF_TYPE_HIDE_TXT) == SHELF_TYPE_HIDE_TXT) {
				holder.title.setVisibility(View.INVISIBLE);
			} else {
				holder.title.setVisibility(View.VISIBLE);
			}
			if ((item.type & SHELF_TYPE_TOOL) == SHELF_TYPE_TOOL) {
				// Tool items get their own title background color; all other items share a second
				// one.
				holder.title.setBackgroundColor(0x80082742);
			}else{
				holder.title.setBackgroundColor(0x80000000);
			}
		}
	}

	private class ThemeGridViewLayoutStrategy extends
			GridViewLayoutStrategyBase {
		public ThemeGridViewLayoutStrategy() {
			super(R.layout.ctrl_theme_grid_item);
		}

		@Override
		public void setItemData(ListItem item, View view, int index) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				// Only the bookmark and cover are looked up, so fill leaves the text fields alone
				// for theme items.
				holder.bookmark = (ImageView) view.findViewById(R.id.bookmark);
				holder.cover = (ImageView) view.findViewById(R.id.cover);
				view.setTag(holder);
			}
			fill(holder, item);
		}
	}

}
