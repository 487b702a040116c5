/*
 * Lists the chapters of an online book in groups of 100, with a drop-down of ranges that switches
 * the group shown. setInputParam must be called first: it fixes the chapter count, the current
 * chapter and the starting group, fills the drop-down and shows that group. The adapter and the
 * tap handler both read groupIndex to turn a row position into a chapter index (groupIndex * 100 +
 * position). A tap records the chosen chapter in selChapter and tells the listener, which then
 * calls setResult to get it back in a Bundle. A subclass can override getChapterTitle to take
 * titles from another source.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.view.DropDownListView;

import java.util.ArrayList;

/**
 * The chapters of an online (KOT) book, 100 to a group: the drop-down bar picks the group, the
 * list shows its chapters with the one being read marked. A tap returns that chapter (a
 * BookmarkWithContent whose mChapterIndex is the chapter's index) to the reader.
 */
public class NewChapterPage extends LinearLayout implements AdapterView.OnItemClickListener,
        DropDownListView.OnSelectListener {
    /**
     * Bundle key under which setResult stores the chosen chapter.
     */
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";
    /**
     * Chapters per group, and so the most rows the list shows at once; group g covers 0-based
     * indexes g*100 to g*100+99.
     */
    protected static final int GROUP_SIZE = 100;

    protected String bookId;
    protected String bookName;
    protected int curChapterId;   // 1-based
    protected int totalCount;
    /**
     * Zero-based group now listed; set by setInputParam and the drop-down, and read by the adapter
     * and onItemClick.
     */
    protected int groupIndex;
    /**
     * Stays null until a row is tapped, which makes setResult report a cancel.
     */
    protected BookmarkWithContent selChapter;
    protected OnChapterListener mListener;

    private DropDownListView dropDown;
    private ListView listView;
    /**
     * The adapter reads totalCount and groupIndex directly, so they must be updated before
     * notifyDataSetChanged.
     */
    private final ChapterAdapter adapter = new ChapterAdapter();

    public NewChapterPage(Context context) {
        this(context, null);
    }

    public NewChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.chapter_page_new, this, true);
        dropDown = (DropDownListView) findViewById(R.id.drop_down_list);
        listView = (ListView) findViewById(R.id.lv_chapter_list);
        dropDown.setOnSelectListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    public void setOnChapeterListener(OnChapterListener listener) {
        mListener = listener;
    }

    /** id: the book; curChapterId: the chapter being read (1-based); total: its chapter count. */
    public void setInputParam(String id, int curChapterId, int total, String name) {
        this.bookId = id;
        this.curChapterId = curChapterId;
        // A negative count becomes 0, which leaves no groups and an empty list.
        this.totalCount = Math.max(total, 0);
        this.bookName = name;
        // Ceiling division: 250 chapters give (250 + 99) / 100 = 3 groups, and 0 chapters give 0.
        int groups = (totalCount + GROUP_SIZE - 1) / GROUP_SIZE;
        // Opens on the group holding the current chapter, clamped to the last group: chapter 205
        // of 250 gives 204 / 100 = 2, chapter 400 of 250 gives 3 and is clamped to 2, and an id of
        // 0 or less gives group 0.
        groupIndex = curChapterId > 0 ? Math.min((curChapterId - 1) / GROUP_SIZE, Math.max(groups - 1, 0)) : 0;
        ArrayList<String> ranges = new ArrayList<String>();
        for (int g = 0; g < groups; g++) {
            ranges.add(getRange(g));
        }
        // With no groups the drop-down gets an empty label and index 0.
        dropDown.setItemsData(ranges, groups > 0 ? getRange(groupIndex) : "", groupIndex, false);
        showGroup();
    }

    /**
     * Called after the listener's onFinish: returns RESULT_OK with the chapter under OP_CHOOSE, or
     * RESULT_CANCELED with the bundle untouched when nothing was tapped.
     */
    public int setResult(Bundle bundle) {
        if (selChapter != null) {
            bundle.putSerializable(OUTPUT_PARAM_CHOOSE, selChapter);
            return Activity.RESULT_OK;
        }
        return Activity.RESULT_CANCELED;
    }

    @Override
    public void onChapterSelect(int index) {
        groupIndex = index;
        showGroup();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 5 in group 2 is index 205 (0-based), which is chapter 206.
        int index = groupIndex * GROUP_SIZE + position;
        // Only a row inside the book's count records a choice and tells the listener.
        if (index < totalCount) {
            selChapter = new BookmarkWithContent(0, getChapterTitle(index));
            // The stored index is 0-based, unlike curChapterId.
            selChapter.mChapterIndex = index;
            selChapter.mChapterName = getChapterTitle(index);
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    }

    /** The title of the chapter at index (0-based): the open book's own, else its number. */
    protected String getChapterTitle(int index) {
        // A title is looked up only when the open document is a text document backed by a KOT
        // file; otherwise, or when the resource has no such item or the item has no title, the
        // number is used.
        if (ApplicationInfo.doc instanceof TextDocument
                && ((TextDocument) ApplicationInfo.doc).getITextFile() instanceof KJTextFileKot) {
            OnlineResource resource = ((KJTextFileKot) ((TextDocument) ApplicationInfo.doc).getITextFile()).getOnlineResource();
            OnlineResourceItem item = resource != null && index < resource.getItemCount() ? resource.getItem(index) : null;
            if (item != null && item.title != null) {
                return item.title;
            }
        }
        // Fallback label from the 1-based number: index 0 gives 第1章.
        return "第" + (index + 1) + "章";
    }

    private String getRange(int group) {
        int from = group * GROUP_SIZE + 1;
        // The last group stops at the total: group 2 of 250 chapters gives 201-250.
        int to = Math.min((group + 1) * GROUP_SIZE, totalCount);
        return from + "-" + to;
    }

    private void showGroup() {
        // The rows are refreshed first so that getCount below reflects the new group.
        adapter.notifyDataSetChanged();
        // Row of the current chapter in the shown group (chapter 205 in group 2 gives 4); outside
        // this group it is negative or past the count, and the scroll is skipped.
        int cur = curChapterId - 1 - groupIndex * GROUP_SIZE;
        if (cur >= 0 && cur < adapter.getCount()) {
            listView.setSelection(cur);
        }
    }

    private class ChapterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A full group has 100 rows and the last has the remainder (50 for group 2 of 250);
            // the count never drops below 0.
            return Math.max(0, Math.min(GROUP_SIZE, totalCount - groupIndex * GROUP_SIZE));
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.chapter_page_new_item, parent, false);
            }
            int index = groupIndex * GROUP_SIZE + position;
            TextView name = (TextView) view.findViewById(R.id.tv_chapter_name);
            name.setText(getChapterTitle(index));
            // Marks the row whose 0-based index matches the 1-based curChapterId.
            name.setTextColor(index == curChapterId - 1 ? 0xff56768f : 0xff333333);
            view.findViewById(R.id.tv_chapter_state).setVisibility(GONE);
            return view;
        }
    }
}
