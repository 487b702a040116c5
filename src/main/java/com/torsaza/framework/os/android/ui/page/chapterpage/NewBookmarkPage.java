/*
 * Lists a book's bookmarks, shows a placeholder when there are none, and lets the user open, add,
 * delete or clear bookmarks. setInputParam must run first: it stores the bookmark list, the
 * bookmark for the current position, the file length and the online flag, and then inflates the
 * layout and fills the list. Each change goes through saveBookMarks, which saves to
 * ApplicationInfo.doc and reloads bms from it, and then through setAdapter, which redraws. Adding
 * a bookmark to an online book may first need the book to be put on the cloud shelf, which is done
 * through chained callbacks. setResult reports the chosen bookmark and whether the list changed.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.DialogUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NewBookmarkPage extends LinearLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    public static final String OUTPUT_PARAM_BMS = "OP_BOOKMARS";
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";
    public static final int MARK_CANCEL = 100;
    public static final int MARK_OK = 200;

    private ArrayList<BookmarkWithContent> bms;
    protected BookmarkWithContent selBmc;
    private BookmarkWithContent curBmc;
    protected long fileLen;
    /**
     * Set by any add, delete or clear; setResult then reports MARK_OK even when nothing was
     * chosen.
     */
    protected boolean isModified = false;
    private boolean isOnlineBook;

    private Context mContext;
    private RelativeLayout rl_noMark;
    private ListView listView;
    private ListAdapter adapter;

    private OnChapterListener mListener;
    
    public void setOnChapeterListener(OnChapterListener lis) {
        mListener = lis;
    }

    public NewBookmarkPage(Context context) {
        this(context, null);
    }

    public NewBookmarkPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * The layout is inflated into this view on every call, before the list is filled.
     */
    public void setInputParam(ArrayList<BookmarkWithContent> bms, BookmarkWithContent bmc, long len, boolean onlineBook) {
        this.bms = bms;
        this.curBmc = bmc;
        this.fileLen = len;
        isOnlineBook = onlineBook;

        initUI();
        setAdapter();
    }

    private void initUI () {
        LayoutInflater in = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = in.inflate(R.layout.chapter_bookmark_new, this, true);
        this.setOrientation(LinearLayout.VERTICAL);

        rl_noMark = (RelativeLayout) v.findViewById(R.id.rl_no_mark);
        rl_noMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddBookmark();
            }
        });
        listView = (ListView) v.findViewById(R.id.lv_mark_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    /**
     * Swaps the list for the add-bookmark placeholder when bms is empty. The adapter is created
     * once and afterwards only notified, because it reads the bms field directly.
     */
    private void setAdapter() {
        if (ValueUtil.isListEmpty(bms)) {
            listView.setVisibility(View.GONE);
            rl_noMark.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            rl_noMark.setVisibility(View.GONE);
            if(this.adapter == null) {
                this.adapter = new ListAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * For an online book that needs the shelf step, the bookmark is added only after the dialog is
     * confirmed with a network connection and the cloud add reports "1"; otherwise it is added at
     * once.
     */
    private void onAddBookmark() {
        if (isOnlineBook && !isExistCloud()) {
            addBookshelfDlg(new NBSApiCallback() {
                @Override
                public void onFinished(Object object) {
                    OnlineResource online = getOnlineResource();
                    if (isOnlineBook && online != null) {
                        NBSApiCallback callback = new NBSApiCallback() {
                            @Override
                            public void onFinished(Object object) {
                                // Only the result "1" adds the bookmark and refreshes the
                                // bookshelf page if one exists; any other result drops the add.
                                if ("1".equals(object)) {
                                    addBookMark();
                                    if (ApplicationInfo.nbookShelfPage != null) {
                                        ApplicationInfo.nbookShelfPage.refresh();
                                    }
                                }
                            }
                        };
                        boolean isLogin = ApplicationInfo.nbsApi.isLogin();
                        SyncUtil.addCloudBook(getBookUrl(), online, mContext, isLogin, callback);
                    }
                }
            });
        } else {
            addBookMark();
        }
    }

    /**
     * OK calls the callback with null only when the network is up. Without a network it shows a
     * toast and stops; Cancel does nothing.
     */
    public void addBookshelfDlg(final NBSApiCallback callback) {
        String info = mContext.getString(R.string.dlg_add_to_shelf_info);
        UIFactory.showAddBookDlg(mContext, info, new UIFactory.DlalogClickListener() {
            @Override
            public void onClickOk() {
                // 添加书之前 判断网络状态
                if (!AndroidHardware.networkIsAvailable(mContext)) {
                    ToastHelper.show(mContext, R.string.sofeware_page_notfound_net);
                } else {
                    ToastHelper.show(mContext, R.string.collect_to_shelf_success);
                    if (callback != null) {
                        callback.onFinished(null);
                    }
                }
            }

            @Override
            public void onClickCancel() {

            }
        });
    }

    /**
     * Does nothing unless both bms and the current-position bookmark were supplied; the bookmark
     * is stamped with the current time before it is stored.
     */
    private void addBookMark(){
        if(bms != null && curBmc != null) {
            curBmc.mTime = System.currentTimeMillis();
            bms.add(curBmc);
            isModified = true;
            saveBookMarks();
            setAdapter();
        }
    }

    /**
     * After saving, bms is replaced by the list the document returns, so the adapter and later
     * clicks use that list.
     */
    private void saveBookMarks() {
        if (ApplicationInfo.doc != null && bms != null) {
            ApplicationInfo.doc.saveBookmarks(isOnlineBook);
            bms = (ArrayList<BookmarkWithContent>) ApplicationInfo.doc.getBookmarks();
        }
    }

    /**
     * Assumes the open document is an ITextDocument whose text file is a KJTextFileKot; other
     * types fail the casts.
     */
    private OnlineResource getOnlineResource() {
        ITextDocument doc = (ITextDocument) ApplicationInfo.doc;
        KJTextFileKot onFile = (KJTextFileKot) doc.getITextFile();
        return onFile.getOnlineResource();
    }

    /**
     * Returns true when the book's URL is in the cloud history or
     * ChargeCenter.isFirstReadOnlineBook is false, so the shelf dialog appears only on a first
     * read of a book not yet in the cloud.
     */
    private boolean isExistCloud() {
        BookUrl url = this.getBookUrl();
        boolean inCloud = ApplicationInfo.cloudHistory != null
                && ApplicationInfo.cloudHistory.find(url) != null;
        return inCloud || !ChargeCenter.isFirstReadOnlineBook;
    }

    /**
     * Returns null when no document is open or its full path is empty; otherwise it stores the
     * document's current bookmark as the last-read position.
     */
    private BookUrl getBookUrl() {
        BookUrl url = null;
        if (ApplicationInfo.doc == null) {
        } else {
            String fullpath = (String) ApplicationInfo.doc.getFullPath();
            if (!ValueUtil.isStrEmpty((fullpath))) {
                url = new BookUrl(fullpath);
                url.lastReadBmc = ApplicationInfo.doc.getBookmark();
                url.initTime();
            }
        }
        return url;
    }

    /**
     * MARK_OK is returned when a bookmark was chosen, when the list changed, or both; otherwise
     * MARK_CANCEL.
     */
    public int setResult(Bundle bundle) {
        int ret = MARK_CANCEL;
        if (selBmc != null) {
            bundle.putSerializable(OUTPUT_PARAM_CHOOSE, selBmc);
            ret = MARK_OK;
        }
        if (isModified){
            // Only the presence of this key marks a change; the value put under it is null.
            bundle.putSerializable(OUTPUT_PARAM_BMS, null);
            ret = MARK_OK;
        }
        return ret;
    }

    /**
     * The listener must be set through setOnChapeterListener before a row is tapped.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (bms != null && i >= 0 && i < bms.size()) {
            selBmc = bms.get(i);
            mListener.onFinish();
        }
    }

    /**
     * The pressed bookmark is held in selBmc while the dialog is open; delete removes just that
     * one, and empty clears the whole list.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
        if (bms != null && i >= 0 && i < bms.size()) {
            selBmc = bms.get(i);
            DialogUtils.showManagerBookMarkDialog(mContext, new UIListener() {
                @Override
                public void notifyUI(Object... params) {
                    int taskID = (Integer) params[0];
                    if(taskID == R.id.tv_delete){
                        if (selBmc != null) {
                            bms.remove(selBmc);
                            isModified = true;
                            saveBookMarks();
                            setAdapter();
                        }
                    } else if (taskID == R.id.tv_empty){
                        bms.clear();
                        isModified = true;
                        saveBookMarks();
                        setAdapter();
                    }
                    // 重置被记录的书签
                    selBmc = null;
                }
            });
        }
        // Returning true marks the long press as handled.
        return true;
    }

    /**
     * Reads bms and fileLen from the page on every call, so notifyDataSetChanged is enough after
     * either one changes.
     */
    class ListAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public ListAdapter() {
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return bms == null ? 0 : bms.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from bms in getView, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.chapter_bookmark_new_item, null);
                holder = new ViewHolder();
                holder.tv_content = (TextView) view.findViewById(R.id.tv_bookmark_content);
                holder.tv_persent = (TextView) view.findViewById(R.id.tv_bookmark_persent);
                holder.tv_time = (TextView) view.findViewById(R.id.tv_bookmark_time);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            BookmarkWithContent bm = bms.get(position);
            String value = "0%";
            if (fileLen > 0){
                // Integer percent of the file. Example: txtPos 2500 and fileLen 10000 give 25,
                // shown as "25%"; a fileLen of 0 or less keeps "0%".
                long persent = bm.txtPos * 100L / fileLen;
                DecimalFormat df = new DecimalFormat("#.#");
                value = df.format(persent) + "%";
            }
            holder.tv_content.setText(bm.content);
            holder.tv_time.setText(StringUtil.getTimeString(bm.mTime));
            // When a chapter name is present, it goes before the percentage.
            if (!TextUtils.isEmpty(bm.mChapterName)) {
                value = bm.mChapterName + " " + value;
            }
            holder.tv_persent.setText(value);
            return view;
        }
    }

    /**
     * Caches the three text views of a row on its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder{
        TextView tv_content;
        TextView tv_persent;
        TextView tv_time;
    }

}
