/*
 * Shows a book's chapter table either as a flat numbered list or as a collapsible tree, and
 * records which leaf chapter the user picks. setInputParam stores the chapter list, finds the
 * current chapter in it and builds the view. parseChapter picks list mode when every entry shares
 * one nodeLevel, and tree mode otherwise. In tree mode the inner adapter keeps a visibility flag
 * for each entry, so a visible row index must be turned into an index in files before use. A tap
 * on a leaf sets selFile and calls the chapter listener, and setResult later puts that choice in
 * the result bundle.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.BookMultiList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ChmChapterPage extends BookMultiList implements AdapterView.OnItemClickListener, IHomeScreenPage {
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";

    protected InnerFileInfo selFile;
    protected ArrayList<InnerFileInfo> files;
    /**
     * Index in files of the chapter passed to setInputParam, or -1 when no entry matches; it stays
     * unchanged when that chapter is null.
     */
    protected int curSelIndex;

    private TreeListAdapter adapter = null;
    /**
     * Starts true, and parseChapter keeps the previous value when files is null, empty or all
     * null.
     */
    private boolean isListMode = true;

    private OnChapterListener chapterListener;
    private String stitle;
    
    private Context mContext;

    public ChmChapterPage(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context; 
    }

    public ChmChapterPage(Context context) {
    	super(context);
    	mContext = context; 
    }

    /**
     * cur.innerFilePath is compared case-insensitively with each entry's innerFilePath; entries
     * that are null or have an empty path never match.
     */
    public void setInputParam(ArrayList<InnerFileInfo> files, InnerFileInfo cur) {
        try {
            this.files = files;
            if (cur != null) {
                int i = files == null ? 0 : files.size();
                // Searches from the end, so with duplicate paths the last match wins; when nothing
                // matches the loop leaves i at -1.
                for (i--; i >= 0; i--) {
                    InnerFileInfo f = files.get(i);
                    if (f != null &&
                            !StringUtil.isEmpty(f.innerFilePath) &&
                            cur.innerFilePath.equalsIgnoreCase(f.innerFilePath)) {
                        break;
                    }
                }
                // 未找到时为 -1
                curSelIndex = i;
            }
        } catch (Error e) {
        }
        initContentView();
    }

    public void setOnChapeterListener(OnChapterListener onChapterListener) {
        this.chapterListener = onChapterListener;
    }

    /**
     * Returns -1, the value of Activity.RESULT_OK, only when a leaf was picked, and 0 otherwise
     * with the bundle left untouched.
     */
    @Override
    public int setResult(Bundle bundle) {
        int ret = 0;
        if (selFile != null) {
            bundle.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
            ret = -1;
        }
        return ret;
    }

    protected void initContentView() {
        setOnItemClickListener(this);
        initList();
     }

    @Override
    public void onFocus() {
    }

    @Override
    public void showMenu() {
    }
    
    public void showMenu(Object obj) {
    }
    
    public String getTitle() {
        return stitle;
    }

    /**
     * Example: levels [1,1,1] give list mode, while [1,2,2] give tree mode; null entries are
     * ignored, and the first non-null entry sets the reference level.
     */
    private void parseChapter() {
        if (files == null || files.size() <= 0) {
            return;
        }
        int first = 0;
        while (first < files.size() && files.get(first) == null) first++;
        if (first == files.size()) {
            return;
        }
        short level = files.get(first).nodeLevel;
        boolean flag = true;
        for (int i = first + 1, size = files.size(); i < size; i++) {
            InnerFileInfo info = files.get(i);
            if (info == null || info.nodeLevel == level) {
                continue;
            }
            flag = false;
            break;
        }
        isListMode = flag;
    }

    protected void initList() {
        parseChapter();
        if (isListMode) {
            ListDataModel model = new ListDataModel();
            // The counter runs from 1 and also advances on null entries, so i - 1 stays the index
            // in files and is compared with curSelIndex.
            int i = 1;
            for (Iterator<InnerFileInfo> iterator = files == null ? null : files.iterator(); iterator != null && iterator.hasNext(); ) {
                InnerFileInfo f = iterator.next();
                if (f != null) {
                    boolean findIt = curSelIndex == i - 1;
                    ListItem item = new ListItem("", f.title, null, i + "", findIt, 0, null);
                    model.add(item);
                }
                i++;
            }
            // Clearing the adapter makes onItemClick use the row position as the index in files.
            adapter = null;
            initDataModel(model, 15, 1);
            if (curSelIndex >= 0) {
                setSelectionItem(curSelIndex);
            }
        } else {
            // The adapter is rebuilt when the list changes. Otherwise later calls only
            // recompute visibility.
            if (adapter == null || adapter.files != files) {
                adapter = new TreeListAdapter(mContext, files);
            }
            adapter.parseVisibility();
            getBookList().getListView().setAdapter(adapter);
        }
        // 刷新界面
        showBookList();
    }

    /**
     * In tree mode, position is a visible row index that getRealPos turns into an index in files;
     * in list mode it is used as is.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the row id instead of the position when the two differ and the id is not -1.
        if (id != -1 && id != position) {
            position = (int) id;
        }
        int realPos = position;
        if (adapter != null) {
            realPos = adapter.getRealPos(position);
        }
        if (realPos < 0 || files == null) {
            return;
        }
        InnerFileInfo f = files.get(realPos);
        // Only leaves end the page; a branch tap passes the visible index to toggle, which maps it
        // again itself.
        if (f.isLeafNode) {
            selFile = f;
            if (chapterListener != null) {
                chapterListener.onFinish();
            }
        } else {
            if (adapter != null) {
                adapter.toggle(position);
            }
        }
    }

    /**
     * Adapter that shows only the visible entries of files, in their original order.
     */
    private class TreeListAdapter extends BaseAdapter {

        private Context mContext;

        private ArrayList<InnerFileInfo> files;
        /**
         * One flag per entry in files, rebuilt by parseVisibility; a row is shown only when its
         * flag is true.
         */
        private boolean[]    isVisible;

        public TreeListAdapter(Context context, ArrayList<InnerFileInfo> list) {
            this.mContext = context;
            this.files = list;
            parseVisibility();
        }

        @Override
        public int getCount() {
            int len = 0;
            for (int i = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    len++;
                }
            }
            return len;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps the row to its entry in files, then sets indentation, the +/- icon and the colors
         * from the entry's leaf and expanded state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater factory = LayoutInflater.from(mContext);
                view = factory.inflate(R.layout.ctrl_tree_list_item, parent, false);
            }
            position = getRealPos(position);
            if (!isVisible[position]) return view;

            InnerFileInfo f = files.get(position);

            View tv = view.findViewById(R.id.space);
            // Indentation is (nodeLevel - 1) steps of 15dp, with one step less for a leaf.
            // Example: a level-3 branch at density 2 gets 2*15*2 = 60px, and a level-3 leaf gets
            // 30px.
            int seq = f.nodeLevel - 1;
            if (f.isLeafNode) {
                seq--;
            }
            float densty = AndroidHardware.getDisplayMetrics((Activity) mContext).density;
            seq = (int) (seq * 15 * densty);
            tv.setPadding(seq, 0, tv.getPaddingRight(), 0);
            TextView iconV = (TextView) view.findViewById(R.id.cover);
            TextView titleV = (TextView) view.findViewById(R.id.title);

            titleV.setTextColor(Color.BLACK);
            if (f.isLeafNode) {
                iconV.setText(" ");
                view.setBackgroundColor(Color.WHITE);
                titleV.setTextColor(0xff999999);
                titleV.setPadding((int) (15 * densty), 0, 0, 0);
            } else if (f.isExpand) {
                iconV.setText("-");
                iconV.setTextColor(0xffd74738);
                view.setBackgroundColor(Color.WHITE);
                titleV.setTextColor(0xffd74738);
                titleV.setPadding((int) (6 * densty), 0, 0, 0);
            } else {
                iconV.setText("+");
                iconV.setTextColor(Color.BLACK);
                view.setBackgroundColor(Color.WHITE);
                titleV.setTextColor(0xff333333);
                titleV.setPadding((int) (6 * densty), 0, 0, 0);
            }
            titleV = (TextView) view.findViewById(R.id.title);
            titleV.setText(f.title);

            return view;
        }

        /**
         * Flips the tapped branch, collapses the other open branches at the same level as the
         * ancestor found below, then rebuilds visibility and redraws.
         */
        public void toggle(int index) {
            int position = getRealPos(index);
            InnerFileInfo parent = files.get(position);
            parent.isExpand = !parent.isExpand;

            // 向前查找，收起该层级其他已展开的节点
            InnerFileInfo find = parent;
            // Walks back while earlier entries are null or shallower than the last one found.
            // Example: levels [1,2,3] with the level-3 entry tapped ends at the level-1 entry.
            for (int i = position - 1; i >= 0 && (files.get(i) == null || files.get(i).nodeLevel < find.nodeLevel); i--) {
                if (files.get(i) != null) find = files.get(i);
            }
            if (find != null) {
                for (InnerFileInfo info : files) {
                    if (info != null && find != info && find.nodeLevel == info.nodeLevel
                            && info.isExpand) {
                        info.isExpand = false;
                    }
                }
            }

            parseVisibility();

            notifyDataSetChanged();
        }

        /**
         * 把列表中可见项的位置转换为在files中真实位置
         * 
         * @param index
         * @return
         */
        public int getRealPos(int index) {
            // Example: flags [T,F,T,T] with index 1 return 2; an index past the last visible row
            // returns -1.
            int len = -1;
            for (int i = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    if (index == ++len) {
                        return i;
                    }
                }
            }
            return -1;
        }

        // 解析数据项是否可见
        public void parseVisibility() {
            // The array is sized once, from the list given at construction; initList builds a new
            // adapter when a different list object is supplied.
            if (isVisible == null) {
                isVisible = new boolean[files.size()];
            }
            int index = 0;
            // The nearest collapsed branch; entries deeper than it stay hidden until an entry at
            // its level or shallower appears.
            InnerFileInfo fpapa = null;

            for (InnerFileInfo f : files) {
                if (f == null) {
                    isVisible[index++] = false;
                    continue;
                }
                if (fpapa != null) {
                    // Example: levels [1 collapsed,2,2,1] give flags [T,F,F,T].
                    if (fpapa.nodeLevel < f.nodeLevel) {
                        isVisible[index++] = false;
                        continue;
                    } else {
                        fpapa = null;
                    }
                }
                isVisible[index++] = true;
                if (!f.isExpand) {
                    if (!f.isLeafNode) {
                        fpapa = f;
                    }
                }
            }

        }
    }

}
