package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.KJViewerEventListenerBase;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.charge.BatchDownMenuCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.page.FontSettingPage;
import com.torsaza.framework.os.android.ui.page.GesturePage;
import com.torsaza.framework.os.android.ui.page.MarginSettingPage;
import com.torsaza.framework.os.android.ui.page.ScreenSettingPage;
import com.torsaza.framework.os.android.ui.page.TypesettingPage;
import com.torsaza.framework.os.android.ui.page.ZoomAndBrightnessPage;
import com.torsaza.framework.os.android.ui.page.seting.AnimationSoundPage;
import com.torsaza.framework.os.android.ui.page.seting.ClickSetingPage;
import com.torsaza.framework.os.android.ui.page.seting.OtherSetingPage;
import com.torsaza.framework.os.android.ui.page.seting.ReadingScrollPage;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderBottomNew;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetFont;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetShowMethod;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetTheme;
import com.torsaza.framework.os.android.ui.uicontrols.OnEventListener;
import com.torsaza.framework.os.android.ui.uicontrols.TabDialog;
import com.torsaza.framework.os.android.ui.uicontrols.Toolbox;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;

/**
 * The reading screen's menu: the bottom bar (KReaderBottomNew) shown while the viewer is not in
 * full-screen mode, its panels (font, theme, picture show mode) and the reader setting pages
 * (the bar's "settings" item: a Toolbox of the pages, each opened in a TabDialog). It also applies
 * the quick adjustments the pages, panels and gestures send (1 brightness, 2 font size, 3 picture
 * zoom). What is changed is kept with the viewer's settings when a panel or page closes.
 */
public class ReaderMenu extends KJViewerEventListenerBase implements OnEventListener {
    /** The font file chosen in the file browser (KReaderSetFont, FontSettingPage). */
    public static final int REQUEST_FONT_FILE = 142;

    /** The setting pages in the order of the Toolbox (its command ids are these indexes). */
    static final int[] PAGE_TITLES = {R.string.reader_set_font, R.string.reader_set_margin,
            R.string.reader_set_typeset, R.string.reader_set_screen, R.string.reader_set_pic,
            R.string.reader_set_gesture, R.string.reader_set_anim_sound, R.string.reader_set_click,
            R.string.reader_set_other, R.string.reader_set_scroll};

    private final Activity activity;
    private final AndroidKJFileViewFrame frame;
    private final AndroidKJViewer viewer;
    private KReaderBottomNew bottomBar;
    private int bottomBarType;
    private KReaderSetFont fontPanel;
    private KReaderSetTheme themePanel;
    private KReaderSetShowMethod showMethodPanel;
    private TabDialog pageDialog;

    public ReaderMenu(Activity activity, AndroidKJFileViewFrame frame, AndroidKJViewer viewer) {
        this.activity = activity;
        this.frame = frame;
        this.viewer = viewer;
        viewer.addListener(this);
        // what the pages set for the screen holds from the start: the brightness (unless the theme
        // panel's "follow the system" is on) and the status bar
        if (viewer.setting != null) {
            if (!SharedPreferenceUtils.getSP(activity, "isSystemLight", "isSystemLight", Boolean.valueOf(false))) {
                AndroidHardware.setActivityBrightness(activity, viewer.setting.globSetting.screenLight);
            }
            AndroidUtil.setStatusBar(activity, viewer.setting.globSetting.showSysCaptionBar);
        }
    }

    /** The bottom bar, built for the kind of the open book (online, local, EPUB, pictures). */
    public KReaderBottomNew getBottomBar() {
        int type = bookType();
        if (bottomBar != null && bottomBarType != type) {
            // setShowBookType only hides items: another kind of book gets a new bar
            frame.removeView(bottomBar);
            bottomBar = null;
        }
        if (bottomBar == null) {
            bottomBar = new KReaderBottomNew(activity);
            bottomBar.setViewer(viewer);
            bottomBar.setOnEventListener(this);
            bottomBar.setShowBookType(type);
            bottomBarType = type;
            bottomBar.setVisibility(View.GONE);
            addAtBottom(bottomBar);
        }
        return bottomBar;
    }

    public KReaderSetFont getFontPanel() {
        if (fontPanel == null) {
            fontPanel = new KReaderSetFont(activity, viewer);
            fontPanel.setVisibility(View.GONE);
            addAtBottom(fontPanel);
        }
        return fontPanel;
    }

    public KReaderSetTheme getThemePanel() {
        if (themePanel == null) {
            themePanel = new KReaderSetTheme(activity);
            themePanel.setKJViewer(viewer);
            themePanel.setVisibility(View.GONE);
            addAtBottom(themePanel);
        }
        return themePanel;
    }

    public KReaderSetShowMethod getShowMethodPanel() {
        if (showMethodPanel == null) {
            showMethodPanel = new KReaderSetShowMethod(activity, viewer);
            showMethodPanel.setVisibility(View.GONE);
            addAtBottom(showMethodPanel);
        }
        return showMethodPanel;
    }

    /** The dialog of the setting page open now, or null. */
    public TabDialog getPageDialog() {
        return pageDialog;
    }

    private void addAtBottom(View v) {
        frame.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private int bookType() {
        if (viewer.isFormat("KOT")) {
            return KReaderBottomNew.ONLINE;
        }
        switch (viewer.getDocType()) {
            case 3:
                return KReaderBottomNew.DTPIC;
            case 4:
                return KReaderBottomNew.EPUB;
            default:
                return KReaderBottomNew.LOCALITY;
        }
    }

    /** The menu follows the screen mode: shown when the viewer leaves full-screen mode. */
    @Override
    public void onChangeScreenMode(KJViewerEventArgs args) {
        showMenu(viewer.setting != null && !viewer.setting.isFullScreenMode());
    }

    /** A book opened with the menu shown gets the bar of its kind. */
    @Override
    public void onChangeFile(KJViewerEventArgs args) {
        showMenu(viewer.setting != null && !viewer.setting.isFullScreenMode());
    }

    public void showMenu(boolean show) {
        if (show) {
            if (!viewer.isOpen()) {
                return;
            }
            hidePanels();
            KReaderBottomNew bar = getBottomBar();
            bar.setnightModel(isNight());
            bar.show();
        } else {
            boolean changed = hidePanels();
            if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.hide();
            }
            if (changed) {
                keepSetting();
            }
        }
    }

    /** Hides the open panel; true if one was open. */
    private boolean hidePanels() {
        boolean open = false;
        if (fontPanel != null && fontPanel.getShowStatus()) {
            fontPanel.hide(R.anim.fade_out);
            open = true;
        }
        if (themePanel != null && themePanel.getShowStatus()) {
            themePanel.hide(R.anim.fade_out);
            open = true;
        }
        if (showMethodPanel != null && showMethodPanel.getShowStatus()) {
            showMethodPanel.hide(R.anim.fade_out);
            open = true;
        }
        return open;
    }

    /** A panel takes the bottom bar's place. */
    private void showPanel(View panel) {
        bottomBar.setVisibility(View.GONE);
        if (panel == fontPanel) {
            fontPanel.show(R.anim.fade_in);
        } else if (panel == themePanel) {
            themePanel.show(R.anim.fade_in);
        } else if (panel == showMethodPanel) {
            showMethodPanel.show(R.anim.fade_in);
        }
    }

    @Override
    public void onClickItem(View v, int code) {
        switch (code) {
            case KReaderBottomNew.SETFONT:
                getFontPanel();
                showPanel(fontPanel);
                break;
            case KReaderBottomNew.STYLE:
                getThemePanel();
                showPanel(themePanel);
                break;
            case KReaderBottomNew.SHOWMETHOD:
                if (viewer.doc instanceof PicDocument) {
                    getShowMethodPanel();
                    showPanel(showMethodPanel);
                }
                break;
            case KReaderBottomNew.MORESETTING:
                showSettingPages();
                break;
            case KReaderBottomNew.NIGHTMODE:
                switchNightMode();
                break;
            case KReaderBottomNew.NEXTPAGE:
                viewer.onViewerCmd(121);
                break;
            case KReaderBottomNew.PREPAGE:
                viewer.onViewerCmd(122);
                break;
            case KReaderBottomNew.ROTATESCREEN:
                // portrait (2) <-> landscape (3), from the orientation the screen has now
                viewer.setting.globSetting.screenMode = AndroidHardware.getActivityOrientation(activity) == 3 ? 2 : 3;
                AndroidHardware.setActivityOrientation(activity, viewer.setting.globSetting.screenMode);
                keepSetting();
                break;
            case KReaderBottomNew.OPENCHARGELIST:
                // the table of contents and bookmarks
                frame.showChapters(false);
                break;
            case 6:
                // search: the frame's search bar (command 125)
                viewer.onViewerCmd(125);
                break;
            case KReaderBottomNew.ORDERDOWN:
                if (viewer.isFormat("KOT")) {
                    batchDownload();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The download item (online books): the chapters from the one being read, by the batch
     * download charge (its price dialog, then the book's .koc cache), as the shelf's menu does.
     */
    private void batchDownload() {
        OnlineResource res = ((KJTextFileKot) ((TextDocument) viewer.doc).getITextFile()).getOnlineResource();
        OnlineResourceItem item = res.getItem(viewer.doc.getCurOpenInnerFileIndex());
        SubscribeChapterInfo info = new SubscribeChapterInfo(item.index, res.id, res.name, item.id, item.title);
        info.setMaxCount(res.getItemCount());
        BatchDownMenuCharge charge = new BatchDownMenuCharge(activity);
        charge.setSubscribeInfo(info);
        charge.onClickBatchDownMenu(null);
    }

    private boolean isNight() {
        return viewer.setting.txtTheme.id == viewer.setting.txtNeightTheme.id;
    }

    /** Night theme <-> the day theme (the theme chosen last in the theme panel). */
    private void switchNightMode() {
        boolean night = !isNight();
        Theme t = night ? viewer.setting.txtNeightTheme : viewer.setting.txtDayTimeTheme;
        viewer.setting.applyTheme((Theme) t.clone(), false);
        viewer.fireChangeThemeEvent(null);
        bottomBar.setnightModel(night);
        keepSetting();
    }

    /** The Toolbox of the setting pages; a page chosen opens in a TabDialog. */
    public Toolbox showSettingPages() {
        int[] cmds = new int[PAGE_TITLES.length];
        int[] imgs = new int[PAGE_TITLES.length];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = i;
            imgs[i] = R.drawable.reader_setting_icon;
        }
        return Toolbox.show(activity, R.string.reader_setting_title, cmds, imgs, PAGE_TITLES,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0) {
                            openSettingPage(which);
                        }
                    }
                });
    }

    /** Opens the setting page index (of PAGE_TITLES); on closing it the settings are kept. */
    public TabDialog openSettingPage(int index) {
        View page;
        switch (index) {
            case 0:
                page = new FontSettingPage(activity, viewer);
                break;
            case 1:
                page = new MarginSettingPage(activity, viewer);
                break;
            case 2:
                page = new TypesettingPage(activity, viewer);
                break;
            case 3:
                page = new ScreenSettingPage(activity, viewer);
                break;
            case 4:
                page = new ZoomAndBrightnessPage(activity, viewer);
                break;
            case 5:
                page = new GesturePage(activity, viewer);
                break;
            case 6:
                page = new AnimationSoundPage(activity, viewer);
                break;
            case 7:
                page = new ClickSetingPage(activity, viewer);
                break;
            case 8:
                page = new OtherSetingPage(activity, viewer);
                break;
            case 9:
                page = new ReadingScrollPage(activity, viewer);
                break;
            default:
                return null;
        }
        final TabDialog dlg = new TabDialog(activity);
        dlg.addTabView(page, activity.getString(PAGE_TITLES[index]));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (pageDialog == dlg) {
                    pageDialog = null;
                }
                // the typesetting flags are only stored by their page: the page is laid out again
                viewer.fireChangeThemeEvent(null);
                keepSetting();
            }
        });
        pageDialog = dlg;
        dlg.show(0);
        return dlg;
    }

    /** The viewer's settings are saved (and are the app's), so they hold after a restart. */
    public void keepSetting() {
        if (viewer.settingDao != null) {
            viewer.saveSetting();
        }
        if (ApplicationInfo.setting != null && ApplicationInfo.setting != viewer.setting) {
            ApplicationInfo.setting = viewer.setting;
        }
    }

    /**
     * Applies a quick adjustment: 1 the brightness (percent), 2 the font size, 3 the picture zoom
     * (percent). A value below 0 only ends the adjustment; 4 (the reading position) is moved by
     * the sender itself.
     */
    @Override
    public void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args) {
        if (args.value < 0) {
            return;
        }
        switch (args.type) {
            case 1:
                viewer.setting.globSetting.screenLight = args.value;
                AndroidHardware.setActivityBrightness(activity, args.value);
                break;
            case 2:
                TextFont f = (TextFont) viewer.setting.txtTheme.font.clone();
                f.changeFontSize(args.value);
                viewer.changeFont(f);
                break;
            case 3:
                if (viewer.doc instanceof PicDocument && args.value > 0) {
                    ((PicDocument) viewer.doc).setZoomScale(args.value / 100f);
                    viewer.refresh(true, null);
                }
                break;
            default:
                break;
        }
    }

    /** The font file chosen in the file browser (request 142) becomes the text's face. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FONT_FILE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra(OpenFileActivity.OUTPUT_PARAM_OPEN_FILE_PATH);
            if (path != null) {
                viewer.setting.txtTheme.font.name = TextFont.FILE_PREFIX + path;
                viewer.fireChangeThemeEvent(null);
                keepSetting();
            }
        }
        return true;
    }
}
