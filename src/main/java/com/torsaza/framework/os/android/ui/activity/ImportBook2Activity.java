/*
 * Lets the user search a directory tree for book files, check some of the results and add the
 * checked files to the reading history. Filter dialogs store choice indices. The search button
 * starts a background thread that walks from the input path, or from external storage, and appends
 * matches to the shared filterResult.files list. That thread posts progress and completion
 * messages to the handler, which rebuilds the list on the UI thread. Import runs on a second
 * thread that moves checked files into the history, removes them from the list and then posts its
 * own completion message. Worker threads append to or remove from the result list inside
 * synchronized blocks on the list.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.PathFileInfo;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.BlueEditText;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ImportBook2Activity extends BaseActivity implements DialogInterface.OnCancelListener,
        View.OnClickListener, View.OnCreateContextMenuListener,
        AdapterView.OnItemClickListener {
    public static final String INPUT_PARAM_PATH = "IP_PATH";

    /**
     * Builds the input bundle read back by parseInputParam; the path becomes the root of the
     * search.
     */
    public static Bundle createInputParam(String fileOrDir) {
        Bundle bundle = new Bundle();
        bundle.putString(INPUT_PARAM_PATH, fileOrDir);
        return bundle;
    }

    private Button fastSearchButn;

    private View fastSearchLayout;
    private BookList list;
    private ProgressDialog progressDlg;
    private View resetSearchLayout;
    private View filterLayout;
    private BlueEditText searchBar;

    private String title;
    /**
     * Index of the chosen row in the size dialog; 0 is the first row, and onSearchTHreadStart
     * passes the index minus one to the book filter.
     */
    private int fileSizeFilterType = 0;
    /**
     * Index of the chosen row in the format dialog; like the size index it is shifted down by one
     * before reaching the filter, so 0 becomes -1 and 1 becomes 0.
     */
    private int fileFormatFilterType = 0;
    /**
     * Index of the chosen row in the sort dialog, read by filter(): 0 sorts by name, 1 by date, 2
     * by length with true, 3 by length with false.
     */
    private int fileSortType = 0;
    /**
     * Result count at the last progress refresh; the handler uses it to throttle list rebuilds
     * while the scan is running.
     */
    private int searchItemCount = 0;

    @Override
    protected int setResult(Bundle resultParam) {
        // isModified is set only by the import thread, so the caller gets RESULT_OK only after an
        // import; otherwise it gets 0, the value of RESULT_CANCELED.
        return isModified ? RESULT_OK : 0;
    }

    public void onCmd(int id) {
        if (id == R.drawable.sb_btn_voice) {
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the search progress dialog is cancelled. Interrupting the thread makes
        // scanBooks stop descending at its next directory, and message 0 shows whatever has been
        // found so far.
        try {
            if (progressDlg != null) {
                progressDlg.dismiss();
                progressDlg = null;
            }
            if (thread != null) {
                thread.interrupt();
            }
            thread = null;
            handler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Reset clears the results and brings back the search controls; the action bar is rebuilt
        // because its items depend on whether any results exist.
        if (id == R.id.reset) {
            resetFilter();
            intialActionBar();
        } else if (id == R.id.import_file) {
            int fileNum = filterResult.files.size();
            // Nothing to import from an empty list. importBookList itself still checks canImport,
            // so a list with no checked file starts the thread but saves nothing.
            if (fileNum > 0) {
                importBookList();
                updateTitle(true);
            }
        } else if (id == R.id.format_filter) {
            AlertDialog dialog = new AlertDialog(ImportBook2Activity.this);
            final CharSequence[] format = {"不限", "TXT", "UMD", "CHM", "EPUB", "KEB", "RAR","CBZ", "PDF", "HTML", "HTM"
            , "ZIP"
            };
            dialog.setTitle(R.string.import_dlg_file_format);
            dialog.setSingleChoiceItems(format, fileFormatFilterType,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Guards against an index outside the option array before using it for
                            // the label and the stored filter index.
                            if (which >= 0 && which < format.length) {
                                ((TextView) filterLayout
                                        .findViewById(R.id.format_filter_txt))
                                        .setText(format[which]);
                                fileFormatFilterType = which;
                            }
                            dialog.dismiss();
                        }
                    });

            dialog.clearBlurBehind();
            dialog.show();

        } else if (id == R.id.file_size_filter) {
            AlertDialog dialog = new AlertDialog(ImportBook2Activity.this);
            final CharSequence[] format = {"不限", "< 1K", "< 2K", "< 5K", "< 10K", "< 20K", "< 50K", "< 100K"};
            dialog.setTitle(R.string.import_dlg_skip_file);
            dialog.setSingleChoiceItems(format, fileSizeFilterType,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which >= 0 && which < format.length) {
                                fileSizeFilterType = which;
                                ((TextView) filterLayout
                                        .findViewById(R.id.file_size_filter_txt))
                                        .setText(format[which]);
                            }
                            dialog.dismiss();
                        }
                    });
            dialog.clearBlurBehind();
            dialog.show();
        } else if (id == R.id.result_sort_type) {
            AlertDialog dialog = new AlertDialog(ImportBook2Activity.this);
            final CharSequence[] format = {"名称排序", "日期排序", "从大到小", "从小到大"};
            dialog.setTitle(R.string.import_dlg_sort_file);
            dialog.setSingleChoiceItems(format, fileSortType,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which >= 0 && which < format.length) {
                                fileSortType = which;
                                ((TextView) filterLayout
                                        .findViewById(R.id.result_sort_type_txt))
                                        .setText(format[which]);
                            }
                            dialog.dismiss();
                        }
                    });
            dialog.clearBlurBehind();
            dialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // When the adapter reports an id that differs from the position, the id is used as the
        // index into the results; positions outside the result list are ignored.
        if ((id != -1) && (id != position))
            position = (int) id;
        PathFileInfo mResult = getCurResult();
        if (!(position >= 0 && position < mResult.files.size()))
            return;

        FileInfo fi = mResult.files.get(position);
        // Toggles the check mark, redraws only that row's marker and recounts the checked total in
        // the title.
        fi.isChecked = !fi.isChecked;
        updateLayoutInfo(position);
        updateTitle(true);
    }

    /**
     * The running search thread, or null when none is running; onCancel interrupts it.
     */
    private Thread thread;
    private String from; // default path to search book;

    /**
     * Runs on the UI thread. Message codes: 0 ends a search, whether it finished or was cancelled;
     * 1 is a progress report whose obj is the directory being scanned; 2 ends an import.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 主动停止的异常退出或自然退出;
                case 2:// 文件导入操作完毕；
                {
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }

                    thread = null;
                    fillList();
                    // Only the import path counts checked items. After a search the title shows 0
                    // checked, because the new results have not been selected yet.
                    updateTitle(msg.what == 2);
                    // An empty search reports no books found and puts the search and filter
                    // controls back. Otherwise the reset/import bar replaces the filter controls.
                    if (getCurResult().files.size() <= 0 && msg.what == 0) {
                        ToastHelper.show(ImportBook2Activity.this, "没有找到相应的图书");
                        resetSearchLayout.setVisibility(View.GONE);
                        filterLayout.setVisibility(View.VISIBLE);
                        searchBar.setVisibility(View.VISIBLE);
                        fastSearchLayout.setVisibility(View.VISIBLE);
                    } else {
                        resetSearchLayout.setVisibility(View.VISIBLE);
                        filterLayout.setVisibility(View.GONE);
                    }
                    tip.setVisibility(View.GONE);
                    intialActionBar();
                }
                break;
                case 1:// 正在搜索
                {
                    if (tip != null) {
                        tip.setText((String) (String) msg.obj);
                    }
                    // Rebuilds the list only when more than 10 results have arrived since the last
                    // rebuild. For example, with searchItemCount at 0, a count of 11 triggers a
                    // rebuild and sets the mark to 11, so the next rebuild waits for 22.
                    int newCount = filterResult.files.size();
                    if (searchItemCount + 10 < newCount) {
                        searchItemCount = newCount;
                        fillList();
                        updateTitle(false);
                    }
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        hideShadow();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity2_search_book, null,
                false);
        setContentView(view);

        // The list's row clicks and context menu requests are routed back to this activity's
        // listener methods.
        list = (BookList) view.findViewById(R.id.book_list);
        list.getListView().setOnItemClickListener(this);
        list.getListView().setOnCreateContextMenuListener(this);

        fastSearchLayout = view.findViewById(R.id.fast_search);
        fastSearchButn = (Button) fastSearchLayout
                .findViewById(R.id.fast_search_btn);

        // Hides the soft keyboard before starting the search, so the progress dialog and results
        // are not covered.
        View.OnClickListener searchClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                onSearchTHreadStart();
            }
        };

        fastSearchButn.setOnClickListener(searchClick);
        searchBar = (BlueEditText) view.findViewById(R.id.search_bar);
        searchBar.setHint(R.string.import_dlg_search_hint);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        tip = (TextView) view.findViewById(R.id.tip);
        // Keeps the base title so updateTitle can add the checked/total counter to it on every
        // refresh.
        title = getTitle() == null ? null : getTitle().toString();
        resetSearchLayout = view.findViewById(R.id.reset_search);
        // The reset/import bar stays hidden until a search produces results; the filter controls
        // are visible from the start.
        resetSearchLayout.setVisibility(View.GONE);
        resetSearchLayout.findViewById(R.id.reset).setOnClickListener(this);
        resetSearchLayout.findViewById(R.id.import_file).setOnClickListener(
                this);

        filterLayout = view.findViewById(R.id.filter);
        filterLayout.setVisibility(View.VISIBLE);
        filterLayout.findViewById(R.id.format_filter).setOnClickListener(this);
        filterLayout.findViewById(R.id.file_size_filter).setOnClickListener(
                this);
        filterLayout.findViewById(R.id.result_sort_type).setOnClickListener(
                this);

        File dir = null;

        if (from != null) {

            File f = new File(from);
            if (f.exists()) {
                dir = f;
            } else
                dir = null;
        }

        if (dir == null)
            dir = Environment.getExternalStorageDirectory();

        dir.getAbsolutePath();

        ((TextView) filterLayout.findViewById(R.id.format_filter_txt))
                .setText("不限");
        ((TextView) filterLayout.findViewById(R.id.file_size_filter_txt))
                .setText("不限");
        ((TextView) filterLayout.findViewById(R.id.result_sort_type_txt))
                .setText("名称排序");

        // Gives the result holder an empty list, because the search, the handler, the menu and the
        // title code all read and change filterResult.files.
        filterResult.files = new ArrayList<>();

    }

    /**
     * Maps an upper-case file extension to a drawable id; fillList uses it to pick each row's
     * icon.
     */
    private HashMap<String, Integer> formatFilter = OpenFileActivity.getFileFormatFilter(1);
    private BookNewFilter bookFilter = new BookNewFilter();
    /**
     * The single result set shared by the scan thread, the import thread and the UI thread.
     * getCurResult returns this same object.
     */
    private PathFileInfo filterResult = new PathFileInfo(null, null);

    @Override
    protected void parseInputParam(Bundle p) {
        super.parseInputParam(p);
        try {
            // Any failure while reading the bundle leaves from as null, which makes the search
            // fall back to the external storage directory.
            from = p.getString(INPUT_PARAM_PATH);
        } catch (Exception e) {
            from = null;
        }
    }

    @Override
    public void intialActionBar() {
        ActionBarPopMenuImage actionBar = this
                .getActionImageBar(0, R.drawable.icon_menu);
        final int[] items;
        // With no results, only the clear-filter command is offered. Otherwise select, invert,
        // four sort orders and clear-filter are offered, and each click is mapped through
        // items[which] to onMenuCmd.
        if (filterResult.files == null || filterResult.files.size() == 0) {

            items = new int[]{R.string.common_clean_filter};
            actionBar.reset();
            actionBar.setDropdownListScaleWidth(2.6f);
            actionBar.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onMenuCmd(items[which]);
                }
            });
        } else {
            items = new int[]{R.string.common_select_all,
                    R.string.common_select_invert,
                    R.string.bookshelf_page_order_by_name,
                    R.string.bookshelf_page_order_by_date,
                    R.string.bookshelf_page_order_by_size,
                    R.string.bookshelf_page_order_by_size2,
                    R.string.common_clean_filter,};
            actionBar.reset();
            actionBar.setDropdownListScaleWidth(2.7f);

            actionBar.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onMenuCmd(items[which]);
                }
            });
        }

    }

    /**
     * The UI is cleared first, so the list and title show an empty result before the thread starts
     * filling it. The search cannot be started twice from the UI, because the search controls stay
     * hidden until the handler restores them.
     */
    private void onSearchTHreadStart() {
        fastSearchLayout.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
        tip.setVisibility(View.VISIBLE);
        resetSearchLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        filterResult.files.clear();
        searchItemCount = 0;
        fillList();
        updateTitle(false);
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    File dir = null;

                    // Scans from the requested path only if it exists, otherwise from external
                    // storage. The path is resolved again here, on the worker thread, each time a
                    // search starts.
                    if (from != null) {

                        File f = new File(from);
                        if (f.exists()) {
                            dir = f;
                        } else
                            dir = null;
                    }

                    if (dir == null)
                        dir = Environment.getExternalStorageDirectory();
                    if (dir != null && dir.exists()) {
                        // Reads the search text and the stored indices when the thread starts.
                        // Both filter indices are shifted down by one, so the first dialog row is
                        // passed as -1.
                        String fileName = searchBar.getText().toString();
                        bookFilter.setFilter(fileFormatFilterType - 1, fileName, fileSizeFilterType - 1);
                        // The full walk ends before sorting; then message 0 hands the sorted
                        // results to the UI thread.
                        scanBooks(dir);
                        filter();
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
        };
        thread.start();
        // Shown after the thread starts and cancellable, with this activity as its cancel
        // listener. The dim and blur flags are cleared so the screen behind stays visible.
        progressDlg = ProgressDialog.show(this, null,
                getString(R.string.tips_wait_for_search), true, true, this);
        progressDlg.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    /**
     * Sorts the results in place according to fileSortType; any other value leaves the scan order
     * unchanged.
     */
    private void filter() {
        PathFileInfo mResult = getCurResult();
        switch (fileSortType) {
            case 0: {
                mResult.sortByName();
            }
            break;
            case 1: {
                mResult.sortByDate(true);
            }
            break;
            case 2: {
                mResult.sortByLength(true);
            }
            break;
            case 3: {
                mResult.sortByLength(false);
            }
            break;
        }
    }

    /**
     * Empties the results and restores the search controls but keeps the chosen filter indices;
     * the clear-filter menu command also resets those.
     */
    private void resetFilter() {
        filterResult.files.clear();
        searchItemCount = 0;
        resetSearchLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        fastSearchLayout.setVisibility(View.VISIBLE);
        fillList();
        updateTitle(false);
    }

    private TextView tip;

    /**
     * Depth-first walk that stops once the thread is interrupted and skips hidden directories.
     * Each directory visited is first reported to the handler as a message 1.
     */
    private void scanBooks(File parent) {
        if (!Thread.currentThread().isInterrupted() && !parent.isHidden()) {
            handler.sendMessage(handler.obtainMessage(1, parent.getAbsolutePath()));
            // Files accepted by bookFilter are appended to the shared list. Each add is
            // synchronized on the list so that fillList and updateTitle on the UI thread never see
            // it half-changed.
            File[] nextFiles = parent.listFiles(bookFilter);
            if (nextFiles != null && nextFiles.length > 0) {
                for (int i = 0; i < nextFiles.length; i++) {
                    synchronized (filterResult.files) {
                        filterResult.files.add(new FileInfo(nextFiles[i]));
                    }
                }
            }
            // The recursive calls reuse the same bookFilter, so the iterator over its dir
            // collection is captured before init() is called, and each entry is then scanned in
            // turn.
            Iterator<File> iter = bookFilter.dir.iterator();
            bookFilter.init();
            while (iter.hasNext()) {
                File file = iter.next();
                scanBooks(file);
            }
        }
    }

    private void fillList() {
        try {
            ListDataModel dataModel = new ListDataModel();
            PathFileInfo mResult = getCurResult();
            // Holds the list's lock for the whole rebuild, so the scan thread cannot append while
            // rows are being built; an exception anywhere leaves the list as it was.
            synchronized (mResult.files) {
            final int FilesLen = mResult.files.size();// 包含目录和文件的总个数；
            for (int i = 0; i < FilesLen; i++) {
                FileInfo fi = mResult.files.get(i);
                int drawableId;
                String fileDir = fi.fileOrDir;
                String desc = null, otherTxt = null;
                if (fi.isFile) {
                    // Splits the name at the last dot. For example, "story.part1.txt" shows the
                    // title "story.part1" and the extension "txt", and "TXT" is looked up in
                    // formatFilter to find the icon.
                    int posOfPoint = fi.fileOrDir.lastIndexOf('.');
                    if (posOfPoint != -1) {
                        fileDir = fi.fileOrDir.substring(0, posOfPoint);
                        desc = fi.fileOrDir.substring(posOfPoint + 1);
                    }
                    Integer ftype = null;
                    if (desc != null) {
                        ftype = formatFilter.get(desc.toUpperCase());
                    }
                    // Extensions with no mapping, and files without a dot, get the txt icon.
                    if (ftype == null)
                        ftype = R.drawable.format_txt;
                    drawableId = ftype;// 图片资源id;
                    otherTxt = fi.formatFileLength();
                } else {
                    drawableId = R.drawable.format_dir;
                }

                // For a file with an extension, the description becomes the lower-case extension,
                // two spaces and the formatted length, such as "txt  " plus the size text.
                // Otherwise it is only the length text, which is null for directories.
                if (desc != null)
                    desc = desc.toLowerCase() + "  " + otherTxt;
                else
                    desc = otherTxt;
                ListItem listItem = new ListItem(getResources()
                        .getDrawable(drawableId), // 图片;
                        fileDir,// 文件or dir;
                        desc, // 描述；
                        null,// time;
                        fi.isChecked, // 星标；
                        0, fi);
                dataModel.add(listItem);
            }
            }
            list.initDataModel(dataModel);
            list.fill(2);
        } catch (Exception e) {
        }
    }

    private final PathFileInfo getCurResult() {
        return filterResult;
    }

    /**
     * Returns true as soon as one checked file is found, and false for an empty list.
     */
    private boolean canImport() {
        boolean can = false;
        PathFileInfo mResult = getCurResult();
        List list = Collections.synchronizedList(mResult.files);
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            FileInfo fi = (FileInfo) iterator.next();
            if (fi.isChecked) {
                can = true;
                break;
            }
        }
        return can;
    }

    private void importBookList() {
        new Thread() {
            @Override
            public void run() {

                // Cloud and history data are loaded on this worker thread, under the stored
                // login's user name if there is one and null otherwise, before the checked files
                // are merged in.
                ApplicationInfo.loadHistory(ImportBook2Activity.this);
                try {
                    NBSLoginInfo user = null;
                    if (StorageService.instance() != null) {
                        user = StorageService.instance()
                                .loadNBSLoginInfo();
                    }
                    if (user != null)
                        ApplicationInfo.loadCloud(ImportBook2Activity.this,
                                user.userName);
                    else
                        ApplicationInfo.loadCloud(ImportBook2Activity.this,
                                null);
                    ApplicationInfo.loadHistory(ImportBook2Activity.this);

                    ReadHistory history = ApplicationInfo.history;
                    if (canImport() && StorageService.instance() != null
                            && history != null) {
                        int rem;
                        PathFileInfo mResult = getCurResult();
                        rem = mResult.files.size();
                        // Walks backwards so that removing index i does not shift entries still to
                        // be visited. With three files where 0 and 2 are checked, 2 is removed
                        // first, then 0.
                        for (int i = rem - 1; i >= 0; i--) {
                            FileInfo fi = null;
                            fi = mResult.files.get(i);
                            if (fi.isChecked) {
                                String fileName = fi.file.getAbsolutePath();
                                BookUrl item = new BookUrl(fileName);
                                // If the history already holds this book, the existing entry is
                                // re-added in its place, so no duplicate is created.
                                BookUrl subItem = history.find(item);
                                if (subItem != null)
                                    item = subItem;

                                // add returns the entries it pushed out of the history, and those
                                // are deleted from storage before the history is saved.
                                List<BookUrl> removed = ApplicationInfo.history
                                        .add(item, true);
                                StorageService.instance().deleteReadHistory(
                                        removed);
                                synchronized (mResult.files) {
                                    mResult.files.remove(i);
                                }
                            }
                        }
                        if (history.size() > 0)
                            history.get(0).id = 0;
                        // Marks the activity as modified, so setResult reports RESULT_OK to the
                        // caller.
                        isModified = true;
                        StorageService.instance().saveReadHistory(history);
                    }
                } catch (Error e) {
                } catch (Exception e) {
                } finally {
                    // Sent in finally, so the progress dialog is dismissed and the list refreshed
                    // even when the import throws.
                    handler.sendEmptyMessage(2);
                }

            }
        }.start();
        // Not cancellable, unlike the search dialog; it is dismissed only by message 2.
        progressDlg = ProgressDialog.show(
                ImportBook2Activity.this,
                null,
                getString(R.string.tips_wait_for_operator));
    }

    protected boolean onMenuCmd(int id) {
        int size = 0;
        PathFileInfo mResult = getCurResult();
        size = mResult.files.size();
        // Each sort command re-sorts in place and redraws only when there are results, then
        // recounts the checked items.
        if (id == R.string.bookshelf_page_order_by_name) {
            if (size > 0) {
                mResult.sortByName();
                fillList();
                updateTitle(true);
            }
        } else if (id == R.string.bookshelf_page_order_by_date) {
            if (size > 0) {
                mResult.sortByDate(true);
                fillList();
                updateTitle(true);
            }
        } else if (id == R.string.bookshelf_page_order_by_size) {
            if (size > 0) {
                mResult.sortByLength(true);
                fillList();
                updateTitle(true);
            }
        } else if (id == R.string.bookshelf_page_order_by_size2) {
            if (size > 0) {
                mResult.sortByLength(false);
                fillList();
                updateTitle(true);
            }
        } else if (id == R.string.common_select_all
                || id == R.string.common_select_invert) {
            if (size > 0) {
                // Select-all sets every flag, while invert flips each one; every row's marker is
                // refreshed, then the title is updated once.
                for (int i = 0; i < size; i++) {
                    FileInfo fi = mResult.files.get(i);
                    if (id == R.string.common_select_all) {
                        fi.isChecked = true;
                    } else {
                        fi.isChecked = !fi.isChecked;
                    }
                    updateLayoutInfo(i);
                }
                updateTitle(true);
            }
        } else if (id == R.string.common_clean_filter) {
            resetFilter();
            fileSizeFilterType = 0;
            fileFormatFilterType = 0;
            fileSortType = 0;
            ((TextView) filterLayout.findViewById(R.id.format_filter_txt))
                    .setText("不限");
            ((TextView) filterLayout.findViewById(R.id.file_size_filter_txt))
                    .setText("不限");
            ((TextView) filterLayout.findViewById(R.id.result_sort_type_txt))
                    .setText("名称排序");
            intialActionBar();
        }
        // Always reports the command as handled, including ids it does not recognize.
        return true;
    }

    /**
     * With checked false the count stays 0 and only the total is shown. For example, 3 checked out
     * of 10 shows "(3/10)", and the back button then reads import instead of exit.
     */
    private void updateTitle(boolean checked) {
        int no_checked_count = 0;
        int max = 0;
        PathFileInfo result = getCurResult();
        List list = result.files;
        if (checked) {
            // Counted under the list's lock because the scan or import thread may be changing the
            // list at the same time.
            synchronized (list) {
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    try {
                        FileInfo fi = (FileInfo) iterator.next();
                        if (fi.isChecked) {
                            no_checked_count++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        max = result.files.size();
        setTitle(title + "(" + no_checked_count + "/" + max + ")");
        if (no_checked_count > 0) {
            setBackTitle(getString(R.string.common_dlg_text_toolbar_import));
        } else {
            setBackTitle(getString(R.string.common_dlg_text_toolbar_exit));
        }
    }

    /**
     * Copies the item's checked flag onto the list row at the same index and redraws. This relies
     * on rows and results staying in the same order, which holds because fillList builds one row
     * per result in list order.
     */
    private void updateLayoutInfo(int pos) {
        ListItem lItem = list.getListItem(pos);
        if (lItem != null) {
            PathFileInfo mResult = getCurResult();
            FileInfo fi = mResult.files.get(pos);
            lItem.showBm = fi.isChecked;
            list.invalidateDataSet();

        }
    }
}
