/*
 * Batch-management screen for the bookshelf: it shows the shared ApplicationInfo.listModel as a
 * list or a grid, lets the user tick books and deletes the ticked ones. Item clicks and the
 * select-all button change the selection held by BatchManageAdapter. refreshSelectNumbers then
 * counts that selection, sets mSelectState, updates the title and calls setBtnState to enable the
 * bottom buttons. Delete opens a confirm dialog, and on confirm deleteSelectBooks gathers the
 * chosen books. clearItemsInModel removes them from the cloud, the database and the model, and
 * clearFile deletes their files on a background thread. Detail and comment go through
 * AllBookShelfOperation, which calls refreshShelf back.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfOperation;
import com.torsaza.framework.os.android.ui.uicontrols.widget.BatchManageAdapter;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 批量管理
 *
 */
public class BatchManageActivity extends BaseActivity implements View.OnClickListener,
        AllBookShelfOperation.RefreshCallBack {

    /**
     * Same list object as ApplicationInfo.listModel, so trimming and deleting here also change the
     * shared model.
     */
    public ListDataModel listModel;
    private ListView mListView = null; // 列表控件
    private GridView mGridView;
    private TextView mTvDetail;
    private TextView mTvCommend;
    private TextView mTvDelete;
    private TextView mTvAllSelect;
    private TextView mTvDeleteNum;
    private RelativeLayout mRlDeleteRed;
    /**
     * Read from the "isList" intent extra and defaulting to true; it chooses which of mListView or
     * mGridView gets the adapter and is shown.
     */
    private boolean isList;// 列表模式 or 网格模式
    private BatchManageAdapter adapter;

    /**
     * Model indexes of the books picked for deletion; clearItemsInModel walks it backwards so that
     * removing one index does not shift the others still waiting.
     */
    private ArrayList<Integer> selectList;// 放置选中的本地或者在线本 在model中的位置

    private Context mContext;
    private String userId;

    /**
     * Selection states derived by refreshSelectNumbers from the adapter's selection map: none,
     * exactly one (but not all), every item, or several but not all.
     */
    public static final int STATE_SELECT_NONE = 1;
    public static final int STATE_SELECT_ONE = 2;
    public static final int STATE_SELECT_ALL = 3;
    public static final int STATE_SELECT_OTHERS = 4;
    // 被选中书状态
    public int mSelectState = STATE_SELECT_NONE;
    /**
     * Set by checkSelectItem to the first selected item in model order; onClick clears it after
     * use.
     */
    private ListItem mSelectItem;// 被选中的书

    private LinearLayout layout_2;
    private FrameLayout.LayoutParams params;
    public AllBookShelfOperation bookShelfOperation;
    /**
     * 选中的在读书或广告书
     */
    private ListItem advertItem = null;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        // initDatas has to run on listModel before any view is built, because it trims the model
        // that the adapter later shows.
        listModel = ApplicationInfo.listModel;
        Intent intent = getIntent();
        isList = intent.getBooleanExtra("isList", true);
        initDatas();
        mContext = this;
        super.initContentView(savedInstanceState);
        // 标题处理
        setTitle(getString(R.string.batch_manage_title));

        // Inflates the batch layout by hand and installs it as the content; initUI then looks up
        // its buttons and views from that tree.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ViewMore = inflater.inflate(R.layout.activity_batch_manage, null);
        // 内容
        setContentView(ViewMore);
        initUI(ViewMore);

    }

    /**
     * 初始化ui
     */
    private void initUI(View ViewMore) {

        // 底部操作按钮
        mTvDetail = (TextView) ViewMore.findViewById(R.id.tv_detail);
        mTvCommend = (TextView) ViewMore.findViewById(R.id.tv_comment);
        mTvDelete = (TextView) ViewMore.findViewById(R.id.tv_delete);
        mRlDeleteRed = (RelativeLayout) ViewMore.findViewById(R.id.rl_delete_red);
        mTvDeleteNum = (TextView) ViewMore.findViewById(R.id.tv_delete_num);

        // 设置点击事件
        mTvDetail.setOnClickListener(this);
        mTvCommend.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);

        // Starts in STATE_SELECT_NONE, so detail, comment and delete are disabled and the red
        // count badge is hidden.
        setBtnState(0);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClick(position);
            }
        });

        mGridView = (GridView) findViewById(R.id.grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClick(position);
            }
        });
        // Adds the select-all text button to the caption bar before the first refreshList.
        setRightPanel();// 设置头部右边按钮

        refreshList();

        // Created after the first refresh; its refresh callback points back to refreshShelf, which
        // reloads the list.
        bookShelfOperation = new AllBookShelfOperation(mContext);
        bookShelfOperation.setRefreshCallBack(this);

    }

    /**
     * 设置头部右边按钮
     */
    private void setRightPanel() {
        // 设置右边全选按钮
        mTvAllSelect = new TextView(this);
        mTvAllSelect.setTextColor(0xff56768f);
        mTvAllSelect.setBackgroundResource(R.drawable.rightpanel_text_selector);
        mTvAllSelect.setTextSize(15);
        mTvAllSelect.setText(getString(R.string.book_batch_select_all));
        DisplayMetrics metric = getResources().getDisplayMetrics();
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metric);
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metric);
        mTvAllSelect.setPadding(top, top, top, top);
        // Replaces the padding set on the line before, so the button ends up with 10dp on all four
        // sides.
        mTvAllSelect.setPadding(left, top, top, top);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layout_2 = new LinearLayout(this);
        layout_2.setGravity(Gravity.CENTER);
        layout_2.setOrientation(LinearLayout.HORIZONTAL);
        layout_2.removeAllViews();
        layout_2.addView(mTvAllSelect);
        setCaptionPanelView(layout_2, params);

        mTvAllSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty model there is nothing to toggle, so the click is ignored.
                if (ValueUtil.isListNotEmpty(listModel)) {
                    if (mSelectState == STATE_SELECT_ALL) {
                        selectRefresh(false);// 已全部选中，取消所有item的选中状态
                    } else {
                        selectRefresh(true);
                    }
                    refreshList();
                }
            }
        });
    }

    /**
     * 刷新底部按钮状态
     */
    public void setBtnState(int num) {
        // num is the selected count shown in the badge. STATE_SELECT_ALL with num 1 (a one-book
        // shelf) acts like STATE_SELECT_ONE and breaks. Any other count under STATE_SELECT_ALL has
        // no break and falls into STATE_SELECT_OTHERS, so only delete stays enabled.
        switch (mSelectState) {
            case STATE_SELECT_NONE:// 都没选中，都设置不能点击
                mTvDetail.setEnabled(false);
                mTvCommend.setEnabled(false);
                mTvDelete.setEnabled(false);
                mRlDeleteRed.setVisibility(View.GONE);
                break;
            case STATE_SELECT_ONE:// 选中一本书,详情、删除可以点击，云端书可以评论
                mTvDetail.setEnabled(true);
                mTvDelete.setEnabled(true);
                mRlDeleteRed.setVisibility(View.VISIBLE);
                mTvDeleteNum.setText(String.valueOf(num));
                // Comment is enabled only when the single selected book is a cloud book (isCloud).
                checkSelectItem();
                if (mSelectItem != null && mSelectItem.isCloud) {
                    mTvCommend.setEnabled(true);
                } else {
                    mTvCommend.setEnabled(false);
                }
                break;
            case STATE_SELECT_ALL:// 全部选中
                if (num == 1) {
                    mTvDetail.setEnabled(true);
                    mTvDelete.setEnabled(true);
                    mRlDeleteRed.setVisibility(View.VISIBLE);
                    mTvDeleteNum.setText(String.valueOf(num));
                    checkSelectItem();
                    if (mSelectItem != null && mSelectItem.isCloud) {
                        mTvCommend.setEnabled(true);
                    } else {
                        mTvCommend.setEnabled(false);
                    }
                    break;
                }
            case STATE_SELECT_OTHERS:
                mTvDetail.setEnabled(false);
                mTvCommend.setEnabled(false);
                mTvDelete.setEnabled(true);
                mRlDeleteRed.setVisibility(View.VISIBLE);
                mTvDeleteNum.setText(String.valueOf(num));
                break;
            default:
                break;
        }

    }

    /**
     * 列表点击
     *
     * @param position
     */
    public void itemClick(int position) {
        // Only an item that is not yet selected is checked here, so a book can always be
        // unselected. Selecting a BookUrl book whose bookId is still downloading shows a toast and
        // leaves the selection unchanged.
        if (BatchManageAdapter.getSelectable(position) == false) {
            ListItem item = listModel.get(position);
            if (item != null && item.tag instanceof BookUrl) {
                BookUrl url = (BookUrl) item.tag;
                if (ValueUtil.isEmpty(url)) {
                    return;
                }
                if (ChapterDownloadUtil.bookIsDownloading(url.bookId + "")) {
                    ToastHelper.show(BatchManageActivity.this, R.string.book_in_download, Toast.LENGTH_LONG);
                    return;
                }
            }
        }
        // Hands the position to the adapter's selection handling, then redraws and recounts, so
        // the title and buttons match the new selection.
        BatchManageAdapter.checkFunction(position);
        refreshList();
        refreshSelectNumbers();
    }

    /**
     * 刷新选择中的数量
     */
    private void refreshSelectNumbers() {
        // With no selection map, the title resets and the state becomes STATE_SELECT_NONE; the
        // buttons are not touched.
        HashMap<Integer, Boolean> positionIsSelected = BatchManageAdapter.getIsSelected();
        if (positionIsSelected == null) {
            String title = getString(R.string.batch_manage_title);
            titleView.setText(title);
            mSelectState = STATE_SELECT_NONE;
            return;
        }
        int select = 0; // 选中数量计算
        // Reads keys 0 to size-1 and expects the map to hold one entry per model position.
        // Example: map {0:true, 1:false, 2:true} gives select 2, not equal to size 3, so the state
        // is STATE_SELECT_OTHERS and the title reads "已选2本".
        for (int j = 0; j < positionIsSelected.size(); j++) {
            if (positionIsSelected.get(j)) {
                select++;
            }
        }
        if (select > 0) {
            titleView.setText("已选" + select + "本");
            // Checked before the count of 1, so a one-item shelf with its only book ticked becomes
            // STATE_SELECT_ALL rather than STATE_SELECT_ONE.
            if (select == positionIsSelected.size()) {
                mSelectState = STATE_SELECT_ALL;
            } else {
                if (select == 1) {
                    mSelectState = STATE_SELECT_ONE;
                } else {
                    mSelectState = STATE_SELECT_OTHERS;
                }
            }
        } else {
            String title = getString(R.string.batch_manage_title);
            titleView.setText(title);
            mSelectState = STATE_SELECT_NONE;
        }
        // 刷新全部选择按钮状态
        if (mSelectState == STATE_SELECT_ALL) {
            mTvAllSelect.setText(getString(R.string.book_batch_select_cancel));
        } else {
            mTvAllSelect.setText(getString(R.string.book_batch_select_all));
        }
        // 刷新底部按钮状态
        setBtnState(select);
    }

    /**
     * 获取用户名，并去掉列表中无标题的首项和末项
     */
    private void initDatas() {
        // Stored for the later database and chapter-directory deletes.
        userId = ApplicationInfo.nbsApi.getUserName();
        try {
            if (ValueUtil.isListNotEmpty(listModel)) {
                // Drops a first item with an empty title, and always drops the last item. Any
                // exception during this trim is swallowed, so the screen opens with whatever model
                // remains.
                if (StringUtil.isEmpty(listModel.get(0).title)) {
                    listModel.remove(0);
                }
                listModel.remove(listModel.size() - 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 刷新列表
     */
    public void refreshList() {

        // An empty model hides both views; otherwise the adapter is refreshed and only the view
        // matching isList is shown.
        if (ValueUtil.isListNotEmpty(listModel)) {
            initDataModel();// 初始化model
            if (isList) { // 列表展示
                mListView.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.GONE);
            } else { // 网格展示
                mGridView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        } else {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_detail) {
            if (bookShelfOperation != null) {
                // Detail and comment act on the first selected item; the buttons are enabled only
                // for a single selection (see setBtnState).
                checkSelectItem();// 遍历所有item找到被选中的一个
                bookShelfOperation.toBookDetail(mSelectItem);
            }
            mSelectItem = null;
        } else if (id == R.id.tv_comment) {
            if (bookShelfOperation != null) {
                checkSelectItem();
                if (mSelectItem.isCloud) {
                    bookShelfOperation.toBookCommend(mSelectItem);
                }
            }
            mSelectItem = null;
        } else if (id == R.id.tv_delete) {
            deleteBooks();// 一本或多本彻底删除
        }
    }

    /**
     * 选择状态全部刷新 true 全部设置成选上，false 全部设置成不选上
     *
     * @param selectAll
     */
    private void selectRefresh(boolean selectAll) {
        // Writes the same flag for every model index, then refreshSelectNumbers recounts it, so
        // the state set here is recalculated from the map at once.
        if (selectAll) {
            mSelectState = STATE_SELECT_ALL;
            for (int i = 0; i < listModel.size(); i++) {
                BatchManageAdapter.getIsSelected().put(i, true);
            }
        } else {
            mSelectState = STATE_SELECT_NONE;
            for (int i = 0; i < listModel.size(); i++) {
                BatchManageAdapter.getIsSelected().put(i, false);
            }
        }
        refreshSelectNumbers();
    }

    /**
     * 查找到被选中的item
     */
    private void checkSelectItem() {
        // Stops at the first selected index. When nothing is selected, mSelectItem keeps its
        // previous value.
        for (int i = 0; i < listModel.size(); i++) {
            if (BatchManageAdapter.getSelectable(i)) {
                mSelectItem = listModel.get(i);
                break;
            }
        }

    }

    /**
     * 删除选中的书
     */
    public void deleteBooks() {
        // An empty model never opens the dialog.
        if (ValueUtil.isListNotEmpty(listModel)) {
            showClearDlg();

        }
    }

    /**
     * 弹出是否彻底删除对话框
     */
    private void showClearDlg() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dlg_quit_confirm, null);
        TextView tv = (TextView) v.findViewById(R.id.content);
        tv.setText(R.string.is_delete_books);
        // The checkbox in the confirm dialog decides whether clearFile also deletes the books'
        // files from storage.
        final CheckBox btn = (CheckBox) v.findViewById(R.id.btn_visible);
        btn.setText(R.string.delete_info);
        btn.setChecked(false);
        btn.setVisibility(View.VISIBLE);
        AlertDialog dialog = new AlertDialog(this);
        dialog.setView(v);

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 选中项中有非本地书时，需要联网并登录才能删除
                boolean isNetBook = false;
                // Any selected item whose type is not 0 needs the network and a login. Without the
                // network a prompt is shown and nothing is deleted; a failed login check also
                // returns silently.
                for (int i = 0; i < listModel.size(); i++) {
                    if (BatchManageAdapter.getSelectable(i)
                            && listModel.get(i).type != 0) {
                        isNetBook = true;
                        break;
                    }
                }
                if (isNetBook) {
                    if (!AndroidHardware.networkIsAvailable(BatchManageActivity.this)) {
                        ApplicationInfo.youNeedToOpenNet(BatchManageActivity.this);
                        return;
                    } else {
                        if (!ApplicationInfo.logined(BatchManageActivity.this)) {
                            return;
                        }
                    }
                }
                deleteSelectBooks(btn);
            }
        });
        dialog.setNegativeButton(R.string.seekbar_bar_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.clearBlurBehind();
        dialog.show();
    }

    /**
     * 删除选中的书籍
     */
    private void deleteSelectBooks(CheckBox btn) {
        try {
            List<BookUrl> bookUrls = null;
            selectList = new ArrayList<Integer>();// 放置选中的本地或者在线本
            // 在model中的位置
            if (listModel.size() > 0) {
                bookUrls = new ArrayList<BookUrl>();
                boolean hasDownloading = false;// 是否有正在下载的书
                // In the select-all path the selection map is not used: every item except types 99
                // and 98 is taken. Cloud books still downloading are skipped, and one toast is
                // shown for them afterwards.
                if (mSelectState == STATE_SELECT_ALL) {
                    int m = 0;
                    // m counts every item, skipped ones included, so each index put into
                    // selectList is the item's position in listModel.
                    for (Iterator<ListItem> iterator = listModel.iterator(); iterator.hasNext(); m++) {
                        ListItem l = iterator.next();
                        if (l.type == 99 || l.type == 98) {
                            // 如果是当前的在读书、广告书跳过
                            continue;
                        } else {
                            BookUrl tag = (BookUrl) l.tag;
                            if (l.isCloud) {
                                if (ChapterDownloadUtil.bookIsDownloading(tag.bookId + "")) {
                                    hasDownloading = true;
                                } else {
                                    bookUrls.add(tag);
                                    selectList.add(m);
                                }
                            } else {
                                bookUrls.add(tag);
                                selectList.add(m);
                            }
                        }
                    }
                    if (hasDownloading) {
                        Toast.makeText(this, R.string.book_in_download, Toast.LENGTH_LONG).show();
                    }
                    clearItemsInModel(bookUrls);
                } else {
                    // Selected items of type 99 or 98 are only remembered in advertItem and their
                    // indexes added, so clearItemsInModel takes them out of the model without a
                    // database delete.
                    for (int i = 0; i < listModel.size(); i++) {
                        if (BatchManageAdapter.getSelectable(i)) {
                            ListItem item = listModel.get(i);
                            /**
                             * 如果是当前的在读书、广告书，只记录下来
                             */
                            if (item.type == 99 || item.type == 98) {
                                advertItem = item;
                            } else {
                                bookUrls.add((BookUrl) item.tag);
                            }
                            selectList.add(i);
                        }
                    }
                    clearItemsInModel(bookUrls);
                }
            }
            // Runs after the model has been changed. bookUrls is null only when the model was
            // empty, and clearFile then returns at once.
            clearFile(bookUrls, btn.isChecked());
            // 所有删除之后 重新初始化数据model
            refreshList();
            // Resets the adapter's selection, and selectRefresh(false) then writes false for every
            // remaining position, so the state returns to STATE_SELECT_NONE.
            if (adapter != null) {
                adapter.initSelect();
            }
            selectRefresh(false);// 全部都将选中状态初始化为false
        } catch (Exception e) {
            // Any failure during deletion is only printed; the model may then be left partly
            // changed.
            e.printStackTrace();
        }
    }

    /**
     * 清除模型中的数据
     *
     * @param bookUrls
     */
    private void clearItemsInModel(List<BookUrl> bookUrls) {
        // 删除云端书籍
        SyncUtil.getInstance().deleteCloudBook(bookUrls, this);
        // Clears the whole store only when the select-all path took every model item. Example: 10
        // items with one type-99 item gives 9 bookUrls against size 10, so the per-index loop
        // below runs instead.
        if (mSelectState == STATE_SELECT_ALL && bookUrls.size() == listModel.size()) {// 当前状态为全选中，则清空model
            StorageService.instance().clearAllBook();
            listModel.clear();
        } else {
            // Walks from the highest index down. Example: selectList [1, 4] removes index 4 first,
            // so index 1 still points to the same book.
            for (int i = selectList.size() - 1; i >= 0; i--) {
                int pos = selectList.get(i);
                // 如果有选中的在读书、广告书，直接从model中移除
                if (listModel.get(pos).type == 99 || listModel.get(pos).type == 98) {
                    // remove(pos) takes an int, so it removes by index.
                    listModel.remove(pos);
                    advertItem = null;
                } else {
                    BookUrl tag = (BookUrl) listModel.get(pos).tag;
                    // 在数据库中删除
                    StorageService.instance().deleteBookById(tag.bookId);
                    StorageService.instance().DeleteWoreaderBoook(userId);

                    ListItem item = listModel.get(pos);
                    listModel.remove(item);
                }
            }
        }
    }

    /**
     * 删除书籍对应的本地的文件
     *
     * @param bookUrls
     * @param isDeleteFile
     */
    private void clearFile(final List<BookUrl> bookUrls, final boolean isDeleteFile) {
        if (bookUrls == null || bookUrls.size() == 0) {
            return;
        }
        // 另开一个线程来处理清理文件
        new Thread() {
            @Override
            public void run() {
                // 同时删掉文件
                for (BookUrl url : bookUrls) {
                    KJFileUrl parse = KJFileUrl.parse(url.url);
                    if (isDeleteFile) {
                        String booknameFromPath = FileSystem.getBooknameFromPath(parse.filePath);// 获取名字
                        if (booknameFromPath != null && userId != null) {
                            // Removes the per-user chapter directory named after the book; this is
                            // skipped when either the book name or userId is null.
                            FileSystem.deleteDir(StorageService.getSingleChapterKocDirectory(userId, booknameFromPath));// 删除文件夹
                        }
                        FileSystem.deleteFile(parse.filePath);
                        if (AndroidUtil.isShortCutExist(BatchManageActivity.this, booknameFromPath)) {
                            AndroidUtil.deleteShortCut(BatchManageActivity.this, url.url, booknameFromPath);
                        }
                        // Also deletes the sibling file whose ".kot" part is replaced by ".koc",
                        // for example "a.kot" becomes "a.koc". A path without ".kot" is passed
                        // unchanged.
                        FileSystem.deleteFile(parse.filePath.replace(".kot", ".koc"));
                    }
                }
            }
        }.start();

    }

    public void initDataModel() {
        if (listModel != null) {
            // The adapter is built once and attached to the view chosen by isList. Later calls
            // hand it the same model and notify it, so the adapter is never rebuilt.
            if (adapter == null) {
                adapter = new BatchManageAdapter(this, listModel, isList, false);
                if (isList) {
                    mListView.setAdapter(adapter);
                } else {
                    mGridView.setAdapter(adapter);
                }
            } else {
                adapter.setDatas(listModel);
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void hideBack(boolean isShow) {

    }

    @Override
    public void refreshShelf() {
        refreshList();

    }

    @Override
    public void refreshStyle(boolean isList) {

    }
}
