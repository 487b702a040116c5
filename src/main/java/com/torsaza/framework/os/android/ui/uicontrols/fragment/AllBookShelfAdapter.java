/*
 * Adapts a ListDataModel of shelf rows to a list or grid view and sorts the rows into three kinds
 * by position and content. getItemViewType picks the kind and getView dispatches on it. An
 * untitled first row becomes a bare View, a last row carrying the tool flag goes to getBottomView,
 * and every other row goes to getMiddleView. getMiddleView builds a book row and fills in a
 * missing cover lazily. The isFlinging flag, changed through setFlinging, holds off cover loading;
 * turning it off redraws the rows so the skipped covers load then.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;

/**
 * The shelf's rows for a list (or, with isListStyle off, a grid of cells). The model may start
 * with a header row (an item without a title) and ends with the shelf's tool row (a
 * SHELF_TYPE_TOOL item such as "import books"); the rows between are books, built by
 * getMiddleView. A book row without a cover loads it from the store, except while the list is
 * flinging.
 */
public class AllBookShelfAdapter extends BaseAdapter {
    /**
     * These are the kinds returned by getItemViewType; the list recycles a view only for a row of
     * the same kind.
     */
    public static final int VIEW_TYPE_TOP = 0;
    public static final int VIEW_TYPE_BOTTOM = 1;
    public static final int VIEW_TYPE_MIDDLE = 2;
    /** ListItem.type flag of a tool tile; the same bit as BookGrid.SHELF_TYPE_TOOL. */
    public static final int SHELF_TYPE_TOOL = 0x1 << 3;

    protected Context mContext;
    protected ListDataModel dataModel;
    protected boolean isListStyle;
    /**
     * While true, getMiddleView does not load missing covers and shows the placeholder instead.
     */
    protected boolean isFlinging;
    protected LayoutInflater inflater;
    /** The holder of the row getMiddleView built last. */
    protected ViewHolder viewHolder;

    public static class ViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView detail;
        public ProgressBar progress;
        public CheckBox check;
    }

    public AllBookShelfAdapter(Context context, ListDataModel datas, boolean isListStyle, boolean isFlinging) {
        this.mContext = context;
        // A null model is replaced by an empty one, so getCount and getItem never dereference
        // null.
        this.dataModel = datas != null ? datas : new ListDataModel();
        this.isListStyle = isListStyle;
        this.isFlinging = isFlinging;
        this.inflater = LayoutInflater.from(context);
    }

    public void setDataModel(ListDataModel datas) {
        dataModel = datas != null ? datas : new ListDataModel();
        notifyDataSetChanged();
    }

    /** Stops (true) or resumes cover loading; resuming redraws the rows. */
    public void setFlinging(boolean flinging) {
        // Setting the same value does nothing. Only resuming redraws, because pausing needs no
        // rows drawn again.
        if (isFlinging != flinging) {
            isFlinging = flinging;
            if (!flinging) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return dataModel.size();
    }

    @Override
    public ListItem getItem(int position) {
        return dataModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must be at least the number of kinds getItemViewType returns (0 to 2); otherwise
        // recycled views could be mismatched.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = dataModel.get(position);
        // Example: position 0 with title "" and no spanTitle is the header. The check comes first,
        // so in a one-row model an untitled tool item is also treated as the header.
        if (position == 0 && (item.title == null || item.title.length() == 0) && item.spanTitle == null) {
            return VIEW_TYPE_TOP;
        }
        // The test is on a bit, so a type of 0x9 also counts as the tool row, but only in the last
        // position; elsewhere it is drawn as a book.
        if (position == dataModel.size() - 1 && (item.type & SHELF_TYPE_TOOL) != 0) {
            return VIEW_TYPE_BOTTOM;
        }
        return VIEW_TYPE_MIDDLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = dataModel.get(position);
        switch (getItemViewType(position)) {
            case VIEW_TYPE_TOP:
                // The header is an empty View; a recycled one of the same kind is returned
                // unchanged.
                return convertView != null ? convertView : new View(mContext);
            case VIEW_TYPE_BOTTOM:
                return getBottomView(convertView, parent, item);
            default:
                return getMiddleView(parent, item);
        }
    }

    /** The tool row: its title on a plain row, or a cell with its picture in a grid. */
    protected View getBottomView(View convertView, ViewGroup parent, ListItem item) {
        // In the grid, the tool cell uses the book cell layout with its title on a
        // half-transparent dark backdrop.
        if (!isListStyle) {
            View view = inflater.inflate(R.layout.ctrl_book_grid_item, parent, false);
            ((ImageView) view.findViewById(R.id.cover)).setImageDrawable(item.cover);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(item.title);
            title.setBackgroundColor(0x80082742);
            return view;
        }
        // convertView is reused only when it is already the plain TextView built below.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        // The single-argument setTextSize takes scaled pixels.
        tv.setTextSize(16);
        tv.setTextColor(0xFF3D5A80);
        tv.setText(item.title);
        return tv;
    }

    /** A new row for a book. */
    public View getMiddleView(ViewGroup parent, ListItem item) {
        View view = inflater.inflate(isListStyle ? R.layout.shelf_list_item : R.layout.ctrl_book_grid_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.cover = (ImageView) view.findViewById(R.id.cover);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.detail = (TextView) view.findViewById(R.id.shelf_detail);
        holder.progress = (ProgressBar) view.findViewById(R.id.shelf_progress);
        holder.check = (CheckBox) view.findViewById(R.id.shelf_check);
        view.setTag(holder);

        // loadCover falls back to the default drawable, so after one pass outside a fling
        // item.cover is set and the store is not asked again for this item.
        if (item.cover == null && !isFlinging) {
            item.cover = loadCover(item);
        }
        if (item.cover != null) {
            holder.cover.setImageDrawable(item.cover);
        } else {
            // This placeholder is not stored on the item, so the next pass outside a fling still
            // tries the store.
            holder.cover.setImageResource(isListStyle ? R.drawable.shelf_cover_defalt_list : R.drawable.shelf_cover_defalt);
        }
        // Advert rows also load their picture from the advert's image address into the same view.
        if (item.tag instanceof AdvertInfo) {
            new BitmapUtils(mContext).display(holder.cover, ((AdvertInfo) item.tag).vcImgUrl);
        }
        holder.title.setText(item.spanTitle != null ? item.spanTitle : item.title);
        if (!isListStyle) {
            holder.title.setBackgroundColor(0x80000000);
        }
        // The detail and progress views are looked up by id and may be absent from the inflated
        // layout, hence the null checks.
        if (holder.detail != null) {
            holder.detail.setText(item.spanDetail != null ? item.spanDetail : item.detail);
        }
        if (holder.progress != null) {
            holder.progress.setProgress(item.percent);
        }
        // The check box is hidden on every book row this method builds.
        holder.check.setVisibility(View.GONE);
        viewHolder = holder;
        return view;
    }

    /** The stored cover of the row's book, or the default cover. */
    private android.graphics.drawable.Drawable loadCover(ListItem item) {
        // The store is asked only when the row stands for a BookUrl and the service exists; a null
        // bitmap falls through to the default cover.
        if (item.tag instanceof BookUrl && StorageService.instance() != null) {
            Bitmap bm = StorageService.instance().loadFaceBook(((BookUrl) item.tag).bookId);
            if (bm != null) {
                return new BitmapDrawable(mContext.getResources(), bm);
            }
        }
        return mContext.getResources().getDrawable(isListStyle ? R.drawable.shelf_cover_defalt_list : R.drawable.shelf_cover_defalt);
    }
}
