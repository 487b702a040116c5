package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.KJViewerEventListenerBase;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.TabToolbox;
import com.torsaza.framework.os.android.util.MLog;

/**
 * The reading screen's content view. It holds the viewer (AndroidKJViewer) and one render view
 * per kind of document: AndroidKJFileView for text (1) and pictures (3), AndroidKJFileHtmlView for
 * HTML (2) and AndroidEpubView for EPUB (4); the one for the open document is visible and hosts
 * the viewer (it is a direct child, the selection tools find this frame as its parent). Over the
 * page lie the floating panel of the selection tools, the search bar, the title bar (shown with
 * the menu, i.e. when the viewer is not in full-screen mode, with the back button R.id.back) and
 * the reload view shown when a book could not be opened.
 */
public class AndroidKJFileViewFrame extends FrameLayout {
    public AndroidKJViewer viewer;

    private Activity activity;
    private String openPath;
    private AndroidKJFileView fileView;
    private AndroidKJFileHtmlView htmlView;
    private AndroidEpubView epubView;
    private View activeView;
    private FloatingPanel floatingPanel;
    private AndroidKJFileViewSearchFrame searchBar;
    private View titleBar;
    private TextView titleView;
    private TextView reloadView;
    private ReadSetBar readSetBar;
    private boolean openFailed;
    private boolean pageTouchable = true;
    private final FrameListener frameListener = new FrameListener();

    /**
     * Builds the views and the viewer and opens path (null: the book read last). handler is the
     * reading screen's (the online book loader reaches the screen itself); the frame needs none.
     */
    public AndroidKJFileViewFrame(Activity activity, Handler handler, String path) {
        super(activity);
        this.activity = activity;
        this.openPath = path;

        // the render views register the renders of their document types when built
        fileView = new AndroidKJFileView(activity);
        htmlView = new AndroidKJFileHtmlView(activity);
        epubView = new AndroidEpubView(activity);
        addView(fileView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(htmlView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(epubView, 2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        htmlView.setVisibility(GONE);
        epubView.setVisibility(GONE);
        LayoutInflater.from(activity).inflate(R.layout.ctrl_reader_frame, this, true);
        floatingPanel = (FloatingPanel) findViewById(R.id.floating_panel);
        searchBar = (AndroidKJFileViewSearchFrame) findViewById(R.id.search_bar);
        titleBar = findViewById(R.id.titlebar);
        titleView = (TextView) titleBar.findViewById(R.id.title);
        findViewById(R.id.reader_tools).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbar();
            }
        });
        reloadView = (TextView) findViewById(R.id.reload);
        reloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        viewer = new AndroidKJViewer(activity, this, StorageService.startService(activity));
        if (ApplicationInfo.setting != null) {
            // one setting for the app and the reader: the setting pages change it through either
            viewer.setting = ApplicationInfo.setting;
        }
        viewer.loadSetting(null);
        viewer.addListener(frameListener);
        readerMenu = new ReaderMenu(activity, this, viewer);
        // until the first layout gives the real size, the page is laid out on the screen's size
        viewer.initWorkArea(new Rect(0, 0, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels));
        activate(fileView);
        updateBars();
        viewer.init(path);
    }

    public KJViewer getKJViewer() {
        return viewer;
    }

    /** The render view showing the open document. */
    public View getActiveView() {
        return activeView;
    }

    public FloatingPanel getFloatingPanel() {
        return floatingPanel;
    }

    public ReadSetBar getReadSetBar() {
        if (readSetBar == null) {
            readSetBar = new ReadSetBar();
        }
        return readSetBar;
    }

    public void showSearchBar() {
        if (viewer != null) {
            viewer.setFullScreen(true);
            searchBar.show(viewer);
        }
    }

    /** Runs a viewer command (e.g. 121 next chapter, 122 previous chapter). */
    public boolean onViewerCmd(int cmd) {
        return viewer != null && viewer.onViewerCmd(cmd);
    }

    /**
     * The commands no view or document handles: 118 (a tap on the title/percent of the info bar)
     * shows the menu, 125 searches.
     */
    public boolean onFrameCmd(int cmd) {
        switch (cmd) {
            case 118:
                viewer.setFullScreen(false);
                return true;
            case 125:
                showSearchBar();
                return true;
            case 130:
                return showInnerFiles();
            default:
                return false;
        }
    }

    /** The menu key (13) and the menu command show or hide the menu. */
    public void showOptionsMenu(int menuId) {
        if (viewer != null) {
            viewer.setFullScreen(!viewer.setting.isFullScreenMode());
        }
    }

    /** The book being read, or the one that failed to open (to reload it). */
    public String getOpenFilePath() {
        if (viewer != null && viewer.isOpen()) {
            return (String) viewer.doc.getFullPath();
        }
        if (viewer != null && viewer.currentFilePath != null) {
            return viewer.currentFilePath;
        }
        return openPath;
    }

    /** true after a book failed to open: a tap on the page reopens it. */
    public boolean getOpenFileStatus() {
        return openFailed;
    }

    public void setOpenFileStatus(boolean failed) {
        openFailed = failed;
        setReloadViewVisibility(failed ? VISIBLE : INVISIBLE);
    }

    public int getReloadViewVisibily() {
        return reloadView.getVisibility();
    }

    public void setReloadViewVisibility(int visibility) {
        reloadView.setVisibility(visibility);
    }

    /** false while the reading-aloud prompt is up: the page takes no touches. */
    public void setSelectSpeakViewOnTouchListener(boolean touchable) {
        pageTouchable = touchable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !pageTouchable || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !pageTouchable || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewer != null && w > 0 && h > 0) {
            viewer.initWorkArea(new Rect(0, 0, w, h));
            viewer.refresh(true, null);
        }
    }

    public void onConfigurationChanged(Configuration cfg) {
        // the new size comes with the next layout (onSizeChanged)
        requestLayout();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (readerMenu != null && readerMenu.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        searchBar.onActivityResult(requestCode, resultCode, data);
        onChapterResult(requestCode, resultCode, data);
    }

    /** Shows the render view of the open document's type and makes it the viewer's host. */
    public void activateViewForDoc(int docType) {
        switch (docType) {
            case 2:
                activate(htmlView);
                break;
            case 4:
                activate(epubView);
                break;
            case 1:
            case 3:
                activate(fileView);
                break;
            default:
                break;
        }
    }

    private void activate(View view) {
        if (view == activeView || view == null) {
            return;
        }
        if (activeView != null) {
            ((IKJViewerHost) activeView).onActived(viewer, false);
            activeView.setVisibility(GONE);
            if (activeView == fileView) {
                // the text/picture view releases itself and its renders when it stops hosting:
                // a new one takes its place (and registers the renders for the next book)
                removeView(fileView);
                fileView = new AndroidKJFileView(activity);
                fileView.setVisibility(GONE);
                addView(fileView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        activeView = view;
        view.setVisibility(VISIBLE);
        ((IKJViewerHost) view).onActived(viewer, true);
        view.requestFocus();
    }

    private void reload() {
        String path = getOpenFilePath();
        if (path != null && viewer != null) {
            setOpenFileStatus(false);
            viewer.asyncOpenFile(path, 109);
        }
    }

    private void updateBars() {
        boolean menu = viewer != null && !viewer.setting.isFullScreenMode();
        titleBar.setVisibility(menu ? VISIBLE : GONE);
        if (menu) {
            String title = viewer.setting.infoArea.getBookTitle();
            titleView.setText(title != null && title.length() > 0 ? title : activity.getString(R.string.app_name));
        }
    }

    /**
     * Releases the viewer (the book is closed, its position and the settings saved) and the
     * views. The frame is not used afterwards.
     */
    public void releaseResource() {
        MLog.d("RESOURCE", "******AndroidKJFileViewFrame releaseResource");
        if (viewer == null) {
            return;
        }
        viewer.removeListener(frameListener);
        AndroidKJViewer v = viewer;
        v.exit(true);
        // the views release what they hold when they stop hosting the viewer
        if (activeView != null) {
            ((IKJViewerHost) activeView).onActived(v, false);
            activeView = null;
        }
        viewer = null;
        activity = null;
    }

    /** Follows the viewer: the menu with full-screen mode, the title with the book. */
    private class FrameListener extends KJViewerEventListenerBase {
        @Override
        public void onChangeFile(KJViewerEventArgs args) {
            setOpenFileStatus(false);
            updateBars();
        }

        @Override
        public void onChangeScreenMode(KJViewerEventArgs args) {
            updateBars();
        }

        @Override
        public void onChangeInfo(KJViewerEventArgs args) {
            updateBars();
        }
    }

    /**
     * The reading-aloud settings of the reader: it asks for the network when a chapter to read
     * aloud needs it.
     */
    public class ReadSetBar {
        /**
         * show: asks the user to turn the network on (the system's wireless settings);
         * stopReading: the page takes touches again when the prompt closes.
         */
        public void showSetNetDlg(boolean show, final boolean stopReading) {
            if (!show || activity == null) {
                return;
            }
            new AlertDialog.Builder(activity).setMessage(R.string.need_to_open_net)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (stopReading) {
                                setSelectSpeakViewOnTouchListener(true);
                            }
                        }
                    }).show();
        }
    }

    /** Request codes of the table of contents / bookmarks screen and of the inner file list. */
    public static final int REQUEST_CHAPTER = 201;
    public static final int REQUEST_INNER_FILE = 202;

    /**
     * Opens the table of contents and bookmarks (ChapterAcitvity, the menu's 目录) on the open
     * book; offLine: an online book read from its downloaded chapters.
     */
    public boolean showChapters(boolean offLine) {
        if (viewer == null || !viewer.isOpen() || activity == null) {
            return false;
        }
        ApplicationInfo.doc = viewer.doc;
        Intent intent = new Intent(activity, com.torsaza.framework.os.android.ui.activity.ChapterAcitvity.class);
        intent.putExtra("isOffLine", offLine);
        activity.startActivityForResult(intent, REQUEST_CHAPTER);
        return true;
    }

    /** Lists the inner files of the open ZIP/RAR/CHM... book (InnerFileActivity, command 130). */
    public boolean showInnerFiles() {
        if (viewer == null || !viewer.isOpen() || activity == null || !viewer.doc.isCompositeFile()) {
            return false;
        }
        java.util.List<com.torsaza.framework.model.file.InnerFileInfo> files = viewer.doc.getInnerFiles();
        if (files == null) {
            return false;
        }
        Intent intent = new Intent(activity, com.torsaza.framework.os.android.ui.activity.InnerFileActivity.class);
        intent.putExtras(com.torsaza.framework.os.android.ui.activity.InnerFileActivity.createInputParam(
                new java.util.ArrayList<com.torsaza.framework.model.file.InnerFileInfo>(files), viewer.doc.getCurOpenInnerFile()));
        activity.startActivityForResult(intent, REQUEST_INNER_FILE);
        return true;
    }

    /** The names of the toolbar's commands (see Toolbar): command, string. */
    private static final int[][] TOOLBAR_CMD_NAMES = {{117, R.string.reader_cmd_prev_page},
            {116, R.string.reader_cmd_next_page}, {122, R.string.reader_cmd_prev_chapter},
            {121, R.string.reader_cmd_next_chapter}, {108, R.string.reader_cmd_auto}, {114, R.string.reader_cmd_speed_down},
            {115, R.string.reader_cmd_speed_up}, {131, R.string.reader_cmd_select}, {120, R.string.reader_cmd_full_screen},
            {105, R.string.reader_cmd_prev_file}, {106, R.string.reader_cmd_next_file}, {124, R.string.reader_cmd_back},
            {123, R.string.reader_cmd_forward}, {170, R.string.reader_cmd_zoom_in}, {171, R.string.reader_cmd_zoom_out},
            {130, R.string.reader_cmd_inner_files}};

    /**
     * The reader's toolbar (the title bar's 工具): the active toolbar of the open document's type
     * (the Toolbar setting) on its first page, the commands it can take besides on 更多. A command
     * tapped runs as the keys' and taps' commands do (back/forward: after a link the page shown is
     * put on the navigation stack first, so they are not asked whether the stack allows them).
     */
    public void showToolbar() {
        if (viewer == null || !viewer.isOpen() || activity == null) {
            return;
        }
        TabToolbox box = new TabToolbox(activity);
        addToolbarPage(box, R.string.reader_toolbar, viewer.getActiveToolbar());
        addToolbarPage(box, R.string.reader_toolbar_more, viewer.getActiveToolbarCandiCmds());
        box.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int cmd) {
                if (cmd >= 0 && viewer != null) {
                    viewer.onViewerCmd(cmd);
                }
            }
        });
        box.show(0);
    }

    private void addToolbarPage(TabToolbox box, int title, int[] cmds) {
        if (cmds == null || cmds.length == 0) {
            return;
        }
        int[] icons = new int[cmds.length];
        int[] names = new int[cmds.length];
        for (int i = 0; i < cmds.length; i++) {
            icons[i] = R.drawable.reader_setting_icon;
            for (int[] n : TOOLBAR_CMD_NAMES) {
                if (n[0] == cmds[i]) {
                    names[i] = n[1];
                }
            }
        }
        box.addToolboxPage(activity, title, cmds, icons, names);
    }

    /**
     * What the two screens hand back under OP_CHOOSE: an inner file (a CHM/EPUB node, a file of
     * an archive) is opened, a chapter or bookmark is jumped to (in an online book, in its own
     * chapter). OP_BOOKMARS alone says the bookmarks were changed and saved: the page is redrawn.
     */
    private void onChapterResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode != REQUEST_CHAPTER && requestCode != REQUEST_INNER_FILE) || data == null
                || viewer == null || !viewer.isOpen()) {
            return;
        }
        Object chosen = data.getSerializableExtra("OP_CHOOSE");
        if (chosen instanceof com.torsaza.framework.model.file.InnerFileInfo) {
            com.torsaza.framework.model.file.InnerFileInfo f = (com.torsaza.framework.model.file.InnerFileInfo) chosen;
            if (viewer.getDocType() == 4) {
                // an EPUB node's path is the index of its paragraph (position paragraph * 10^10)
                viewer.jumpToBm(new com.torsaza.framework.model.viewer.Bookmark(Long.parseLong(f.innerFilePath) * 10000000000L));
            } else {
                viewer.openFile(com.torsaza.framework.model.file.KJFileUrl.makePath(
                        (String) viewer.doc.getRealPath(), f.innerFilePath), null, 109);
            }
        } else if (chosen instanceof com.torsaza.framework.model.viewer.Bookmark) {
            com.torsaza.framework.model.viewer.Bookmark bm = (com.torsaza.framework.model.viewer.Bookmark) chosen;
            java.util.List<com.torsaza.framework.model.file.InnerFileInfo> files = viewer.doc.getInnerFiles();
            if (viewer.isFormat("KOT") && files != null && bm.mChapterIndex >= 0 && bm.mChapterIndex < files.size()
                    && bm.mChapterIndex != viewer.doc.getCurOpenInnerFileIndex()) {
                // a chapter's inner path is its index (its slot is empty until its page of the
                // server's chapter list is loaded, which opening it does); a paid one not in the
                // cache file goes through the reader's key check (its price dialog) first
                com.torsaza.framework.model.file.format.online.OnlineResource res = ((com.torsaza.framework.model.file.format.txt.KJTextFileKot)
                        ((com.torsaza.framework.model.viewer.TextDocument) viewer.doc).getITextFile()).getOnlineResource();
                com.torsaza.framework.model.file.format.online.OnlineResourceItem chapter = res.getItem(bm.mChapterIndex);
                if (chapter != null && !chapter.isFree() && res.cprs != 3 && !com.torsaza.framework.os.android.net.util.KOCFileUtil
                        .canOfflineRead(activity, ApplicationInfo.nbsApi.getUserName(), res.name, res.id, chapter.index)) {
                    ((com.torsaza.framework.os.android.model.AndroidKJViewerEventListener) fileView.viewerEventListener).openChosenChapter(chapter);
                    return;
                }
                viewer.openFile(com.torsaza.framework.model.file.KJFileUrl.makePath(
                        (String) viewer.doc.getRealPath(), Integer.toString(bm.mChapterIndex)), bm, 109);
            } else {
                viewer.jumpToBm(bm);
            }
        } else if (data.hasExtra("OP_BOOKMARS")) {
            viewer.refresh(true, null);
        }
    }

    /** The menu of the reading screen: bottom bar, its panels and the setting pages. */
    private ReaderMenu readerMenu;

    public ReaderMenu getReaderMenu() {
        return readerMenu;
    }
}
