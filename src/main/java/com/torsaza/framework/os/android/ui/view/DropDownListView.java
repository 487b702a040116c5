/*
 * A compact bar showing the current selection title; tapping it opens a full-size popup list of
 * entries beneath the bar, and tapping again closes it. setItemsData supplies the entries, the
 * highlighted index and the loading flag, and must run before the first tap because the popup
 * adapter reads dataList. Picking an entry retitles the bar, closes the popup and reports the
 * position to OnSelectListener. The arrow image turns up when the popup opens and back down
 * through the dismiss listener.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

import java.util.ArrayList;

public class DropDownListView extends LinearLayout implements AdapterView.OnItemClickListener {

    private Context mContext;

    private TextView textView;
    private ImageView imageView;
    private PopupWindow popupWindow = null;
    private ArrayList<String> dataList;

    private ListView listView;
    /**
     * Row the adapter draws highlighted; set by setItemsData and by each pick.
     */
    private int selectIndex = 0;
    private OnSelectListener onSelectListener;

    private boolean mextractFlag; //当选择章节标志 正在加载的时候 true

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    public interface OnSelectListener {
        public void onChapterSelect(int index);
    }

    private static class ListItemView { // 自定义控件集合
        TextView tv;
        TextView tv2;
        LinearLayout layout;
    }

    public DropDownListView(Context context) {
        this(context, null);
    }

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView(context);
    }

    private void initView(final Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chapter_page_new_dropbar, this, true);
        textView = (TextView) view.findViewById(R.id.tv_select);
        imageView = (ImageView) view.findViewById(R.id.iv_select_arrow);
        // Toggles on the popupWindow reference: a showing popup is closed and cleared, otherwise a
        // new one is built.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    closePopWindow();
                } else {
                    showPopWindow(context);
                }
            }
        });
    }

    private void showPopWindow(final Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each opening inflates a fresh list and popup, and the adapter captures the dataList
        // reference at that moment.
        View view = inflater.inflate(R.layout.chapter_page_new_droplist, null, false);
        listView = (ListView) view.findViewById(R.id.lv_drop_list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new DropDownListAdapter(context, dataList));
        popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.shelf_background));
        popupWindow.setFocusable(true);
        // With a background set and outside touches allowed, touching outside dismisses the popup.
        // That fires the dismiss listener, which resets the arrow.
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.showAsDropDown(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imageView.setImageResource(R.drawable.chapter_arrow_down);
            }
        });
        imageView.setImageResource(R.drawable.chapter_arrow_up);
    }

    private void closePopWindow() {
        // Dismissing also triggers onDismiss, which resets the arrow. Clearing the field makes the
        // next bar tap build a new popup.
        popupWindow.dismiss();
        popupWindow = null;
    }

    /**
     * 外面这个view一旦被点击就要传递数据进来
     *
     * @param data  数据
     * @param title 标题
     */
    public void setItemsData(ArrayList<String> data, String title, int index, boolean extractFlag) {
        // The open popup is not refreshed here; the new data and index appear the next time it
        // opens.
        selectIndex = index;
        mextractFlag = extractFlag;
        dataList = data;
        titleFormat(title);
    }

    /**
     * 拼接标题
     *
     * @param volumeTitle
     */
    private void titleFormat(String volumeTitle) {

        if (mextractFlag) { // 等待加载了才会设为true
            textView.setText(mContext.getResources().getString(R.string.chapter_chapter_extract));
        } else {
            // Wraps the given text as 选集（title）, for example 选集（12） for title 12.
            StringBuilder title = new StringBuilder();
            title.append("选集")
                    .append("（")
                    .append(volumeTitle)
                    .append("）");
            textView.setText(title.toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions past the end of the list. The picked entry's raw text becomes the
        // title, unless the loading flag makes titleFormat show the extract string instead.
        if (dataList.size() > position) {
            String item = dataList.get(position);
            selectIndex = position;
            titleFormat(item);
            closePopWindow();
            if (onSelectListener != null) {
                onSelectListener.onChapterSelect(position);
            }
        }
    }

    /**
     * As an inner class it reads the view's selectIndex and mextractFlag at bind time, so they
     * affect only rows drawn afterwards.
     */
    class DropDownListAdapter extends BaseAdapter {

        Context mContext;

        ArrayList<String> mData;

        LayoutInflater inflater;

        public DropDownListAdapter(Context context, ArrayList<String> data) {
            mContext = context;
            mData = data;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; onItemClick reads entries from dataList instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chapter_page_new_item, null);
                holder = new ListItemView();
                holder.tv = (TextView) convertView.findViewById(R.id.tv_chapter_name);
                holder.tv2 = (TextView) convertView.findViewById(R.id.tv_chapter_state);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else {
                holder = (ListItemView) convertView.getTag();
            }
            String str = mData.get(position).toString();
            // While loading, entries are shown as they are; otherwise each is wrapped as 第…章, so 5
            // becomes 第5章.
            if (!mextractFlag) {
                str = "第" + mData.get(position).toString() + "章";
            }
            // Color is set with inline HTML font tags, so the selected row differs in both text
            // color and background.
            if (selectIndex == position) {
                holder.tv.setText(Html.fromHtml("<font color=#56768F>" + str + "</font>"));
                holder.layout.setBackgroundResource(R.color.chapter_light_background);
            } else {
                holder.tv.setText(Html.fromHtml("<font color=#999999>" + str + "</font>"));
                holder.layout.setBackgroundResource(R.drawable.chapter_page_new_item_selector);
            }
            // The state text view is always hidden in this list.
            holder.tv2.setVisibility(View.GONE);
            return convertView;
        }
    }
}
