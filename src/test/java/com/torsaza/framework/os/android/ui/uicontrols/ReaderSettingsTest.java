package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.ReaderMenu;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.ThemePage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading screen's menu: bottom bar, panels and the reader setting pages. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    private File book;
    private ActivityController<TorsaZaApp> controller;
    private AndroidKJViewer viewer;
    private ReaderMenu menu;

    @Before
    public void openBook() throws Exception {
        book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            sb.append("第").append(i).append("行 the quick brown fox jumps over the lazy dog.\n");
        }
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(sb.toString().getBytes("UTF-8"));
        }
        start();
    }

    private void start() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(Intent.ACTION_VIEW, book.getAbsolutePath());
        controller = Robolectric.buildActivity(TorsaZaApp.class, intent).setup();
        idle();
        viewer = controller.get().getFrame().viewer;
        menu = controller.get().getFrame().getReaderMenu();
        for (int i = 0; i < 100 && !viewer.isOpen(); i++) {
            idle();
        }
        assertTrue(viewer.isOpen());
    }

    /** Closes the reading screen and starts the app again from its stored settings. */
    private void restart() {
        controller.get().finish();
        controller.pause().stop().destroy();
        ApplicationInfo.setting = null;
        ApplicationInfo.loadConfig(RuntimeEnvironment.getApplication());
        start();
    }

    /** A drag of bar to progress, as its listener l hears it. */
    private static void drag(SeekBar.OnSeekBarChangeListener l, SeekBar bar, int progress) {
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuShowsTheBottomBarWhoseProgressBarJumps() {
        controller.get().getFrame().showOptionsMenu(13);
        KReaderBottomNew bar = menu.getBottomBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        SeekBar sb = (SeekBar) bar.findViewById(R.id.kr_sb_seek_bar);
        float before = viewer.doc.getPercent();
        drag(bar, sb, 5000);
        assertTrue(viewer.doc.getPercent() > before + 0.3f);
        controller.get().getFrame().showOptionsMenu(13);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void aThemeChosenInTheThemePanelAppliesAndIsKept() {
        controller.get().getFrame().showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_style).performClick();
        KReaderSetTheme panel = menu.getThemePanel();
        assertTrue(panel.getShowStatus());
        assertEquals(View.GONE, menu.getBottomBar().getVisibility());
        ThemePage grid = find(panel, ThemePage.class);
        // the grid: the built-in templates 1..8 (no user themes yet); the fifth is the green one
        grid.performItemClick(null, 4, 4);
        assertEquals(-5, viewer.setting.txtTheme.id);
        assertEquals(0xFFCCE8CF, viewer.setting.txtTheme.bkg.bkColor);

        restart();
        assertEquals(-5, viewer.setting.txtTheme.id);
        assertEquals(0xFFCCE8CF, viewer.setting.txtTheme.bkg.bkColor);
    }

    @Test
    public void theFontPanelChangesSizeLineGapAndFace() {
        controller.get().getFrame().showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_set_font).performClick();
        KReaderSetFont panel = menu.getFontPanel();
        assertTrue(panel.getShowStatus());
        SeekBar size = (SeekBar) panel.findViewById(R.id.kr_font_seek_bar);
        int lines = ((com.torsaza.framework.model.viewer.TextDocument) viewer.doc).getPage().lines.size();
        drag(panel, size, 30 - ViewerSetting.Constant.MIN_FONT_SIZE);
        assertEquals(30, viewer.setting.txtTheme.font.size);
        assertTrue(((com.torsaza.framework.model.viewer.TextDocument) viewer.doc).getPage().lines.size() < lines);
        int gap = viewer.setting.txtTheme.font.rowGap;
        panel.findViewById(R.id.imgbtn_row_add).performClick();
        assertTrue(viewer.setting.txtTheme.font.rowGap > gap);
        panel.findViewById(R.id.kr_serif_font).performClick();
        assertEquals("Serif", viewer.setting.txtTheme.font.name);

        // a tap on the page hides menu and panel: what was set is kept
        controller.get().getFrame().showOptionsMenu(13);
        assertFalse(panel.getShowStatus());
        restart();
        assertEquals(30, viewer.setting.txtTheme.font.size);
        assertEquals("Serif", viewer.setting.txtTheme.font.name);
    }

    @Test
    public void aSettingPageChangesTheReaderAndTheValueIsSaved() {
        controller.get().getFrame().showOptionsMenu(13);
        menu.getBottomBar().findViewById(R.id.kr_ll_more_set).performClick();
        Toolbox pages = (Toolbox) ShadowDialog.getLatestDialog();
        AdapterView<?> grid = find(pages.getWindow().getDecorView(), ToolboxGrid.class);
        assertEquals(10, grid.getCount());
        grid.performItemClick(null, 2, 2);   // 排版 (typesetting)
        TabDialog dlg = menu.getPageDialog();
        assertNotNull(dlg);
        boolean indent = viewer.setting.txtTypeset.isFirstLineIndent;
        ((ToggleButton) dlg.findViewById(R.id.indent)).performClick();
        assertEquals(!indent, viewer.setting.txtTypeset.isFirstLineIndent);
        dlg.dismiss();
        idle();

        restart();
        assertEquals(!indent, viewer.setting.txtTypeset.isFirstLineIndent);
    }

    @Test
    public void nightModeSwitchesToTheNightThemeAndBack() {
        controller.get().getFrame().showOptionsMenu(13);
        View night = menu.getBottomBar().findViewById(R.id.kr_img_night_mode);
        night.performClick();
        assertEquals(viewer.setting.txtNeightTheme.id, viewer.setting.txtTheme.id);
        assertTrue(ApplicationInfo.getDayOrNeightMode());
        night.performClick();
        assertEquals(viewer.setting.txtDayTimeTheme.id, viewer.setting.txtTheme.id);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
